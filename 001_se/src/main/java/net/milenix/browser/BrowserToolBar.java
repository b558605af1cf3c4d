/*
 * Builds a Swing toolbar for an embedded web browser. Back, forward, refresh and stop buttons sit
 * on the left, an editable address field in the middle, and actions on the right open the page
 * externally, open the output folder, upload, share, and switch between the local and published
 * views. Listeners on the browser's JavaFX properties enable the navigation buttons and refill the
 * address field, and each one queues its change on the Swing event thread. updateIconStates sets
 * the view toggles, the share menu and the folder action from whether a URL is online. The
 * navigation buttons must exist before createAddressBar runs, because its listeners and its
 * initial disabling use them.
 */
package net.milenix.browser;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import se.dradedex.component.JCleanToolBar;
import se.dradedex.component.JMenuButton;
import se.dradedex.component.JRoundedToggleButtonGroup;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.JToolBarButton;
import se.dradedex.component.MiddleLayout;
import se.dradedex.component.ShareIcons;
import se.dradedex.component.ToggleAction;
import se.dradedex.component.ToggleAliasAction;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.AliasAction;
import se.dradedex.util.Platform;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

public class BrowserToolBar extends JCleanToolBar {

    /**
     * Field initializers run in textual order, so this is set before the action fields below,
     * which read the explorer and frame from it while the toolbar is still being constructed.
     */
    private MileNixContext context = MileNixContext.getInstance();

    @Text("ui.share")
    JMenuButton shareButton = new JMenuButton();
    /**
     * The Milenix entry is a plain AliasAction, so it keeps its own name when disabled; the
     * SocialAction entries below show the offline message as their name instead.
     */
    Action milenixAction = new AliasAction(context.getExplorer().sharePanel.milenixSharingAction, ShareIcons.milenix);
    Action facebookAction = new SocialAction(context.getExplorer().sharePanel.facebookAction, ShareIcons.facebook);
    Action twitterAction = new SocialAction(context.getExplorer().sharePanel.twitterAction, ShareIcons.twitter);
    Action googleAction = new SocialAction(context.getExplorer().sharePanel.googleAction, ShareIcons.googleplus);
    Action tumblrAction = new SocialAction(context.getExplorer().sharePanel.tumblrAction, ShareIcons.tumblr);
    Action redditAction = new SocialAction(context.getExplorer().sharePanel.redditAction, ShareIcons.reddit);
    Action pinterestAction = new SocialAction(context.getExplorer().sharePanel.pinterestAction, ShareIcons.pinterest);
    Action mailAction = new SocialAction(context.getExplorer().sharePanel.emailAction, ShareIcons.email);

    @Icon("16x16/upload.svg")
    Action uploadAction = new AliasAction(context.getFrame().actions.publishAction);

