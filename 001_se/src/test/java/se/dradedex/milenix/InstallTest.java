package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J3: `MileNix x.jaskin` / `MileNix x.jaext` install a skin or plug-ins into the user's folders;
 * the rules of unpacking skins and of finding plug-ins in the plugins folders (J1 loads them so).
 */
class InstallTest {
    static final File CONFIG = new File(System.getProperty("user.home"), "cfg-InstallTest");
    static volatile Integer exitStatus;

    static {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("milenix.config.dir", CONFIG.getPath());
    }

    @TempDir
    File dir;

    @BeforeAll
    @SuppressWarnings("removal")
    static void catchExit() throws Exception {
        se.dradedex.util.IO.deleteDir(CONFIG);
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("exit " + status);
            }
        });
    }

    @AfterAll
    @SuppressWarnings("removal")
    static void allowExit() {
        System.setSecurityManager(null);
    }

    @BeforeEach
    void reset() {
        exitStatus = null;
    }

    public static class Installed implements MileNixPlugin {
        static int made;
        public Installed() { made++; }
        public void init(PluginContext context) { }
        public boolean onExit() { return true; }
    }

    public static class Direct extends Installed {
        static int made;
        static boolean veto;
        public Direct() { made++; }
        @Override public boolean onExit() { return !veto; }
    }

    public static class Nested extends Installed {
        static int made;
        public Nested() { made++; }
        @Override public boolean onExit() { throw new IllegalStateException("a broken plug-in does not stop the exit"); }
    }

    public static class TooDeep extends Installed {
        static int made;
        public TooDeep() { made++; }
    }

    static File zip(File zip, String... namesAndTexts) throws Exception {
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    static File pluginJar(File jar, String descriptor) throws Exception {
        return zip(jar, PluginManager.DESCRIPTOR, descriptor);
    }

    static void awaitExit() throws InterruptedException {
        for (int i = 0; i < 300 && exitStatus == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(exitStatus, "the installer finished");
    }

    @Test
    void installsASkinOrPlugInGivenAsTheArgument() throws Exception {
        File jaskin = zip(new File(dir, "download.jaskin"), "Fancy/index.htt", "<html/>", "Fancy/res/a.css", "a{}");
        MileNix.main(new String[] { jaskin.getPath() });
        awaitExit();
        assertEquals(0, exitStatus);
        File skin = new File(CONFIG, "skins/Fancy");
        assertEquals("a{}", Files.readString(new File(skin, "res/a.css").toPath()));
        assertEquals(skin, Config.getConfig().chainedSkinsDir.getFile("Fancy"), "the program finds the skin");

        File jar = pluginJar(new File(dir, "extra.jar"), Installed.class.getName());
        File jaext = new File(dir, "Extra.jaext");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jaext))) {
            out.putNextEntry(new ZipEntry("extra/extra.jar"));
            out.write(Files.readAllBytes(jar.toPath()));
        }
        MileNix.main(new String[] { jaext.getPath() });
        assertTrue(new File(CONFIG, "plugins/extra/extra.jar").isFile());
        assertEquals(1, Installed.made, "the plug-in was started");
    }

    @Test
    void unpacksSkinsSafely() throws Exception {
        SkinManager sm = new SkinManager();
        sm.setExitOnClose(true);
        sm.installSkin(zip(new File(dir, "Plain.jaskin"), "index.htt", "1", "res/b.css", "b{}"));
        awaitExit();
        assertEquals(0, exitStatus);
        File plain = new File(CONFIG, "skins/Plain");
        assertTrue(new File(plain, "res/b.css").isFile(), "a skin without its own folder is named after the file");

        exitStatus = null;
        sm.installSkin(zip(new File(dir, "again.zip"), "Plain/skin.properties", "version=2"));
        awaitExit();
        assertEquals(0, exitStatus);
        assertFalse(new File(plain, "index.htt").exists(), "a new copy replaces the old one");

        for (File bad : List.of(zip(new File(dir, "Junk.jaskin"), "Junk/readme.txt", "no skin"),
                zip(new File(dir, "Evil.jaskin"), "Evil/index.htt", "x", "Evil/../../../escaped.txt", "x"))) {
            exitStatus = null;
            sm.installSkin(bad);
            awaitExit();
            assertEquals(1, exitStatus, bad.getName() + " refused");
        }
        assertFalse(new File(CONFIG, "skins/Junk").exists());
        assertFalse(new File(CONFIG, "skins/.Junk.installing").exists());
        assertFalse(new File(CONFIG, "escaped.txt").exists());
        assertFalse(new File(CONFIG, "skins/Evil").exists());
    }

    @Test
    void findsPlugInsInThePluginsFolders() throws Exception {
        File plugins = new File(CONFIG, "plugins");
        pluginJar(new File(plugins, "direct.jar"), "# plug-ins\n" + Direct.class.getName() + " # the one\n\nno.such.Plugin\n");
        pluginJar(new File(plugins, "sub/nested.jar"), Nested.class.getName());
        pluginJar(new File(plugins, "a/b/deep.jar"), TooDeep.class.getName());
        zip(new File(plugins, "library.jar"), "lib/x.txt", "no descriptor");
        PluginManager.loadPlugins();
        PluginManager.loadPlugins();
        assertEquals(1, Direct.made, "once, however often loading runs; a bad name doesn't stop the rest");
        assertEquals(1, Nested.made, "one folder down");
        assertEquals(0, TooDeep.made, "two folders down");

        Field f = PluginManager.class.getDeclaredField("plugins");
        f.setAccessible(true);
        String loaded = f.get(null).toString();
        assertTrue(loaded.contains("welderio.WeldeRioPlugin") && loaded.contains("JCameraInfoPlugin"),
            "the program directory's plug-ins: " + loaded);

        assertTrue(PluginManager.onExit());
        Direct.veto = true;
        assertFalse(PluginManager.onExit());
    }
}
