/*
 * Stand-in for the commercial Chromium engine (com.teamdev.jxbrowser). The engine is not shipped,
 * so no browser can be created here and BrowserPanel falls back to its JavaFX WebView browser.
 */
package com.teamdev.jxbrowser.chromium;

public final class BrowserFactory {

    private BrowserFactory() {
    }

    /** Fails as the real factory does where the Chromium engine is not installed. */
    public static Browser create() {
        throw new UnsatisfiedLinkError("Chromium engine not found: the browser engine is not installed");
    }
}