    @Text("ui.openFolder")
    @ToolTipText("browser.folder")
    @Icon("16x16/open-folder.svg")
    Action folderAction = new OfflineAction() {

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                Tracer.getInstance().trace("open album folder clicked");
                // Opens the engine's interpreted output directory with the system launcher; an
                // IOException is only logged, so the click has no other visible effect.
                BrowserLauncher.openLocal(context.getFrame().engine.getInterpretedOutputDirectory());
            } catch (IOException ex) {
                Logger.getLogger(BrowserToolBar.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    };

    @Text("browser.openexternal")
    @ToolTipText("browser.openexternal")
    @Icon("16x16/open-in-browser.svg")
    Action openExternalAction = new AbstractAction() {

        public void actionPerformed(ActionEvent e) {
            try {
                browser.getLocation();
                // The location goes to the launcher exactly as the browser reports it, e.g.
                // "file:/a%20b/index.html" stays "file:/a%20b/index.html".
                BrowserLauncher.openURL(browser.getLocation());
            } catch (Exception ex) {
                // Any exception from reading the location or launching is logged at SEVERE and
                // then dropped.
                Logger.getLogger(BrowserToolBar.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    };

    @Text("ui.localView")
    public ToggleAction localViewAction = new ToggleAliasAction(context.getFrame().actions.viewAlbumAction);

    @Text("ui.publishedView")
    public ToggleAction publishedViewAction = new ToggleAliasAction(context.getFrame().actions.viewRemoteAlbumAction);

    private JToolBarButton backwardButton;

    private JToolBarButton forwardButton;

    private JToolBarButton refreshButton;

    private JToolBarButton stopButton;

    private final WebBrowser browser;

    /**
     * Translations are registered first, then the left buttons are created, which the address
     * bar's listeners need, then the address bar, and finally the right-hand group. On Linux the
     * field is added directly; on other platforms it is wrapped by MiddleLayout.
     */
    public BrowserToolBar(WebBrowser browser) {
        this.browser = browser;
        Msg.maintainTranslated(this);
        createActionsToolBar();
        if (Platform.isLinux()) {
            add(createAddressBar());
        } else {
            add(MiddleLayout.wrap(createAddressBar()));
        }
        createRightToolBar();
    }

    /**
     * Initializes the navigation actions
     */
    private void createActionsToolBar() {
        backwardButton = createBackwardButton();
        forwardButton = createForwardButton();
        refreshButton = createRefreshButton();
        stopButton = createStopButton();
        forwardButton.setToolTipText("Forward");
        refreshButton.setToolTipText("Refresh");
        stopButton.setToolTipText("Stop");
        addFirst(backwardButton);
        addMiddle(forwardButton);
        addMiddle(refreshButton);
        addLast(stopButton);
    }

    /**
     * Utilities at the right end of the toolbar
     */
    private void createRightToolBar() {
        add(new JToolBarButton(openExternalAction, false));
        add(new JToolBarButton(folderAction, false));
        add(new JToolBarButton(uploadAction, true));
        // The share menu lists its entries in this argument order.
        shareButton.addActions(milenixAction, facebookAction, twitterAction, googleAction, tumblrAction, redditAction, pinterestAction, mailAction);
        add(shareButton);
        addSeparator();
        // The local view starts selected; updateIconStates later sets both toggles from the
        // current URL.
        localViewAction.setSelected(true);
        add(new JRoundedToggleButtonGroup(localViewAction, publishedViewAction));
    }

    /**
     * Initializes the URL input/display box
     */
    @SuppressWarnings("LeakingThisInConstructor")
    private JTextField createAddressBar() {
        // Starts as "about:blank". Pressing Enter passes the typed text to browser.load exactly as
        // typed.
        final JTextField result = new JSmartTextField("about:blank");
        result.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                browser.load(result.getText());
            }
        });

        /**
         * Back and forward buttons
         *
         */
        browser.canGoBackProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            // The listener can run outside the Swing event thread, so the button change is queued
            // with invokeLater; newValue is the browser's current can-go-back flag.
            SwingUtilities.invokeLater(() -> backwardButton.setEnabled(newValue));
        });
        browser.canGoForwardProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            SwingUtilities.invokeLater(() -> forwardButton.setEnabled(newValue));
        });
        // Both buttons start disabled until the browser reports history it can move through.
        backwardButton.setEnabled(false);
        forwardButton.setEnabled(false);

        /**
         * Stop and refresh buttons
         */
        browser.stateProperty().addListener((ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) -> {
            // RUNNING disables refresh and enables stop. Each finished state (SUCCEEDED, FAILED or
            // CANCELLED) reverses that and syncs the address field. Any other state changes
            // nothing.
            switch (newValue) {
                case RUNNING:
                    SwingUtilities.invokeLater(() -> {
                        refreshButton.setEnabled(false);
                        stopButton.setEnabled(true);
                    });
                    break;
                case SUCCEEDED:
                case FAILED:
                case CANCELLED:
                    SwingUtilities.invokeLater(() -> {
                        // The field is overwritten with the location the browser reports, even
                        // after a failed or cancelled load, so any text the user typed is
                        // replaced.
                        result.setText(browser.getLocation());
                        refreshButton.setEnabled(true);
                        stopButton.setEnabled(false);
                    });
                    break;
                default:
                    break;
            }
        });

        return result;
    }

    private JToolBarButton createBackwardButton() {
        JToolBarButton button = new JToolBarButton(new AbstractAction() {

            {
                putValue(Action.SMALL_ICON, Icons.small("previous"));
            }

            public void actionPerformed(ActionEvent e) {
                browser.goBack();
            }
        });
        button.setToolTipText("Back");
        return button;
    }

    private JToolBarButton createForwardButton() {
        JToolBarButton button = new JToolBarButton(new AbstractAction() {

            {
                putValue(Action.SMALL_ICON, Icons.small("next"));
            }

            public void actionPerformed(ActionEvent e) {
                browser.goForward();
            }
        });
        button.setToolTipText("Forward");
        return button;
    }

    private JToolBarButton createRefreshButton() {
        JToolBarButton button = new JToolBarButton(new AbstractAction() {

            {
                putValue(Action.SMALL_ICON, Icons.small("refresh"));
            }

            public void actionPerformed(ActionEvent e) {
                // Holding Alt forces a reload that skips the cache. With ALT_MASK = 8 and
                // modifiers 8, 8 & 8 is not zero, so reloadIgnoringCache runs. A null event counts
                // as a plain reload.
                boolean altDown = e != null && ((e.getModifiers() & ActionEvent.ALT_MASK) != 0);
                if (altDown) {
                    browser.reloadIgnoringCache();
                } else {
                    browser.reload();
                }
            }
        });
        button.setToolTipText("Refresh");
        return button;
    }

    private JToolBarButton createStopButton() {
        JToolBarButton button = new JToolBarButton(new AbstractAction() {

            {
                putValue(Action.SMALL_ICON, Icons.small("cancel"));
            }

            public void actionPerformed(ActionEvent e) {
                browser.stop();
            }
        });
        button.setToolTipText("Stop");
        return button;
    }

    void updateIconStates(String URL, WebBrowser browser) {
        // Matches both "http:" and "https:". For example, "file:/album/index.html" is offline: the
        // local view is selected, share is disabled with the offline tooltip, and the folder
        // action is enabled.
        boolean online = URL.startsWith("http");
        publishedViewAction.setSelected(online);
        localViewAction.setSelected(!online);
        shareButton.setEnabled(online);
        // An empty tooltip is set while online, replacing the offline hint.
        shareButton.setToolTipText(online ? "" : Msg.get("ui.notAvailableOffline"));
        folderAction.setEnabled(!online);
        if (online) {
            MileNixExplorer explorer = context.getExplorer();
            String albumURL = (String) explorer.getRootFolder().getProperties().get("albumURL");
            // This overrides the enabling done above: sharing online also needs the root folder's
            // albumURL property.
            shareButton.setEnabled(albumURL != null);
            if (albumURL != null) {
                String title = (String) explorer.getRootFolder().getProperties().get("title");
                if (title == null) {
                    // Without a "title" property, the root folder's name serves as the shared
                    // title.
                    title = explorer.getRootFolder().getName();
                }
                // Hands the album URL, title and thumbnail path to the share panel, which the
                // share actions delegate to.
                explorer.sharePanel.updateAlbumInformation(albumURL, title,
                        explorer.getRootFolder().getThumbnailPath());
            }
        }
    }

    /**
     * While disabled, reports the "not available online" message as its short description, the key
     * Swing uses for tooltips.
     */
    abstract class OfflineAction extends AbstractAction {

        public OfflineAction() {
            super();
        }

        public OfflineAction(javax.swing.Icon icon) {
            super(null, icon);
        }

        @Override
        public void setEnabled(boolean newValue) {
            boolean oldValue = isEnabled();
            super.setEnabled(newValue);
            if (newValue != oldValue) {
                // Fires only when the enabled state really changes, so buttons bound to this
                // action re-read getValue and swap between the normal tooltip and the substituted
                // one.
                firePropertyChange("ShortDescription", "", getValue("ShortDescription"));
            }
        }

        @Override
        public Object getValue(String key) {
            if (key.equals("ShortDescription")) {
                if (!isEnabled()) {
                    return Msg.get("ui.notAvailableOnline");
                }
            }
            return super.getValue(key);
        }

    }

    /**
     * Applies the same substitution to the "Name" key: a disabled share entry shows the offline
     * message as its menu text instead of the network name.
     */
    private class SocialAction extends AliasAction {

        public SocialAction(Action target, javax.swing.Icon icon) {
            super(target, icon);
        }

        @Override
        public void setEnabled(boolean newValue) {
            boolean oldValue = isEnabled();
            super.setEnabled(newValue);
            if (newValue != oldValue) {
                // Renaming through a property change makes a menu item built from this action
                // update its label right away.
                firePropertyChange("Name", "", getValue("Name"));
            }
        }

        @Override
        public Object getValue(String key) {
            if (key.equals("Name")) {
                if (!isEnabled()) {
                    return Msg.get("ui.notAvailableOffline");
                }
            }
            return super.getValue(key);
        }

    }

}
