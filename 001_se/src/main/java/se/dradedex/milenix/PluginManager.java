package se.dradedex.milenix;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.dradedex.util.IO;

/**
 * Finds, starts and stops the plug-ins. A plug-in is a jar in a plugins folder of the chain
 * (the user's configuration folder's plugins, then the program directory's), or in a sub-folder
 * of one, that names its plug-in classes in META-INF/services/se.dradedex.milenix.MileNixPlugin,
 * one fully qualified class name a line ('#' starts a comment). A .jaext file is a zip of such
 * jars (and whatever files they need); installing it unpacks it into the user's plugins folder.
 * The edit-mode filters built into the program are registered here too.
 */
public class PluginManager {

    /** The descriptor inside a plug-in jar. */
    static final String DESCRIPTOR = "META-INF/services/" + MileNixPlugin.class.getName();

    /** The edit-mode tools and effects of the program, in menu order. */
    private static final String[] FILTER_CLASSES = {
        "net.milenix.filters.CroppingFilterPlugin", "net.milenix.filters.StraightenFilterPlugin",
        "net.milenix.filters.FlipFilterPlugin", "net.milenix.filters.auto.AutoCorrectionPlugin",
        "net.milenix.filters.ColorAdjustmentFilterPlugin", "net.milenix.filters.GammaFilterPlugin",
        "net.milenix.filters.RedEyeFilterPlugin", "net.milenix.filters.GrayScaleFilterPlugin",
        "net.milenix.filters.SepiaFilterPlugin", "net.milenix.filters.SharpenFilterPlugin",
        "net.milenix.filters.BlurFilterPlugin", "net.milenix.filters.InvertFilterPlugin",
        "net.milenix.filters.PixelateFilterPlugin", "net.milenix.filters.TextFilterPlugin",
        "net.milenix.filters.arty.ArtyPlugin"
    };

    private static final List<MileNixPlugin> plugins = new CopyOnWriteArrayList<MileNixPlugin>();
    private static final List<MileNixPlugin> initialized = new CopyOnWriteArrayList<MileNixPlugin>();
    private static final List<File> loadedJars = new ArrayList<File>();

    private PluginManager() {
    }

    /**
     * Registers the edit-mode filters and creates the plug-ins of every jar in the plugins folders.
     * A plug-in that fails to load is reported and skipped.
     */
    public static synchronized void loadPlugins() {
        FilterPluginList filters = FilterPluginList.getInstance();
        for (String filter : FILTER_CLASSES) {
            if (!filters.getFilterClasses().contains(filter)) {
                filters.addFilterClass(filter);
            }
        }
        filters.sort();
        load(findJars(Config.getConfig().chainedPluginsDir.listFiles()));
    }

    /**
     * Hands the program's plug-in context to each loaded plug-in not yet initialized.
     */
    public static void initPlugins() {
        PluginContext context = MileNixContext.getInstance().getPluginContext();
        for (MileNixPlugin plugin : plugins) {
            if (!initialized.contains(plugin)) {
                initialized.add(plugin);
                try {
                    plugin.init(context);
                } catch (Throwable t) {
                    MileNix.logger.severe("Plug-in " + plugin.getClass().getName() + " failed to start: " + t);
                    t.printStackTrace(System.err);
                }
            }
        }
    }

    /** Adds a plug-in that was created and initialized elsewhere, so it is asked on exit. */
    public static void registerPlugin(MileNixPlugin plugin) {
        if (!plugins.contains(plugin)) {
            plugins.add(plugin);
            initialized.add(plugin);
        }
    }

    /**
     * Asks every plug-in whether the program may exit.
     *
     * @return false when a plug-in vetoes the exit
     */
    public static boolean onExit() {
        for (MileNixPlugin plugin : plugins) {
            try {
                if (!plugin.onExit()) {
                    return false;
                }
            } catch (Throwable t) {
                t.printStackTrace(System.err);
            }
        }
        return true;
    }

