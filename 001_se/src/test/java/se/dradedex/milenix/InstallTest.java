/*
 * Checks that a .jaskin or .jaext given to MileNix.main is installed into the user's config
 * folders, how SkinManager unpacks skins and rejects bad ones, and how PluginManager finds plug-in
 * jars in the plugins folder and asks them at exit. The config folder is chosen by a system
 * property in the static initializer and wiped once before all tests. Exits are caught through
 * Fixtures so the installer's System.exit becomes a status that awaitExit polls for. The plug-in
 * classes count their constructions in static fields shared by the whole JVM.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;
import static se.dradedex.milenix.Fixtures.zip;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.util.IO;

/**
 * `MileNix x.jaskin` / `MileNix x.jaext` install a skin or plug-ins into the user's folders;
 * the rules of unpacking skins and of finding plug-ins in the plugins folders (the start loads them so).
 */
class InstallTest {
    static final File CONFIG = new File(System.getProperty("user.home"), "cfg-InstallTest");

    static {
        // These are set in the static initializer so they are in place before any program class
        // runs, including in @BeforeAll.
        System.setProperty("java.awt.headless", "true");
        System.setProperty("milenix.config.dir", CONFIG.getPath());
    }

    @TempDir
    File dir;

    @BeforeAll
    static void cleanStart() throws Exception {
        // A config left from an earlier run is removed, so skins and plug-ins start absent.
        IO.deleteDir(CONFIG);
        Fixtures.catchExit();
    }

    @AfterAll
    static void allowExit() {
        Fixtures.allowExit();
    }

    /**
     * Every subclass constructor also runs this one, so Installed.made counts instances of the
     * subclasses as well as of Installed itself. The veto flag is static, so setting it affects
     * every subclass that does not override onExit.
     */
    public static class Installed implements MileNixPlugin {
        static int made;
        static boolean veto;
        public Installed() { made++; }
        public void init(PluginContext context) { }
        public boolean onExit() { return !veto; }
    }

    public static class Direct extends Installed {
        /**
         * This field hides Installed.made, so each class keeps its own count alongside the shared
         * one.
         */
        static int made;
        public Direct() { made++; }
    }

    public static class Nested extends Installed {
        static int made;
        public Nested() { made++; }
        /**
         * This plug-in throws from onExit, and PluginManager.onExit is still expected to return
         * the other plug-ins' answer.
         */
        @Override public boolean onExit() { throw new IllegalStateException("a broken plug-in does not stop the exit"); }
    }

    public static class TooDeep extends Installed {
        static int made;
        public TooDeep() { made++; }
    }

    static File pluginJar(File jar, String descriptor) throws Exception {
        // A plug-in jar here is just a zip whose descriptor entry lists class names.
        return zip(jar, PluginManager.DESCRIPTOR, descriptor);
    }

    /** Installs with the program's standalone installer, which exits when done. */
    static int install(File skin) throws Exception {
        // The status is cleared so an exit from an earlier install cannot satisfy the wait.
        Fixtures.exitStatus = null;
        SkinManager sm = new SkinManager();
        // With exit-on-close set, the installer calls System.exit when it is done, and Fixtures
        // records that call.
        sm.setExitOnClose(true);
        sm.installSkin(skin);
        return awaitExit();
    }

    static int awaitExit() throws InterruptedException {
        // Polls every 100 ms up to 300 times, about 30 s. If no exit came, the null status fails
        // on unboxing to int.
        for (int i = 0; i < 300 && Fixtures.exitStatus == null; i++) {
            Thread.sleep(100);
        }
        return Fixtures.exitStatus;
    }

