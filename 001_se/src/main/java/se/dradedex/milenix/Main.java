package se.dradedex.milenix;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.dradedex.io.ChainedDirectory;

/**
 * Class loading of the program's extensions: the class loader that sees the plug-in and
 * extension folders, and the URL lists that skin and plug-in class loaders are built from.
 */
public class Main {

    private static URLClassLoader mileNixClassLoader;

    /**
     * The class loader for classes that may come from the plug-in folders (e.g. image filters of
     * plug-ins) or the ext folders: each folder itself (for loose classes) and the jars in it,
     * the user's folders before the program's. Made on first use.
     */
    public static synchronized ClassLoader getMileNixClassLoader() {
        if (mileNixClassLoader == null) {
            Config cfg = Config.getConfig();
            List<URL> urls = new ArrayList<URL>();
            try {
                for (ChainedDirectory cd : Arrays.asList(cfg.chainedPluginsDir, cfg.chainedExtDir)) {
                    for (; cd != null; cd = cd.getBackgroundDirectory()) {
                        File dir = cd.getDirectory();
                        if (dir.isDirectory()) {
                            urls.add(dir.toURI().toURL());
                            urls.addAll(buildURLList(dir));
                        }
                    }
                }
            } catch (MalformedURLException ex) {
                throw new RuntimeException(ex);
            }
            mileNixClassLoader = new URLClassLoader(urls.toArray(new URL[0]), Main.class.getClassLoader());
        }
        return mileNixClassLoader;
    }

    /**
     * URLs of the jar and zip files in a folder, sorted by name so the order of class lookup does
     * not depend on the file system.
     */
    public static List<URL> buildURLList(File dir) throws MalformedURLException {
        List<URL> urls = new ArrayList<URL>();
        File[] files = dir.listFiles((d, name) -> {
            String n = name.toLowerCase();
            return n.endsWith(".jar") || n.endsWith(".zip");
        });
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.isFile()) {
                    urls.add(f.toURI().toURL());
                }
            }
        }
        return urls;
    }
}
