package se.dradedex.util;

import java.awt.Color;

import javax.swing.UIManager;

/**
 * Operating system and look and feel queries.
 */
public class Platform {

    private static final String OS = System.getProperty("os.name", "").toLowerCase();

    public static boolean isMac() {
        return OS.startsWith("mac") || OS.startsWith("darwin");
    }

    public static boolean isWindows() {
        return OS.startsWith("windows");
    }

    public static boolean isLinux() {
        return OS.startsWith("linux");
    }

    /**
     * True when the installed look and feel paints dark backgrounds, judged by the brightness of
     * the panel background (e.g. Darcula).
     */
    public static boolean isDarkLookAndFeel() {
        Color bg = UIManager.getColor("Panel.background");
        if (bg == null) {
            return false;
        }
        float[] hsb = Color.RGBtoHSB(bg.getRed(), bg.getGreen(), bg.getBlue(), null);
        return hsb[2] < 0.5f;
    }
}
