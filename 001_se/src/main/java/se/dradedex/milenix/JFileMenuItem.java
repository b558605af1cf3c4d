package se.dradedex.milenix;

import java.io.File;

import javax.swing.JMenuItem;

/**
 * Menu item of a JFileListMenu: shows a path and keeps the file it stands for.
 */
public class JFileMenuItem extends JMenuItem {
    private final File fullPath;

    public JFileMenuItem(String text, File fullPath) {
        super(text);
        this.fullPath = fullPath;
        setToolTipText(fullPath.getAbsolutePath());
    }

    public File getFullPath() {
        return fullPath;
    }
}
