package net.milenix.browser;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.concurrent.Worker;

import javax.swing.JComponent;

import org.w3c.dom.Document;

/**
 * A web browser engine as the preview, the browser tool bar and the skin settings see it.
 * WebViewBrowser (JavaFX) and JxBrowser (Chromium) implement it. The properties report on the
 * Swing event thread.
 */
public interface WebBrowser {

  /** The Swing component showing the pages */
  JComponent getView();

  void load(String url);

  /** Shows the given HTML text */
  void loadContent(String content);

  void reload();

  void reloadIgnoringCache();

  /** Waits until the page being loaded is done */
  void waitUntilLoaded() throws InterruptedException;

  /** Address of the page shown, never null */
  String getLocation();

  ReadOnlyStringProperty locationProperty();

  void stop();

  /** Loading state of the current page */
  ReadOnlyObjectProperty<Worker.State> stateProperty();

  void goBack();

  void goForward();

  ReadOnlyBooleanProperty canGoBackProperty();

  ReadOnlyBooleanProperty canGoForwardProperty();

  String getTitle();

  ReadOnlyStringProperty titleProperty();

  /** Runs r after every page that loads successfully */
  void onPageLoaded(Runnable r);

  Document getDocument();

  /** Releases the page and what the engine holds for it */
  void dispose();
}
