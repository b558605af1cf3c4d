/*
 * Stand-in for the macOS full-screen API (com.apple.eawt FullScreenUtilities): there is no macOS
 * full screen here, so nothing is switched and no window is ever in full screen.
 */
package se.dradedex.milenix;

import java.awt.Window;
import java.util.logging.Logger;

public final class MacFullScreenUtilities {

    private static final Logger log = Logger.getLogger(MacFullScreenUtilities.class.getName());

    private MacFullScreenUtilities() {
    }

    /** Would offer the full-screen button on the window's title bar. */
    public static void enableFullScreen(Window window, boolean canFullScreen) {
        log.fine("No macOS full screen for " + window.getName());
    }

    /** Would switch the window into or out of full screen. */
    public static void toggleFullScreen(Window window) {
        log.fine("No macOS full screen for " + window.getName());
    }

    public static boolean isFullScreen(Window window) {
        return false;
    }
}
