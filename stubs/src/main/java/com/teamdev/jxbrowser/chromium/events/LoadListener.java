/*
 * Stand-in for the commercial Chromium engine (com.teamdev.jxbrowser). The engine is not shipped,
 * so no browser can be created here and BrowserPanel falls back to its JavaFX WebView browser.
 */
package com.teamdev.jxbrowser.chromium.events;

import java.util.EventListener;

public interface LoadListener extends EventListener {

    void onStartLoadingFrame(StartLoadingEvent event);

    void onProvisionalLoadingFrame(ProvisionalLoadingEvent event);

    void onFinishLoadingFrame(FinishLoadingEvent event);

    void onFailLoadingFrame(FailLoadingEvent event);

    void onDocumentLoadedInFrame(FrameLoadEvent event);

    void onDocumentLoadedInMainFrame(LoadEvent event);
}
