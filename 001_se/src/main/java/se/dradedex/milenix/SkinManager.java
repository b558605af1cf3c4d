/*
 * Installs a skin from a local archive or a download, replacing any installed skin of the same
 * name. installSkin starts a worker thread; the download variant saves the address to a temporary
 * file and passes it to install. install finds one top folder shared by all entries to use as the
 * name and strip as prefix. It unpacks into a hidden sibling folder, checks it holds a skin,
 * removes the old copy and moves the new one into place. Afterwards it rescans skins on the event
 * thread and reports through report, which may exit the program when exitOnClose is set.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import se.dradedex.util.IO;

/**
 * Installs skins. A skin comes as a .jaskin (or .zip) file holding the skin's folder, or its files
 * directly, and is unpacked into the user's skins folder, the front of Config's skin chain, where
 * it replaces an earlier copy of the same name. Installing from an address downloads the file
 * first. The work runs on its own thread; the main window's skin list is refreshed afterwards.
 */
public class SkinManager {

    private boolean exitOnClose = false;

    /** When true, the program exits once the user has read the outcome (standalone install). */
    public void setExitOnClose(boolean exitOnClose) {
        this.exitOnClose = exitOnClose;
    }

    /** Installs a .jaskin or .zip file; the skin is named by its folder in the file, or the file. */
    public void installSkin(final File skinFile) {
        // install reports its own IOExceptions, so the thread needs no handler.
        new Thread("Skin installer") {
            @Override
            public void run() {
                install(skinFile, null, null);
            }
        }.start();
    }

