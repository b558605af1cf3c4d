package net.milenix.browser;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * A web browser with its tool bar (navigation, address field and view actions) above the page.
 */
public class BrowserPane extends JPanel {
  private final WebBrowser browser;

  public BrowserPane(WebBrowser browser) {
    super(new BorderLayout());
    this.browser = browser;
    add(new BrowserToolBar(browser), BorderLayout.NORTH);
    add(browser.getView(), BorderLayout.CENTER);
  }

  public WebBrowser getBrowser() {
    return browser;
  }

  public void load(String url) {
    browser.load(url);
  }

  public void reload() {
    browser.reload();
  }

  public void waitUntilLoaded() throws InterruptedException {
    browser.waitUntilLoaded();
  }

  public void dispose() {
    browser.dispose();
  }
}
