/*
 * Builds the explorer's sharing view: an address box with a copy button on top, a two-column grid
 * of share buttons, and an embed panel below. The album URL, title and thumbnail path live in
 * fields set by updateAlbumInformation. The social actions and the address box read those fields
 * only when a button is pressed or the box is shown, so they reflect the latest call. The mileNix
 * action instead takes the URL from the explorer's root folder properties and needs a signed-in
 * account. Every share action ends by opening a built URL in the browser and logs any failure.
 */
package se.dradedex.explorer;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

import net.milenix.browser.BrowserToolBar;
import net.miginfocom.swing.MigLayout;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JPlainButton;
import se.dradedex.component.ShareIcons;
import se.dradedex.milenix.AccountManager;
import se.dradedex.milenix.AccountProfile;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixSite;
import se.dradedex.milenix.JEmbedPanel;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.Notifier;
import se.dradedex.milenix.SignInManager;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.IO;
import se.dradedex.util.annotations.Text;

/**
 * The panel in the explorer that allows the user to share the album
 * on several other services.
 */
public class JSharePanel extends JPanel {

    /**
     * Read at event time by every social action, the Pinterest action and JAddressPanel.refresh,
     * never at construction.
     */
    private String albumURL;
    private String title;
    private String thumbnailPath;
    /**
     * Field initializers run before the constructor assigns this, so the actions below only touch
     * it inside actionPerformed, after construction.
     */
    private final MileNixContext context;

    /** The name of this panel. */
    public static final String NAME = "SharePanel";

    /** The fixed layout constraints used for the content of this panel. */
    private final String LAYOUT_CONSTRAINTS = "grow, gap 4 4 4 4";

    /**
     * Built during field initialization; as an inner class it reads albumURL from this panel
     * whenever it refreshes.
     */
    private JAddressPanel addressPanel = new JAddressPanel();