    /**
     * Downloads a skin and installs it under the given name.
     *
     * @param whenInstalled run on the event dispatch thread after a successful install, or null
     */
    public void installSkin(final String skinName, final URL url, final Runnable whenInstalled) {
        new Thread("Skin downloader") {
            @Override
            public void run() {
                File tmp = null;
                JProgressBar bar = new JProgressBar();
                JDialog progress = createProgressDialog(Msg.get("ui.downloadingSkin", skinName), bar);
                try {
                    tmp = File.createTempFile("skin", ".jaskin");
                    URLConnection conn = url.openConnection();
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(60000);
                    // Minus one when the server gives no length; the bar then stays indeterminate.
                    final int length = conn.getContentLength();
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                        byte[] buf = new byte[65536];
                        int n, total = 0;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            total += n;
                            if (length > 0) {
                                // The long factor keeps 100 * total from overflowing an int; e.g.
                                // 32768 of 65536 bytes gives 50.
                                final int percent = (int) (100L * total / length);
                                SwingUtilities.invokeLater(() -> {
                                    bar.setIndeterminate(false);
                                    bar.setValue(percent);
                                });
                            }
                        }
                    }
                    disposeLater(progress);
                    // Runs on this thread before the finally block, so the temporary file is
                    // deleted only after it has been unpacked.
                    install(tmp, skinName, whenInstalled);
                } catch (IOException ex) {
                    disposeLater(progress);
                    report(Msg.get("ui.skinInstallError", skinName, ex.toString()), true);
                } finally {
                    if (tmp != null) {
                        tmp.delete();
                    }
                }
            }
        }.start();
    }

    private void install(File skinFile, String skinName, Runnable whenInstalled) {
        File skinsDir = Config.getConfig().chainedSkinsDir.getDirectory();
        try {
            String top = commonTopFolder(skinFile);
            // An explicit name wins, then the shared top folder, then the archive's base name;
            // e.g. entries "Nova/index.htt" and "Nova/res/a.css" with no explicit name give
            // "Nova".
            final String name = skinName != null ? skinName : top != null ? top : IO.baseName(skinFile);
            File skinDir = new File(skinsDir, name);
            // Unpacking beside the target lets the later move stay within one folder; a leftover
            // from an earlier interrupted install is cleared first.
            File tmpDir = new File(skinsDir, "." + name + ".installing");
            if (tmpDir.exists()) {
                IO.deleteDir(tmpDir);
            }
            // With top "Nova" the prefix is "Nova/", so "Nova/index.htt" lands as index.htt
            // directly in tmpDir.
            unzip(skinFile, tmpDir, top != null ? top + "/" : "");
            // A skin needs index.htt or skin.properties at its top level.
            if (!new File(tmpDir, "index.htt").exists() && !new File(tmpDir, "skin.properties").exists()) {
                IO.deleteDir(tmpDir);
                throw new IOException(Msg.get("ui.notASkinError", skinFile.getName()));
            }
            // The old copy is removed only once the new one has unpacked and passed the check, so
            // a bad archive leaves it in place.
            if (skinDir.exists()) {
                IO.deleteDir(skinDir);
            }
            // An ATOMIC_MOVE the file system can't do throws an IOException, reported like any
            // other failure below.
            Files.move(tmpDir.toPath(), skinDir.toPath(), StandardCopyOption.ATOMIC_MOVE);
            MileNix.logger.info("Skin " + name + " installed in " + skinDir);
            SwingUtilities.invokeLater(() -> {
                MileNixFrame frame = MileNixContext.getInstance().getFrame();
                if (frame != null) {
                    frame.mainSettingsPanel.scanSkins();
                }
                // A caller's callback replaces the automatic selection of the new skin.
                if (whenInstalled != null) {
                    whenInstalled.run();
                } else if (frame != null) {
                    frame.mainSettingsPanel.setSelectedSkin(name);
                }
            });
            report(Msg.get("ui.skinInstalled", name), false);
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
            report(Msg.get("ui.skinInstallError", skinFile.getName(), ex.getMessage()), true);
        }
    }

    /** Tells the user, then exits when asked to. */
    private void report(final String message, final boolean error) {
        System.out.println(message);
        // With no display the program exits at once, with code 1 on error and 0 on success.
        if (GraphicsEnvironment.isHeadless()) {
            if (exitOnClose) {
                System.exit(error ? 1 : 0);
            }
            return;
        }
        SwingUtilities.invokeLater(() -> {
            // The message dialog is modal, so the exit below waits until the user has closed it.
            JOptionPane.showMessageDialog(MileNixContext.getInstance().getFrame(), message, "mileNix",
                    error ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
            if (exitOnClose) {
                System.exit(error ? 1 : 0);
            }
        });
    }

    private static JDialog createProgressDialog(String title, JProgressBar bar) {
        // Callers get null here; disposeLater accepts it, so headless downloads need no separate
        // path.
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        final JDialog dialog = new JDialog(MileNixContext.getInstance().getFrame(), title);
        bar.setIndeterminate(true);
        JLabel label = new JLabel(title);
        label.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
        dialog.getContentPane().add(label, BorderLayout.NORTH);
        dialog.getContentPane().add(bar, BorderLayout.CENTER);
        ((javax.swing.JComponent) dialog.getContentPane()).setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        // Packed and shown on the event thread, as the dialog is built on the downloader thread.
        SwingUtilities.invokeLater(() -> {
            dialog.pack();
            dialog.setLocationRelativeTo(dialog.getOwner());
            dialog.setVisible(true);
        });
        return dialog;
    }

    private static void disposeLater(final JDialog dialog) {
        if (dialog != null) {
            SwingUtilities.invokeLater(dialog::dispose);
        }
    }

    /** The first path segment shared by all entries of the zip, or null when there is none. */
    private static String commonTopFolder(File zip) throws IOException {
        String top = null;
        try (ZipFile zf = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                int slash = name.indexOf('/');
                // An entry at the top level ("index.htt") or starting with a slash means there is
                // no common folder.
                if (slash <= 0) {
                    return null;
                }
                String first = name.substring(0, slash);
                // "." or ".." is never used as a skin name.
                if (first.equals(".") || first.equals("..")) {
                    return null;
                }
                if (top == null) {
                    top = first;
                } else if (!top.equals(first)) {
                    return null;
                }
            }
        }
        // An empty archive also gives null, so the skin is named after the file.
        return top;
    }

    /** Unpacks a zip into a folder, creating it. */
    static List<File> unzip(File zip, File dir) throws IOException {
        // With an empty prefix every entry except an empty-named one is unpacked.
        return unzip(zip, dir, "");
    }

    /**
     * Unpacks the entries under a prefix (which is dropped) into a folder. Entries that would land
     * outside the folder are refused.
     */
    private static List<File> unzip(File zip, File dir, String prefix) throws IOException {
        // Only files are collected, not folders.
        List<File> files = new ArrayList<File>();
        dir.mkdirs();
        // The trailing separator stops a sibling such as skinsX from passing a check against
        // skins.
        String root = dir.getCanonicalPath() + File.separator;
        try (ZipFile zf = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Skips entries outside the prefix and the prefix folder's own entry, e.g.
                // "Nova/".
                if (!entry.getName().startsWith(prefix) || entry.getName().length() == prefix.length()) {
                    continue;
                }
                File f = new File(dir, entry.getName().substring(prefix.length()));
                if (!f.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Bad entry " + entry.getName() + " in " + zip);
                }
                if (entry.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                // Parent folders are made here too, as archives may lack folder entries.
                f.getParentFile().mkdirs();
                try (InputStream in = zf.getInputStream(entry)) {
                    Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                // getTime is -1 when the archive stores no time; the file then keeps the time of
                // unpacking.
                if (entry.getTime() > 0) {
                    f.setLastModified(entry.getTime());
                }
                files.add(f);
            }
        }
        return files;
    }
}
