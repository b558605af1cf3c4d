/*
 * Stand-in for the commercial Chromium engine (com.teamdev.jxbrowser). The engine is not shipped,
 * so no browser can be created here and BrowserPanel falls back to its JavaFX WebView browser.
 */
package com.teamdev.jxbrowser.chromium;

import com.teamdev.jxbrowser.chromium.events.LoadListener;
import com.teamdev.jxbrowser.chromium.events.TitleListener;
import javax.swing.JComponent;
import org.w3c.dom.Document;

/** A Chromium browser instance, as made by BrowserFactory. */
public interface Browser {

    /** The Swing view showing a browser. */
    interface View {
        JComponent getComponent();
    }

    View getView();

    void loadURL(String url);

    void reload();

    void reloadIgnoringCache();

    boolean isLoading();

    void stop();

    String getURL();

    String getTitle();

    boolean canGoBack();

    boolean canGoForward();

    void goBack();

    void goForward();

    Document getDocument();

    void addLoadListener(LoadListener listener);

    void removeLoadListener(LoadListener listener);

    void addTitleListener(TitleListener listener);

    void dispose();
}
