/*
 * Stand-in for the commercial Chromium engine (com.teamdev.jxbrowser). The engine is not shipped,
 * so no browser can be created here and BrowserPanel falls back to its JavaFX WebView browser.
 */
package com.teamdev.jxbrowser.chromium.events;

/** LoadListener that ignores every event; subclasses override the ones they want. */
public abstract class LoadAdapter implements LoadListener {

    @Override
    public void onStartLoadingFrame(StartLoadingEvent event) {
    }

    @Override
    public void onProvisionalLoadingFrame(ProvisionalLoadingEvent event) {
    }

    @Override
    public void onFinishLoadingFrame(FinishLoadingEvent event) {
    }

    @Override
    public void onFailLoadingFrame(FailLoadingEvent event) {
    }

    @Override
    public void onDocumentLoadedInFrame(FrameLoadEvent event) {
    }

    @Override
    public void onDocumentLoadedInMainFrame(LoadEvent event) {
    }
}
