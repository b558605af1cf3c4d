/*
 * Stand-in for BrowserLauncher (edu.stanford.ejalbert), whose served release lacks openLocal and
 * showInFileSystem. Opens pages and files through java.awt.Desktop, else through xdg-open.
 */
package edu.stanford.ejalbert;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public final class BrowserLauncher {

    private BrowserLauncher() {
    }

    /** Opens a web address in the system's browser. */
    public static void openURL(String url) throws IOException {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException ex) {
            throw new IOException("Not a valid address: " + url, ex);
        }
        if (supports(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(uri);
        } else {
            xdgOpen(url);
        }
    }

    /** Opens a local file or folder with the program the system associates with it. */
    public static void openLocal(File file) throws IOException {
        if (!file.exists()) {
            throw new IOException("No such file: " + file);
        }
        if (supports(file.isDirectory() ? Desktop.Action.BROWSE : Desktop.Action.OPEN)) {
            if (file.isDirectory()) {
                Desktop.getDesktop().browse(file.toURI());
            } else {
                Desktop.getDesktop().open(file);
            }
        } else {
            xdgOpen(file.getAbsolutePath());
        }
    }

    /** Shows a file in the system's file manager: its folder, with the file selected where possible. */
    public static void showInFileSystem(File file) throws IOException {
        if (supports(Desktop.Action.BROWSE_FILE_DIR)) {
            Desktop.getDesktop().browseFileDirectory(file);
        } else {
            openLocal(file.isDirectory() ? file : file.getAbsoluteFile().getParentFile());
        }
    }

    private static boolean supports(Desktop.Action action) {
        return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action);
    }

    private static void xdgOpen(String what) throws IOException {
        new ProcessBuilder("xdg-open", what).inheritIO().start();
    }
}
