package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import se.dradedex.util.IO;

/** Where the program finds its own folder, the user's settings, skins and plug-ins (J1, J3, J5, J7). */
class ConfigTest {
    static final File CONFIG = new File(System.getProperty("user.home"), "cfg-ConfigTest");

    static {
        System.setProperty("milenix.config.dir", CONFIG.getPath());
    }

    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    @Test
    void findsTheProgramAndTheUsersFolders() throws Exception {
        IO.deleteDir(CONFIG);
        Config config = Config.getConfig();
        assertEquals(new File("").getAbsoluteFile(), config.progDir, "the working directory holding skins and plugins");
        File programTiger = new File(config.progDir, "skins/Tiger");
        assertEquals(programTiger, config.chainedSkinsDir.getFile("Tiger"));

        write(new File(CONFIG, "skins/Mine/index.htt"), "");
        write(new File(CONFIG, "skins/Tiger/skin.properties"), "version=0.5");
        assertEquals(new File(CONFIG, "skins/Mine"), config.chainedSkinsDir.getFile("Mine"));
        assertEquals(programTiger, config.chainedSkinsDir.getFile("Tiger"), "an older user copy gives way");
        write(new File(CONFIG, "skins/Tiger/skin.properties"), "version=99");
        assertEquals(new File(CONFIG, "skins/Tiger"), config.chainedSkinsDir.getFile("Tiger"), "a newer user copy wins");

        File old = new File(System.getProperty("user.home"), ".milenix-configtest.jap");
        write(old, "skin=Old");
        File migrated = Config.getConfigFile("configtest.jap", old.getName());
        assertEquals(new File(CONFIG, "configtest.jap"), migrated);
        assertEquals("skin=Old", Files.readString(migrated.toPath()), "moved over from the old place");
        write(old, "skin=Older");
        assertEquals("skin=Old", Files.readString(Config.getConfigFile("configtest.jap", old.getName()).toPath()));
        old.delete();

        config.setMyAlbumsLocation(new File(CONFIG, "missing/parent/Albums").getPath());
        String fallback = config.getMyAlbumsLocation();
        assertTrue(new File(fallback).getParentFile().isDirectory(), "a location that can't be made is reset: " + fallback);
        String mine = new File(CONFIG, "Albums").getPath();
        config.setMyAlbumsLocation(mine);
        assertEquals(mine, config.getMyAlbumsLocation());
    }
}
