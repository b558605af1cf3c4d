/*
 * Stand-in for the commercial Chromium engine (com.teamdev.jxbrowser). The engine is not shipped,
 * so no browser can be created here and BrowserPanel falls back to its JavaFX WebView browser.
 */
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;

/** A load event of one frame of a page. */
public class FrameLoadEvent extends LoadEvent {

    private final long frameId;

    public FrameLoadEvent(Browser browser, long frameId) {
        super(browser);
        this.frameId = frameId;
    }

    public long getFrameId() {
        return frameId;
    }
}
