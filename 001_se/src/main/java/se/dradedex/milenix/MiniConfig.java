package se.dradedex.milenix;

import java.io.File;
import java.net.URISyntaxException;

import se.dradedex.util.Platform;

/**
 * The few locations that are needed before Config exists (Config builds its folder chains from
 * them): the user's configuration folder and the program directory.
 */
public class MiniConfig {

    private static MiniConfig theMiniConfig;

    static {
        // JavaFX draws through GTK 3 only, and one process can hold one GTK version, so Swing's
        // GTK look must take GTK 3 too. This class is loaded first thing, before any window.
        if (Platform.isLinux() && System.getProperty("jdk.gtk.version") == null) {
            System.setProperty("jdk.gtk.version", "3");
        }
    }

    /**
     * Where settings, recent projects, user-installed skins, plug-ins and tools are kept:
     * %APPDATA%\MileNix on Windows, ~/Library/MileNix on Mac, ~/.milenix elsewhere. The system
     * property milenix.config.dir replaces it.
     */
    public final File configDir;

    /**
     * The program directory: the working directory when it holds skins and plugins, else the
     * milenix.installation.dir property, else the folder above the program's classes or jar.
     */
    public final File progDir;

    private MiniConfig() {
        String home = System.getProperty("user.home");
        String configDirName = System.getProperty("milenix.config.dir");
        if (configDirName != null) {
            configDir = new File(configDirName).getAbsoluteFile();
        } else if (Platform.isWindows() && System.getenv("APPDATA") != null) {
            configDir = new File(System.getenv("APPDATA"), "MileNix");
        } else if (Platform.isMac()) {
            configDir = new File(home, "Library/MileNix");
        } else {
            configDir = new File(home, ".milenix");
        }
        progDir = findProgDir();
    }

    private static File findProgDir() {
        File workDir = new File("").getAbsoluteFile();
        if (new File(workDir, "skins").exists() && new File(workDir, "plugins").exists()) {
            return workDir;
        }
        String instDirName = System.getProperty("milenix.installation.dir");
        if (instDirName != null) {
            return new File(instDirName).getAbsoluteFile();
        }
        try {
            // The code source is the jar or the classes folder; the program directory holds it.
            File code = new File(MiniConfig.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return code.getParentFile();
        } catch (URISyntaxException | NullPointerException | SecurityException ex) {
            return workDir;
        }
    }

    public static synchronized MiniConfig getMiniConfig() {
        if (theMiniConfig == null) {
            theMiniConfig = new MiniConfig();
        }
        return theMiniConfig;
    }
}