    @Text("share.milenix")
    public Action milenixSharingAction = new AbstractAction(null, ShareIcons.milenix_big) {

        {
            // The listener re-syncs on each sign-in change, and the call below sets the starting
            // state, since the listener only fires on later changes.
            SignInManager.getInstance().addPropertyChangeListener("signIn", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    syncEnabledState();
                }
            });
            syncEnabledState();
        }

        private void syncEnabledState() {
            setEnabled(SignInManager.getInstance().isSignedIn());
        }

        public void actionPerformed(ActionEvent e) {
            try {
                AccountManager mgr = AccountManager.getInstance();
                // A null account means no account is signed in for the current engine; the
                // exception is caught below, so the click only logs.
                AccountProfile account = mgr.findCurrentAccount(context.getEngine());
                if (account == null) throw new IllegalStateException("Not signed in");
                AlbumObject root = context.getExplorer().getRootFolder();
                AlbumObjectProperties props = root.getProperties();
                // Uses the album URL stored on the root folder, not the albumURL field, so an
                // album never uploaded is rejected here.
                String url = (String)props.get("albumURL");
                if (url == null) throw new IllegalStateException("Album not uploaded");
                new Notifier(context).albumAdded(account, url, root, true);
                BrowserLauncher.openURL(MileNixSite.getInstance().getRecentAlbumsUrl());
            } catch (Exception ex) {
                // Every failure above, including the two IllegalStateExceptions, is only logged at
                // SEVERE; the user gets no message.
                Logger.getLogger(JSharePanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        @Override
        public void setEnabled(boolean newValue) {
            // Refuses to enable while signed out, so an outside setEnabled(true) leaves the action
            // disabled until sign-in.
            if (newValue && ! SignInManager.getInstance().isSignedIn())
                return;
            boolean oldValue = isEnabled();
            super.setEnabled(newValue);
            // The tooltip text from getValue depends on the enabled state, so a change is
            // announced to make buttons re-read it.
            if (newValue != oldValue)
                firePropertyChange("ShortDescription", "", getValue("ShortDescription"));
        }

        @Override
        public Object getValue(String key) {
            // While disabled, the tooltip gives the reason: the not-signed-in text when signed
            // out, otherwise the offline text.
            if (key.equals("ShortDescription") && ! isEnabled()) {
                if (! SignInManager.getInstance().isSignedIn())
                    return Msg.get("ui.notSignedIn");
                else
                    return Msg.get("ui.notAvailableOffline");
            } else {
                return super.getValue(key);
            }
        }

    };
    
    /** The panel with layout code for embedding */
    JEmbedPanel embedPanel;

    /**
     * Opens the sharer URL with the encoded album URL appended.
     */
    @Text("share.facebook")
    public Action facebookAction = createSocialAction(ShareIcons.facebook_big,
        "https://www.facebook.com/sharer/sharer.php?u=");

    @Text("share.twitter")
    public Action twitterAction = createSocialAction(ShareIcons.twitter_big,
        "http://twitter.com/home?status=");

    @Text("share.google")
    public Action googleAction = createSocialAction(ShareIcons.google_big,
            "https://plus.google.com/share?url=");

    /**
     * Not reversed, so the URL comes first: share/link?url=<album>&name=<title>.
     */
    @Text("share.tumblr")
    public Action tumblrAction = createSocialTitleAction(ShareIcons.tumblr_big,
            "http://www.tumblr.com/share/link?url=", "&name=", false);

    /**
     * Not reversed, so this gives submit?url=<album>&title=<title>, e.g. a title "My Trip" ends as
     * &title=My%20Trip.
     */
    @Text("share.reddit")
    public Action redditAction = createSocialTitleAction(ShareIcons.reddit_big,
            "http://www.reddit.com/submit?url=", "&title=", false);

    /** The action to share via email */
    @Text("share.mail")
    public Action emailAction = createSocialTitleAction(ShareIcons.mail_big,
            "&body=" + URLEncoder.encode(Msg.get("browser.mailBody") + " ", StandardCharsets.UTF_8).replace("+", "%20"), "mailto:?to=&subject=", true);

    /**
     * The media image is the thumbnail path resolved under the album URL. Here '+' stays for
     * spaces, unlike the title actions.
     */
    @Text("share.pinterest")
    public Action pinterestAction = new AbstractAction(null, ShareIcons.pinterest_big) {
        public void actionPerformed(ActionEvent e) {
            try {
                // URLEncoder.encode with a charset name declares UnsupportedEncodingException, a
                // subclass of IOException, which is why the catch below is needed.
                BrowserLauncher.openURL("http://www.pinterest.com/pin/create/button/?media="
                    + URLEncoder.encode(albumURL + "/" + thumbnailPath, "utf-8")
                    + "&url=" + URLEncoder.encode(albumURL, "utf-8")
                    + "&description=" + URLEncoder.encode(title, "utf-8"));
            } catch (IOException ex) {
                Logger.getLogger(JSharePanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    };
    
    /**
     * The content sits in a scroll pane with no border. MigLayout's "wrap 2" gives two columns,
     * and the address and embed panels span both.
     */
    public JSharePanel(MileNixContext context) {
        setOpaque(true);
        setBackground(MileNixColor.text);
        this.context = context;
        setLayout(new BorderLayout());
        JPanel content = new JPanel(new MigLayout("align center, wrap 2"));
        content.setOpaque(false);
        JScrollPane scroller = new JScrollPane(content);
        scroller.setBorder(null);
        add(scroller);
        embedPanel = new JEmbedPanel(context);
        Msg.maintainTranslated(this);
        content.add(addressPanel, LAYOUT_CONSTRAINTS + ",span 2");
        
        // The add order fixes the grid: mileNix and Facebook share the first row, and so on.
        content.add(polish(new JPlainButton(milenixSharingAction, true)), LAYOUT_CONSTRAINTS);
        content.add(polish(new JPlainButton(facebookAction, true)), LAYOUT_CONSTRAINTS);
        content.add(polish(new JPlainButton(twitterAction, true)), LAYOUT_CONSTRAINTS);
        content.add(polish(new JPlainButton(googleAction, true)), LAYOUT_CONSTRAINTS);
        content.add(polish(new JPlainButton(tumblrAction, true)), LAYOUT_CONSTRAINTS);
        content.add(polish(new JPlainButton(redditAction, true)), LAYOUT_CONSTRAINTS);
        content.add(polish(new JPlainButton(pinterestAction, true)), LAYOUT_CONSTRAINTS);
        content.add(polish(new JPlainButton(emailAction, true)), LAYOUT_CONSTRAINTS);
        content.add(embedPanel, LAYOUT_CONSTRAINTS + ",span 2");

        // Registers this panel under the "Share" help topic.
        ContextHelp.getInstance().add(this, "Share");
    }

    /**
     * Update the URL, title and thumbnail path of the current album.
     */
    public void updateAlbumInformation(String albumURL, String title, String thumbnailPath) {
        // Only stores the values. The address box picks them up the next time it is shown, and the
        // actions on the next click.
        this.albumURL = albumURL;
        this.title = title;
        this.thumbnailPath = thumbnailPath;
    }

    /**
     * Polish a button for use in this panel
     * 
     * @param button the button
     * @return the button
     */
    private static JButton polish(JButton button) {
        // Gives the share buttons one look: larger font, left-aligned icon and text. Returns the
        // same button so it can go straight into add.
        button.setMargin(new Insets(4, 10, 4, 10));
        button.setFont(button.getFont().deriveFont(16.0f));
        button.setHorizontalAlignment(JButton.LEFT);
        button.setIconTextGap(15);
        return button;
    }

    /**
     * Create a share action that works by opening the Browser with a specific URL
     */
    private Action createSocialAction(Icon shareIcon, final String shareURL) {
        return new AbstractAction(null, shareIcon) {
            public void actionPerformed(ActionEvent e) {
                try {
                    // The album URL is encoded so its own query characters don't merge into the
                    // service's query string.
                    BrowserLauncher.openURL(shareURL + IO.urlEncode(albumURL));
                } catch (IOException ex) {
                    Logger.getLogger(BrowserToolBar.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
    }

    /**
     * Create a share action that works by opening the Browser with a specific URL and
     * a title parameter. If reverse is set, the title part comes first.
     */
    private Action createSocialTitleAction(Icon shareIcon,
            final String shareURL, final String titleURL, final boolean reverse) {
        return new AbstractAction(null, shareIcon) {
            public void actionPerformed(ActionEvent e) {
                try {
                    // URLEncoder has already turned literal '+' into %2B, so each remaining '+' is
                    // a space; "My Trip" becomes "My%20Trip".
                    String encodedTitle = URLEncoder.encode(title, "utf-8").replace("+", "%20");
                    // With reverse set, titleURL comes first. The mail action passes
                    // "mailto:?to=&subject=" as titleURL, giving
                    // mailto:?to=&subject=<encoded title>&body=<encoded mail body and album URL>.
                    if (reverse)
                        BrowserLauncher.openURL(titleURL + encodedTitle + shareURL + IO.urlEncode(albumURL));
                    else
                        BrowserLauncher.openURL(shareURL + IO.urlEncode(albumURL) + titleURL + encodedTitle);
                } catch (IOException ex) {
                    Logger.getLogger(BrowserToolBar.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
    }

    /**
     * Panel to show the address of the current album.
     */
    public class JAddressPanel extends ControlPanel {

        /**
         * Shows the album URL as a clickable link; refresh sets both its target and its text.
         */
        private JLinkLabel link = new JLinkLabel();

        Action copyToClipboardAction = new AbstractAction(Msg.get("ui.copyToClipboard")) {
            public void actionPerformed(ActionEvent e) {
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                // The clipboard gets the encoded form of the shown text, not the raw text.
                clipboard.setContents(new StringSelection(IO.urlEncode(link.getText())), null);
            }

        };
        
        public JAddressPanel() {
            // The border title is fetched once, here, as the heading of this box.
            super(Msg.get("share.url"));

            TitledBorder border = getTitledBorder();
            border.setTitleFont(border.getTitleFont().deriveFont(16.0f));
            setLayout(new FlowLayout());
            setOpaque(false);
            link.setFont(link.getFont().deriveFont(16.0f));
            add(link);
            add(new JButton(copyToClipboardAction));
            
            addHierarchyListener(new HierarchyListener() {
                public void hierarchyChanged(HierarchyEvent e) {
                    // Refreshes only when the panel becomes visible, so an album update made while
                    // it is showing appears after it is hidden and shown again.
                    if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
                        refresh();
                    }
                }
            });
        }

        /**
         * Refresh the view with information about the current album.
         */
        public void refresh() {
            // Reads the outer panel's albumURL field.
            link.setURL(albumURL);
            link.setText(albumURL);
        }

    }
    
}
