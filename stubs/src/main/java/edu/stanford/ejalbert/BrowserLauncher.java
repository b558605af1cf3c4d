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

    /**
     * Opens a web address in the system's browser. The text goes on as given: a browser takes
     * addresses that java.net.URI refuses, such as ones with spaces, so those go to xdg-open.
     */
    public static void openURL(String url) throws IOException {
        if (supports(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(new URI(url));
                return;
            } catch (URISyntaxException ex) {
                // handed to xdg-open below
            }
        }
        xdgOpen(url);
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
