package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;

import se.dradedex.util.Debug;

/**
 * Read-only HTML text on a transparent background. Clicked links open in the web browser;
 * subclasses override linkActivated to handle some of them themselves.
 */
public class JHtmlBox extends JEditorPane {

    public JHtmlBox(String html) {
        super("text/html", html);
        setEditable(false);
        setOpaque(false);
        putClientProperty(HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
                linkActivated(e);
        });
    }

    protected void linkActivated(HyperlinkEvent e) {
        try {
            BrowserLauncher.openURL(e.getURL() != null ? e.getURL().toExternalForm() : e.getDescription());
        } catch (Exception ex) {
            Debug.showErrorDialog(this, ex);
        }
    }
}
