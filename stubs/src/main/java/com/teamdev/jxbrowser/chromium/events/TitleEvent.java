/*
 * Stand-in for the commercial Chromium engine (com.teamdev.jxbrowser). The engine is not shipped,
 * so no browser can be created here and BrowserPanel falls back to its JavaFX WebView browser.
 */
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;
import java.util.EventObject;

public class TitleEvent extends EventObject {

    private final String title;

    public TitleEvent(Browser browser, String title) {
        super(browser);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
