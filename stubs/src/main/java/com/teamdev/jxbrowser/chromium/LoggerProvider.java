/*
 * Stand-in for the commercial Chromium engine (com.teamdev.jxbrowser). The engine is not shipped,
 * so no browser can be created here and BrowserPanel falls back to its JavaFX WebView browser.
 */
package com.teamdev.jxbrowser.chromium;

import java.util.logging.Logger;

/** The engine's loggers, plain java.util.logging loggers. */
public final class LoggerProvider {

    private LoggerProvider() {
    }

    public static Logger getBrowserLogger() {
        return Logger.getLogger("com.teamdev.jxbrowser.chromium.browser");
    }

    public static Logger getIPCLogger() {
        return Logger.getLogger("com.teamdev.jxbrowser.chromium.ipc");
    }

    public static Logger getChromiumProcessLogger() {
        return Logger.getLogger("com.teamdev.jxbrowser.chromium.process");
    }
}
