/*
 * Tests how Config finds the program's folder, the user's skins and old settings files, and how
 * RecentProjectFiles keeps the File menu's project list. The config folder is set through a system
 * property in a static block, before Config is first used. The first test covers skin lookup that
 * prefers a newer user copy, a one-time move of a settings file, and the reset of an albums
 * location that can't be made. The second test seeds recent-projects.txt and follows additions,
 * renames, limit changes and clearing through the list, the stored file and the listener's events.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import se.dradedex.util.IO;

/**
 * Where the program finds its own folder, the user's settings, skins and plug-ins;
 * the recent projects list of the File menu, kept in recent-projects.txt, latest first.
 */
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
        // The program folder is the working directory, so these tests must run from the folder
        // that holds skins.
        assertEquals(new File("").getAbsoluteFile(), config.progDir, "the working directory holding skins and plugins");
        File programTiger = new File(config.progDir, "skins/Tiger");
        assertEquals(programTiger, config.chainedSkinsDir.getFile("Tiger"));

        write(new File(CONFIG, "skins/Mine/index.htt"), "");
        write(new File(CONFIG, "skins/Tiger/skin.properties"), "version=0.5");
        assertEquals(new File(CONFIG, "skins/Mine"), config.chainedSkinsDir.getFile("Mine"));
        // A user copy with version 0.5 gives way to the program's Tiger; after it is rewritten
        // with version 99, the user copy is found instead.
        assertEquals(programTiger, config.chainedSkinsDir.getFile("Tiger"), "an older user copy gives way");
        write(new File(CONFIG, "skins/Tiger/skin.properties"), "version=99");
        assertEquals(new File(CONFIG, "skins/Tiger"), config.chainedSkinsDir.getFile("Tiger"), "a newer user copy wins");

        File old = new File(System.getProperty("user.home"), ".milenix-configtest.jap");
        write(old, "skin=Old");
        // The file at the old place is copied into the config folder under the new name.
        File migrated = Config.getConfigFile("configtest.jap", old.getName());
        assertEquals(new File(CONFIG, "configtest.jap"), migrated);
        assertEquals("skin=Old", Files.readString(migrated.toPath()), "moved over from the old place");
        write(old, "skin=Older");
        // Once the new file exists, later changes at the old place are not copied again.
        assertEquals("skin=Old", Files.readString(Config.getConfigFile("configtest.jap", old.getName()).toPath()));
        old.delete();

        // No missing parent is made; the getter gives another location whose parent is a
        // directory.
        config.setMyAlbumsLocation(new File(CONFIG, "missing/parent/Albums").getPath());
        String fallback = config.getMyAlbumsLocation();
        assertTrue(new File(fallback).getParentFile().isDirectory(), "a location that can't be made is reset: " + fallback);
        String mine = new File(CONFIG, "Albums").getPath();
        config.setMyAlbumsLocation(mine);
        assertEquals(mine, config.getMyAlbumsLocation());
    }

    /**
     * Makes each path absolute, which is how the list stores its files.
     */
    static List<File> files(String... paths) {
        List<File> l = new ArrayList<>();
        for (String p : paths) {
            l.add(new File(p).getAbsoluteFile());
        }
        return l;
    }

    @Test
    void keepsTheLatestProjectsFirst() throws Exception {
        IO.deleteDir(CONFIG);
        CONFIG.mkdirs();
        File store = new File(CONFIG, "recent-projects.txt");
        // The seed shows how the stored file is read: the blank line is dropped, spaces are
        // trimmed, the repeated a.jap counts once, and the limit of 3 keeps the first three
        // entries.
        Files.write(store.toPath(), List.of("/p/a.jap", "", "  /p/b.jap ", "/p/a.jap", "/p/c.jap", "/p/x.jap"));
        Config.getConfig().setRecentProjects(3);
        RecentProjectFiles recent = RecentProjectFiles.getInstance();
        assertEquals(files("/p/a.jap", "/p/b.jap", "/p/c.jap"), recent.getFiles());

        List<String> events = new ArrayList<>();
        recent.addListener(new RecentProjectFiles.Listener() {
            public void structureChanged(RecentProjectFiles list) { events.add("changed"); }
            public void projectFileRenamed(RecentProjectFiles list, File o, File n) { events.add(o.getName() + ">" + n.getName()); }
        });
        // Adding a listed file moves it to the front and fires one structure event; adding rel.jap
        // fires another.
        recent.addFile(new File("/p/c.jap"));
        assertEquals(files("/p/c.jap", "/p/a.jap", "/p/b.jap"), recent.getFiles(), "moved first, not listed twice");
        recent.addFile(new File("rel.jap"));
        assertEquals(files("rel.jap", "/p/c.jap", "/p/a.jap"), recent.getFiles(), "kept absolute; the oldest dropped");
        recent.replaceFile(new File("/p/c.jap"), new File("/p/e.jap"));
        assertEquals(files("rel.jap", "/p/e.jap", "/p/a.jap"), recent.getFiles(), "a renamed project keeps its place");
        // Renaming a file that isn't listed still fires a rename event. The new name then goes to
        // the front like an addition, and the oldest entry is dropped.
        recent.replaceFile(new File("/p/gone.jap"), new File("/p/f.jap"));
        assertEquals(files("/p/f.jap", "rel.jap", "/p/e.jap"), recent.getFiles());
        Config.getConfig().setRecentProjects(1);
        assertEquals(files("/p/f.jap"), recent.getFiles(), "a smaller limit shortens the list at once");
        assertEquals(List.of(new File("/p/f.jap").getAbsolutePath()), Files.readAllLines(store.toPath()));
        // The limit change fires the last structure event, after the two additions and the two
        // renames.
        assertEquals(List.of("changed", "changed", "c.jap>e.jap", "gone.jap>f.jap", "changed"), events);
        recent.clear();
        assertEquals(List.of(), Files.readAllLines(store.toPath()));
        Config.getConfig().setRecentProjects(3);
        for (String p : new String[] { "/p/old.jap", "/p/b.jap", "/p/new.jap" })
            recent.addFile(new File(p));
        // The list is new, b, old. Because new.jap is already listed, it leaves its own place and
        // takes old.jap's place, which leaves b first.
        recent.replaceFile(new File("/p/old.jap"), new File("/p/new.jap"));
        assertEquals(files("/p/b.jap", "/p/new.jap"), recent.getFiles(), "a name listed before the old one takes the old one's place");
    }
}
