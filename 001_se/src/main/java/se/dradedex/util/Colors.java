package se.dradedex.util;

import java.awt.Color;

/**
 * Color conversions for stored settings.
 */
public class Colors {

    /**
     * Parses an HTML style color: "#rrggbb", "#aarrggbb" (as BeanBinder writes translucent
     * colors), "#rgb", with or without the '#'. An empty string gives null.
     */
    public static Color getHTMLColor(String s) {
        s = s.trim();
        if (s.startsWith("#")) {
            s = s.substring(1);
        }
        if (s.length() == 0) {
            return null;
        }
        if (s.length() == 3) {
            s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2);
        }
        long v = Long.parseLong(s, 16);
        if (s.length() == 8) {
            return new Color((int) v, true);
        }
        if (s.length() == 6) {
            return new Color((int) v);
        }
        throw new NumberFormatException("Invalid color: #" + s);
    }
}