    /**
     * Unpacks a .jaext into the user's plugins folder. When the main window runs, the new plug-ins
     * are started at once; otherwise they start with the program. The user is told the outcome.
     */
    public static void installPlugin(File jaext) {
        File pluginsDir = Config.getConfig().chainedPluginsDir.getDirectory();
        String message;
        int type = JOptionPane.INFORMATION_MESSAGE;
        try {
            List<File> files = SkinManager.unzip(jaext, pluginsDir);
            List<File> jars = new ArrayList<File>();
            for (File f : files) {
                if (f.getName().toLowerCase().endsWith(".jar")) {
                    jars.add(f);
                }
            }
            int count;
            synchronized (PluginManager.class) {
                count = load(jars);
            }
            if (MileNix.mainFrame != null) {
                initPlugins();
            }
            message = Msg.get("ui.pluginInstalled", IO.baseName(jaext), count);
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
            message = Msg.get("ui.pluginInstallError", jaext.getName(), ex.getMessage());
            type = JOptionPane.ERROR_MESSAGE;
        }
        System.out.println(message);
        if (!GraphicsEnvironment.isHeadless()) {
            final String text = message;
            final int messageType = type;
            Runnable show = () -> JOptionPane.showMessageDialog(MileNix.mainFrame, text, "mileNix", messageType);
            if (SwingUtilities.isEventDispatchThread()) {
                show.run();
            } else {
                SwingUtilities.invokeLater(show);
            }
        }
    }

    /** The jars directly in the given entries or one folder down. */
    private static List<File> findJars(File[] entries) {
        List<File> jars = new ArrayList<File>();
        if (entries == null) {
            return jars;
        }
        for (File f : entries) {
            if (f.isDirectory()) {
                File[] inner = f.listFiles();
                if (inner != null) {
                    for (File g : inner) {
                        if (g.isFile() && g.getName().toLowerCase().endsWith(".jar")) {
                            jars.add(g);
                        }
                    }
                }
            } else if (f.getName().toLowerCase().endsWith(".jar")) {
                jars.add(f);
            }
        }
        return jars;
    }

    /**
     * Creates the plug-ins that the given jars name, on one class loader over all the jars, so a
     * plug-in may use the libraries that lie beside it.
     *
     * @return the number of plug-ins created
     */
    private static int load(List<File> jars) {
        List<URL> urls = new ArrayList<URL>();
        List<String> classNames = new ArrayList<String>();
        for (File jar : jars) {
            File canonical;
            try {
                canonical = jar.getCanonicalFile();
                if (loadedJars.contains(canonical)) {
                    continue;
                }
                urls.add(canonical.toURI().toURL());
                loadedJars.add(canonical);
                classNames.addAll(readDescriptor(canonical));
            } catch (IOException ex) {
                MileNix.logger.warning("Can't read plug-in " + jar + ": " + ex);
            }
        }
        if (classNames.isEmpty()) {
            return 0;
        }
        URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), MileNix.class.getClassLoader());
        int count = 0;
        for (String className : classNames) {
            try {
                Class<?> c = Class.forName(className, true, loader);
                MileNixPlugin plugin = (MileNixPlugin) c.getDeclaredConstructor().newInstance();
                plugins.add(plugin);
                count++;
                MileNix.logger.info("Loaded plug-in " + className);
            } catch (Throwable t) {
                MileNix.logger.severe("Can't load plug-in " + className + ": " + t);
                t.printStackTrace(System.err);
            }
        }
        return count;
    }

    private static List<String> readDescriptor(File jar) throws IOException {
        List<String> names = new ArrayList<String>();
        try (JarFile jarFile = new JarFile(jar)) {
            ZipEntry entry = jarFile.getEntry(DESCRIPTOR);
            if (entry == null) {
                return names;
            }
            try (InputStream in = jarFile.getInputStream(entry);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    int hash = line.indexOf('#');
                    String name = (hash >= 0 ? line.substring(0, hash) : line).trim();
                    if (name.length() > 0) {
                        names.add(name);
                    }
                }
            }
        }
        return names;
    }
}
