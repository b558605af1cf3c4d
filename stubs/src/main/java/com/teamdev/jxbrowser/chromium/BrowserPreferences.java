/*
 * Stand-in for the commercial Chromium engine (com.teamdev.jxbrowser). The engine is not shipped,
 * so no browser can be created here and BrowserPanel falls back to its JavaFX WebView browser.
 */
package com.teamdev.jxbrowser.chromium;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class BrowserPreferences {

    private static final Set<String> switches = new LinkedHashSet<>();

    private BrowserPreferences() {
    }

    /** Command line switches for engine processes started afterwards. */
    public static synchronized void setChromiumSwitches(String... newSwitches) {
        switches.addAll(Arrays.asList(newSwitches));
    }
}