    @Test
    void installsASkinOrPlugInGivenAsTheArgument() throws Exception {
        // The skin's entries sit under "Fancy/", so it installs as skins/Fancy.
        File jaskin = zip(new File(dir, "download.jaskin"), "Fancy/index.htt", "<html/>", "Fancy/res/a.css", "a{}");
        Fixtures.exitStatus = null;
        MileNix.main(new String[] { jaskin.getPath() });
        assertEquals(0, awaitExit());
        File skin = new File(CONFIG, "skins/Fancy");
        assertEquals("a{}", Files.readString(new File(skin, "res/a.css").toPath()));
        assertEquals(skin, Config.getConfig().chainedSkinsDir.getFile("Fancy"), "the program finds the skin");

        File jar = pluginJar(new File(dir, "extra.jar"), Installed.class.getName());
        // A .jaext is a zip holding "extra/extra.jar", which lands in plugins/extra.
        File jaext = zip(new File(dir, "Extra.jaext"), "extra/extra.jar", Files.readAllBytes(jar.toPath()));
        MileNix.main(new String[] { jaext.getPath() });
        assertTrue(new File(CONFIG, "plugins/extra/extra.jar").isFile());
        assertEquals(1, Installed.made, "the plug-in was started");
    }

    @Test
    void unpacksSkinsSafely() throws Exception {
        // With index.htt at the zip's root, the skin folder is named after the file, "Plain".
        assertEquals(0, install(zip(new File(dir, "Plain.jaskin"), "index.htt", "1", "res/b.css", "b{}")));
        File plain = new File(CONFIG, "skins/Plain");
        assertTrue(new File(plain, "res/b.css").isFile(), "a skin without its own folder is named after the file");
        // The second zip names the same "Plain/" folder; the old copy is replaced as a whole, so
        // index.htt is gone.
        assertEquals(0, install(zip(new File(dir, "again.zip"), "Plain/skin.properties", "version=2")));
        assertFalse(new File(plain, "index.htt").exists(), "a new copy replaces the old one");
        assertEquals(0, install(zip(new File(dir, "Dotted.jaskin"), "./index.htt", "1")));
        assertTrue(new File(CONFIG, "skins/Dotted/index.htt").isFile() && new File(plain, "skin.properties").isFile(),
                "entries under ./ make a skin of their own, the other skins stay");

        // Status 1 means refused. "Junk" has no index.htt, and "Evil" has an entry whose ../
        // climbs out of the skin folder. Neither one may leave its folder, the ".installing" work
        // folder or the escaped file behind.
        assertEquals(1, install(zip(new File(dir, "Junk.jaskin"), "Junk/readme.txt", "no skin")));
        assertEquals(1, install(zip(new File(dir, "Evil.jaskin"), "Evil/index.htt", "x", "Evil/../../../escaped.txt", "x")));
        for (String left : List.of("skins/Junk", "skins/.Junk.installing", "escaped.txt", "skins/Evil")) {
            assertFalse(new File(CONFIG, left).exists(), left);
        }
    }

    @Test
    void findsPlugInsInThePluginsFolders() throws Exception {
        File plugins = new File(CONFIG, "plugins");
        // Shows the descriptor format the loader accepts: text after # is ignored, blank lines are
        // skipped, and an unknown class name is skipped without stopping the rest.
        pluginJar(new File(plugins, "direct.jar"), "# plug-ins\n" + Direct.class.getName() + " # the one\n\nno.such.Plugin\n");
        pluginJar(new File(plugins, "sub/nested.jar"), Nested.class.getName());
        // This jar is two folders below plugins, which is deeper than the loader looks.
        pluginJar(new File(plugins, "a/b/deep.jar"), TooDeep.class.getName());
        // A jar without a descriptor is loaded as no plug-in.
        zip(new File(plugins, "library.jar"), "lib/x.txt", "no descriptor");
        // Loading runs twice to show that plug-ins are created only once.
        PluginManager.loadPlugins();
        PluginManager.loadPlugins();
        assertEquals(1, Direct.made, "once, however often loading runs; a bad name doesn't stop the rest");
        assertEquals(1, Nested.made, "one folder down");
        assertEquals(0, TooDeep.made, "two folders down");

        // The private static list is read by reflection to see the built-in plug-ins loaded next
        // to the installed ones.
        Field f = PluginManager.class.getDeclaredField("plugins");
        f.setAccessible(true);
        String loaded = f.get(null).toString();
        assertTrue(loaded.contains("welderio.WeldeRioPlugin") && loaded.contains("JCameraInfoPlugin"), "the program's: " + loaded);
        // Returns true even though Nested throws. Once veto is set, Installed and Direct refuse
        // and the result is false.
        assertTrue(PluginManager.onExit());
        Installed.veto = true;
        assertFalse(PluginManager.onExit());
    }
}
