/*
 * Builds the main settings side panel: skin and style combo boxes plus make, preview, publish and
 * settings buttons, all bound to the owning frame's actions. Choosing a skin runs
 * skinSelectedActionListener. It switches the engine's skin, refills the style combo from that
 * skin's styles directory and applies hints. When the skin has an onload script, ui.fxml or
 * ui.html, it loads the skin UI on a daemon thread, and loadingSkin plus the frame's configure
 * counter mark that window. Choosing a style copies the style's .jap hints into the skin UI and
 * the settings window. The publish button's popup lists account profiles and is rebuilt whenever
 * the account list changes.
 */
package se.dradedex.milenix;

import digfx.util.FXBinder;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.ObservableMap;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import net.milenix.browser.WebBrowser;
import net.miginfocom.swing.MigLayout;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JNotification;
import se.dradedex.component.JPopupButton;
import se.dradedex.component.JSiteButton;
import se.dradedex.component.JSmartComboBox;
import se.dradedex.component.JSmartSeparator;
import se.dradedex.component.MarginIcon;
import se.dradedex.milenix.event.AccountManagerListener;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.Item;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.NameValue;
import se.dradedex.util.Platform;
import se.dradedex.util.PropertyBinder;
import se.dradedex.util.VersionNumber;
import se.dradedex.util.WebBinder;

public class JMainSettingsPanel extends JPanel implements JComponentHolder {

    /**
     * Accepts only directories, so that scanSkins turns each subdirectory of the skins directory
     * into one skin entry.
     */
    static class DirectoryFilter implements FileFilter {

        @Override
        public boolean accept(File file) {
            return file.isDirectory();
        }
    }

    JLabel skinLabel = new JLabel();
    JLabel styleLabel = new JLabel();

    /**
     * The moreSkins entry at the end of the model is never actually selected. Choosing it opens
     * the skins web page in a browser, posted to run later on the event thread, and leaves the
     * previous selection in place. A failure to open the browser is only logged at SEVERE level.
     */
    JComboBox skin = new JSmartComboBox(new SkinComboBoxModel()) {
        @Override
        public void setSelectedItem(Object anObject) {
            if (anObject == SkinComboBoxModel.moreSkins) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BrowserLauncher.openURL(MileNixSite.getInstance().getSkinsUrl() + "/?utm_source=client&utm_medium=downloadSkinsLink&utm_campaign=skinChooser");
                        } catch (IOException ex) {
                            Logger.getLogger(JMainSettingsPanel.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                });
            } else {
                super.setSelectedItem(anObject);
            }
        }
    };

    JComboBox style = new JSmartComboBox();
    JLinkLabel moreSkinsLink = new JLinkLabel();
    JSmartSeparator settingsSeparator = MileNixBorders.createSeparator();
    private JRadioButton makeChanges = new JRadioButton();
    private JRadioButton makeAll = new JRadioButton();
    /**
     * Groups the two make modes and selects makeAll by default. The action commands "true" and
     * "false" let the group's selected model say whether only changes should be made, without
     * looking at which button it is.
     */
    public ButtonGroup appendImages = new ButtonGroup() {
        {
            add(makeChanges);
            add(makeAll);
            makeAll.setSelected(true);
            makeChanges.setActionCommand("true");
            makeAll.setActionCommand("false");
        }
    };
    private JCollapsiblePanel collapsiblePanel = new JCollapsiblePanel(new MigLayout());
    private JPopupButton makeAlbumButton;
    private JPopupButton publishButton;
    private JSiteButton previewButton;
    private JSiteButton previewRemoteButton;
    private JButton settingsButton;
    /**
     * The owning frame. Almost every listener reaches the engine, the actions and the windows
     * through it, so the constructor assigns it before init runs.
     */
    private MileNixFrame parent;

    /**
     * Rebuilt each time the frame's rootFolder property changes, so it always watches the current
     * root folder's properties.
     */
    private PropertyChangeListener rootPropertyListener;

    /**
     * Rescans the skins directory whenever the pointer enters the combo's first child component,
     * so skins installed meanwhile appear before the list is opened.
     */
    private MouseListener skinsScanner = new MouseAdapter() {
        @Override
        public void mouseEntered(MouseEvent e) {
            scanSkins();
        }

    };

    /**
     * Shared by the skin and style combos: opening either popup installs the skin glass pane and
     * shows the frame's preview, and closing it hides the preview again.
     */
    private PopupMenuListener skinPreviewer = new PopupMenuListener() {
        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            parent.setSkinGlassPane();

            parent.setPreviewImage();
            parent.skinPreview.setVisible(true);
        }

        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            parent.skinPreview.setVisible(false);
        }

        @Override
        public void popupMenuCanceled(PopupMenuEvent e) {
            // ignore
        }
    };

    /**
     * Holds the most recently started onload thread from a skin selection.
     */
    Thread scheduledOnLoadThread;

    /**
     * Runs each time the skin combo fires an action. It switches the engine to the chosen skin,
     * rebuilds the style list, decides whether to reload hints, warns when the skin needs a newer
     * program version, and loads any skin-specific UI. loadingSkin and the configure counter stay
     * raised until that loading is done.
     */
    ActionListener skinSelectedActionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            String oldSkin = parent.engine.getSkin();
            SkinProperties oldSkinProperties = parent.engine.getSkinProperties();
            // A skin without a skinFamily property counts as its own family, so its family name is
            // simply its skin name.
            String oldFamily = oldSkinProperties.getProperty("skinFamily", oldSkin);

            parent.abortCurrentSkinLoading();

            // Every workStarted here is matched by exactly one workDone: either in the branch with
            // no UI files, or in the loader thread's finally block.
            loadingSkin = true;
            parent.configureCounter.workStarted();

            // Every entry except moreSkins is a NameValue<File> whose name is the skin name and
            // whose value is the skin directory. The overridden setSelectedItem keeps moreSkins
            // from ever arriving here.
            NameValue<File> selectedSkin = (NameValue<File>) skin.getSelectedItem();
            parent.engine.setSkin(selectedSkin.name);
            Tracer.getInstance().trace("skin selected", selectedSkin.name);

            parent.fireSkinChanged(new MileNixEvent(this));

            checkForSkinUpdate();
            // Clears the previous skin's UI first. The FXML step further down only installs its UI
            // while getSkinUI is still null.
            parent.setSkinUI((ControlPanel) null);

            Object selectedStyle = style.getSelectedItem();
            // The style listener is detached during the refill so that removeAllItems and
            // fillCombo do not apply style hints for intermediate selections.
            style.removeActionListener(styleSelectedActionListener);
            style.removeAllItems();

            File skinDir = selectedSkin.value;
            SkinProperties sp = parent.engine.getSkinProperties();
            parent.settingsWindow.thumbnailLayoutPanel.setEnabled(sp.isEnableThumbnailLayout());
            parent.settingsWindow.thumbnailLayoutPanel.setToolTipText(sp.isEnableThumbnailLayout() ? "" : Msg.get("ui.notUsedBySkin"));
            parent.skinVersion = sp.getVersion();

            MileNixUtilities.fillCombo(style, new File(skinDir, "styles"), new StyleFileFilter());
            // Tries to keep the previously chosen style. If the new skin has no style equal to it,
            // the first style is taken instead. With no styles at all, the selection stays at
            // index -1.
            style.setSelectedItem(selectedStyle);
            if (style.getSelectedIndex() == -1 && style.getItemCount() > 0) {
                style.setSelectedIndex(0);
            }
            style.addActionListener(styleSelectedActionListener);

            File slideTemplateFile = new File(skinDir, "slide.htt");
            // The slides option is enabled only when the skin ships a slide.htt template that is
            // not empty.
            parent.settingsWindow.slides.setEnabled(slideTemplateFile.exists() && slideTemplateFile.length() > 0);

            // Hints are reloaded when the same skin is chosen again or when the skin family
            // changes. Example: moving from skin A to skin B where both declare skinFamily X skips
            // the hints and reapplies the current skin variables, so the user's settings carry
            // over. A new skin with no skinFamily gives null, which never equals oldFamily, so its
            // hints are loaded.
            if (selectedSkin.name.equals(oldSkin) || !oldFamily.equals(sp.getProperty("skinFamily"))) {
                parent.loadHints();
            } else {
                System.out.println("Ignoring skin hints. Same family: " + oldFamily);
                parent.engine.setSkinVariables(parent.engine.getSkinVariables());
            }

            // Warn if update is recommended
            String req = sp.getProperty("requiredMilenixVersion");
            VersionNumber current = new VersionNumber(AlbumBean.getInternalVersion());
            // Prompts only when the skin declares requiredMilenixVersion and the internal version
            // compares lower.
            if (req != null && current.compareTo(new VersionNumber(req)) < 0) {

                int answer = JOptionPane.showConfirmDialog(parent, Msg.get("ui.upgradeRecommended", selectedSkin, req), Msg.get("ui.upgradeRecommendedTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (answer == JOptionPane.YES_OPTION) {
                    try {
                        String ru = MileNixSite.getTrueInstance().getUpgradeUrl()
                                 + "?utm_source=client&utm_medium=yesButton&utm_campaign=skinNeedsUpdatedMileNix";
                        String uic = "";
                        LicenseManager mgr = MileNixContext.getInstance().getLicenseManager();
                        // The license's UIC is added to the upgrade address only when the license
                        // is valid and the UIC is present.
                        if (mgr.isLicenseValid() && ((LicenseManagerImpl) mgr).getUIC() != null) {
                            uic = "&uic=" + ((LicenseManagerImpl) mgr).getUIC();
                        }

                        BrowserLauncher.openURL(ru + uic);
                        // The application exits right after the upgrade page is opened. Any
                        // failure in this block is swallowed, and the skin then stays loaded.
                        parent.doExit();
                    } catch (Exception ex) {
                        // Ignore
                    }
                }
            }

            // Lets the settings window measure its size again to fit the new skin's UI.
            parent.settingsWindow.setPreferredSize(null);
            final File onLoadScript = AlbumBean.resolveScriptFile(selectedSkin.value, "onload");
            final File fxmlFile = new File(selectedSkin.value, "ui.fxml");
            final File webUIFile = new File(selectedSkin.value, "ui.html");
            // A skin with none of the three files finishes right away in the else branch, so no
            // thread is started for it.
            if (onLoadScript.exists() || fxmlFile.exists() || webUIFile.exists()) {
                final String statusMessage = Msg.get("ui.loadingSkinInfo", selectedSkin) + "...";
                parent.statusBar.pushText(statusMessage);
                parent.progressSpinner.workStarted();
                // All three make actions stay disabled while the skin UI loads.
                parent.actions.makeAction.setEnabled(false);
                parent.actions.makeAllAction.setEnabled(false);
                parent.actions.makeChangesAction.setEnabled(false);

                scheduledOnLoadThread = new Thread("Skin onload thread") {
                    boolean loadingProject = parent.loadingProject;
                    
                    {
                        // A daemon thread, so a skin load still in progress does not keep the JVM
                        // alive.
                        setDaemon(true);
                    }

                    @Override
                    public void run() {
                        
                        // The whole load holds MileNix.initializedOkMonitor, so it cannot overlap
                        // other code that locks the same monitor.
                        synchronized (MileNix.initializedOkMonitor) {
                            try {
                                Parent ui = null;
                                ObservableMap map = null;

                                // An HTML UI is loaded into the settings browser, or reloaded if
                                // the browser already shows that file. This background thread then
                                // blocks until loading ends, and an interrupt only ends the wait
                                // early.
                                if (webUIFile.exists()) {
                                    JWebBrowser browserView = parent.settingsWindow.getSkinSettingsBrowser();
                                    WebBrowser browser = browserView.getBrowser();

                                    String oldLocation = browser.getLocation();
                                    String newLocation = webUIFile.toURI().toURL().toExternalForm();
                                    if (!newLocation.equals(oldLocation)) {
                                        browser.load(newLocation);
                                    } else {
                                        browser.reload();
                                    }
                                    try {
                                        browser.waitUntilLoaded();
                                    } catch (InterruptedException ex) {
                                        // Ignore
                                    }

                                    // Once the browser view is set as the skin UI, the getSkinUI
                                    // check below is non-null. When both ui.html and ui.fxml
                                    // exist, the HTML UI is shown, yet the FXML is still loaded so
                                    // that its namespace reaches the onload script.
                                    parent.setSkinUI(browserView);
                                }
                                if (fxmlFile.exists()) {
                                    FXMLLoader loader = new FXMLLoader(fxmlFile.toURI().toURL());
                                    ui = (Parent) loader.load();
                                    map = loader.getNamespace();
                                }
                                if (onLoadScript.exists()) {
                                    // The interpreter is initialised before each onload script.
                                    // The script receives the FXML namespace map, or null when the
                                    // skin has no ui.fxml.
                                    parent.engine.initInterpreter();
                                    parent.executeScript(onLoadScript, map);
                                }
                                // The FXML UI is installed only if neither the HTML step nor the
                                // onload script has already set a skin UI.
                                if (fxmlFile.exists() && parent.getSkinUI() == null) {
                                    parent.setSkinUI(ui);
                                }
                            } catch (MalformedURLException ex) {
                                // A malformed URL is rethrown unchecked, while I/O errors are
                                // shown in an error dialog. The finally block runs in both cases.
                                throw new RuntimeException(ex);
                            } catch (IOException ex) {
                                Debug.showErrorDialog(parent, ex);
                            }
                            finally {
                                // Cleanup of Swing state is posted to the event thread.
                                // loadingSkin and the configure counter are reset directly on this
                                // loader thread.
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        parent.statusBar.popText(statusMessage);
                                        parent.progressSpinner.workDone();
                                        parent.directorySelected();
                                        parent.markSkinAsClean();
                                    }
                                });
                                loadingSkin = false;
                                parent.configureCounter.workDone();
                            }
                        }
                        // Listeners are told the skin has loaded only after the monitor is
                        // released.
                        parent.fireSkinLoaded();
                    }

                };
                scheduledOnLoadThread.start();
                
            } else {
                parent.fireSkinLoaded();
                loadingSkin = false;
                parent.configureCounter.workDone();
            }

        }

        // Checks for a newer skin version on a separate thread so that any repository lookup stays
        // off the event thread. If the repository's current version is greater than the installed
        // "version" property, a high-priority notification is shown. Skins without a version
        // property are skipped, and every exception is ignored.
        private void checkForSkinUpdate() {
            new Thread("Skin update checker") {
                @Override
                public void run() {
                    try {
                        final SkinProperties skinProps = parent.engine.getSkinProperties();
                        String iv = skinProps.getProperty("version");
                        if (iv != null) {
                            final VersionNumber installedVersion = new VersionNumber(iv);
                            SkinProperties.RepositoryProperties rp = skinProps.getRepositoryProperties();
                            if (rp.getCurrentVersion().compareTo(installedVersion) > 0) {
                                final String skinName = parent.engine.getSkin();
                                final JNotification n = new JNotification();
                                n.setType(JNotification.Type.SKIN);
                                // The message text includes the skin's download address. That link
                                // is the one handled specially by linkActivated below.
                                JHtmlBox box = new JHtmlBox(Msg.get("ui.newSkinUpdate", skinName, rp.getCurrentVersion(), rp.getFormattedLastUpdated(), rp.getSkinPage(), installedVersion, MileNixSite.getInstance().getSkinDownloadUrl(skinName))) {
                                    @Override
                                    protected void linkActivated(HyperlinkEvent e) {
                                        String address = e.getURL().toExternalForm();
                                        // Clicking the download link closes the notification
                                        // through its abort button and installs the skin from that
                                        // URL. Any other link falls back to the default link
                                        // handling.
                                        if (address.equals(MileNixSite.getInstance().getSkinDownloadUrl(skinName))) {
                                            SkinManager sm = new SkinManager();
                                            n.abortButton.doClick();
                                            sm.installSkin(skinName, e.getURL(), null);
                                        } else {
                                            super.linkActivated(e);
                                        }
                                    }
                                };
                                n.setContent(box);
                                n.setPriority(JNotification.Priority.HIGH);
                                n.setExpiration(15);
                                n.setRememberDismissed(true);
                                n.setCloseButtonToolTipText(Msg.get("ui.dontShowAgainForThisVersion"));
                                // Dismissal is remembered per notification, so a user who closed
                                // this notice does not see it again.
                                if (!n.isDismissedBefore()) {
                                    parent.showNotification(n);
                                }
                            }

                        }
                    } catch(Exception e) {
                        // Ignore
                    }
                }

            }.start();
        }
    };

    /**
     * Applies hints when the user picks a style. A null event, or one carrying the
     * "comboBoxChangedDuringProjectLoading" command, only sets the skin combo's action command
     * back to "comboBoxChanged" and returns without applying hints or firing events.
     */
    ActionListener styleSelectedActionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (e == null || "comboBoxChangedDuringProjectLoading".equals(e.getActionCommand())) {
                skin.setActionCommand("comboBoxChanged");
                return;
            }
            // The preview is refreshed and the style-changed event is fired even when no style is
            // selected. Hints are applied only for a real style item.
            parent.setPreviewImage();
            Item item = (Item) style.getSelectedItem();
            if (item != null) {
                styleChanged((String) item.item);
            }
            parent.fireStyleChanged(new MileNixEvent(parent));
        }

        // Reads styles/<name>.jap from the current skin directory, for example styles/Dark.jap for
        // style "Dark". Nothing happens if the file is missing or layout hints are turned off.
        // Skin variables are pushed into whichever kind of skin UI is showing: Swing holder,
        // JavaFX Parent or web browser engine. Ordinary variables always go to the settings
        // window, and a read failure is rethrown unchecked.
        private void styleChanged(String styleName) {
            NameValue<File> selectedSkin = (NameValue<File>) skin.getSelectedItem();
            File skinDir = selectedSkin.value;
            File styleDir = new File(skinDir, "styles");
            File hintsFile = new File(styleDir, styleName + ".jap");
            if (hintsFile.exists() && parent.preferencesWindow.useLayoutHints.isSelected()) {
                try {
                    Properties styleHints = IO.readPropertyFile(hintsFile);
                    Object ui = parent.getSkinUI();
                    if (ui != null) {
                        if (ui instanceof JComponentHolder) {
                            PropertyBinder.syncUI(MileNixUtilities.getSkinVariables(styleHints), (JComponentHolder) ui);
                        } else if (ui instanceof Parent) {
                            FXBinder.syncUI(MileNixUtilities.getSkinVariables(styleHints), (Parent) ui);
                        } else if (ui instanceof JWebBrowser) {
                            WebBinder.syncUI(MileNixUtilities.getSkinVariables(styleHints), ((JWebBrowser)ui).getBrowser().getEngine());
                        }
                    }
                    PropertyBinder.syncUI(MileNixUtilities.getOrdinaryVariables(styleHints), parent.settingsWindow);
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
    };
    /**
     * True from the start of a skin selection until its loading finishes. The onload thread writes
     * it back, and callers read it through isLoadingSkin.
     */
    private boolean loadingSkin = false;

    public boolean isLoadingSkin() {
        return loadingSkin;
    }

    /**
     * parent must be set before init, because init reads parent.cfg through scanSkins and the
     * frame's actions when it builds the buttons.
     */
    public JMainSettingsPanel(MileNixFrame frame) {
        parent = frame;
        init();

    }

    public void reloadSkin() {
        parent.reloadSkin();
    }

    /**
     * Fills the skin list, wires the combo listeners, buttons, drop target and renderers, then
     * lays out the panel. The buttons are created before setupPanel, which places them.
     */
    private void init() {
        scanSkins();

        if (!Platform.isMac()) {
            // Under the basic look and feel this property lets the arrow keys move through the
            // list without selecting each item. That matters because every selection starts a skin
            // load. The extra listener closes the popup once an action fires.
            skin.putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);
            skin.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    JComboBox combo = (JComboBox) evt.getSource();
                    combo.hidePopup();
                }
            });
        }
        skin.getComponent(0).addMouseListener(skinsScanner); // Make sure new skins are found
        skin.addPopupMenuListener(skinPreviewer); // Preview skins
        style.addPopupMenuListener(skinPreviewer); // Preview styles

        // The preview buttons take their text, icon and enabled state from the frame's shared
        // actions.
        previewButton = new JSiteButton(parent.actions.viewAlbumAction, false);
        previewRemoteButton = new JSiteButton(parent.actions.viewRemoteAlbumAction, false);
        settingsButton = new JButton(parent.actions.settingsAction);

        previewButton.setBackground(previewButton.getBackground().darker());
        previewRemoteButton.setBackground(previewRemoteButton.getBackground().darker());
        settingsButton.setIcon(new MarginIcon(2, Icons.get("btn-settings", 20)));

        // Runs on each rootFolder change. It attaches a fresh listener to the new root's
        // properties, which enables remote viewing and share mode only when albumURL is set.
        // Example: a loaded project with no albumURL disables the view-remote action, names it
        // "not published", and gives share mode a "not published" tooltip. After publishing, the
        // tooltip is cleared to null.
        PropertyChangeListener rootListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {

                final AlbumObject root = parent.albumExplorer.getRootFolder();
                rootPropertyListener = new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        String albumURL = ((String) root.getProperties().get("albumURL"));
                        boolean isPublished = (albumURL != null);
                        parent.actions.viewRemoteAlbumAction.setEnabled(isPublished);
                        parent.actions.viewRemoteAlbumAction.putValue(Action.NAME,
                          isPublished ? Msg.get("ui.publishedTo", albumURL) : Msg.get("ui.notPublished"));
                        parent.actions.viewRemoteAlbumAction.putValue(Action.SHORT_DESCRIPTION,
                          isPublished ? Msg.get("ui.publishedTo", albumURL) : Msg.get("ui.notPublished"));

                        parent.albumExplorer.shareModeAction.setEnabled(isPublished);
                        boolean projectLoaded = root != null && root.getName().length() > 0;
                        // No tooltip is shown when no project is loaded, which is an empty root
                        // name.
                        boolean showToolTip = isPublished || !projectLoaded;
                        parent.albumExplorer.shareModeAction.putValue(Action.SHORT_DESCRIPTION, showToolTip ?
                                null :
                                Msg.get("ui.notPublished"));
                        
                    }
                };
                // Called once with null so that the actions match the new root's current
                // properties before any change arrives.
                rootPropertyListener.propertyChange(null);
                root.getProperties().addPropertyChangeListener(rootPropertyListener);
            }
        };
        parent.addPropertyChangeListener("rootFolder", rootListener);

        // Lets a skin archive be dropped onto the skin combo. Only file lists are accepted, as a
        // copy. Only the first dropped file is examined, and it is installed only if its name ends
        // in .zip or .jaskin, ignoring case.
        DropTarget skinDropTarget = new DropTarget() {
            @Override
            public void dragEnter(final DropTargetDragEvent e) {
                if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    e.acceptDrag(DnDConstants.ACTION_COPY);
                } else {
                    e.rejectDrag();
                }
            }

            @Override
            public void dragOver(final DropTargetDragEvent e) {
                if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    e.acceptDrag(DnDConstants.ACTION_COPY);
                } else {
                    e.rejectDrag();
                }
            }

            @Override
            public void dragExit(final DropTargetEvent e) {
            }

            @Override
            public void drop(final DropTargetDropEvent e) {
                if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    e.acceptDrop(DnDConstants.ACTION_COPY);
                    try {
                        List files = (List) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                        // The drop is reported complete before the file name is checked, so a file
                        // of another type is accepted but then ignored.
                        e.dropComplete(true);
                        final File f = (File) files.get(0);       // Only the first file is handled
                        String name = f.getName().toLowerCase();
                        if (name.endsWith(".zip") || name.endsWith(".jaskin")) {
                            // Installation runs on a daemon thread so the event thread is not held
                            // up by unpacking the skin.
                            new Thread() {
                                {
                                    setDaemon(true);
                                }

                                @Override
                                public void run() {
                                    SkinManager sm = new SkinManager();
                                    sm.installSkin(f);
                                }
                            }.start();
                        }
                    } catch (Exception ex) {
                        // A failure while reading the dropped data marks the drop as failed and
                        // shows the error.
                        e.dropComplete(false);
                        Debug.showErrorDialog(JMainSettingsPanel.this, ex);
                    }
                } else {
                    e.rejectDrop();
                }
            }
        };
        skin.setDropTarget(skinDropTarget);

        // Wraps the default renderer. moreSkins is drawn in link colour. A row painted as selected
        // but without focus asks the frame to preview that skin with its default style. Skins
        // whose directory sits directly in the chained skins directory are drawn in bold.
        final ListCellRenderer defaultRenderer = skin.getRenderer();
        skin.setRenderer(new ListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object obj, int index, boolean isSelected, boolean cellHasFocus) {
                Component comp = defaultRenderer.getListCellRendererComponent(list, obj, index, isSelected, cellHasFocus);
                if (obj == SkinComboBoxModel.moreSkins) {
                    comp.setForeground(MileNixColor.linkText);
                    return comp;
                }
                NameValue<File> item = (NameValue<File>) obj;
                if (isSelected && !cellHasFocus) {
                    parent.setPreviewImage(item, getDefaultStyleForSkin(item.value));
                }

                if (obj != null) {

                    Config cfg = Config.getConfig();
                    File skinDir = item.value;
                    if (comp instanceof JLabel && skinDir.getParentFile().equals(cfg.chainedSkinsDir.getDirectory())) {
                        JLabel label = (JLabel) comp;
                        label.setFont(label.getFont().deriveFont(Font.BOLD));
                    }
                }
                return comp;
            }
        });
        // Previews the highlighted style together with the currently selected skin, then renders
        // the row with the original renderer.
        final ListCellRenderer styleRenderer = style.getRenderer();
        style.setRenderer(new ListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                if (isSelected && !cellHasFocus && value != null) {
                    parent.setPreviewImage((NameValue<File>) skin.getSelectedItem(), value.toString());
                }
                return styleRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        });

        setupPanel();

    }

    /**
     * Shrinks the font by one point, for example from 13 to 12.
     */
    private static void setSmallerFont(JComponent comp) {
        Font f = comp.getFont();
        comp.setFont(f.deriveFont(f.getSize2D() - 1));
    }

    /**
     * Rebuilds the publish popup from scratch. It holds the publish-window action, a separator,
     * and then one radio item per account in model order, all in a single button group. A menu
     * item's action command defaults to its text, which is the account name, so choosing an item
     * stores that name in the engine. Errors are shown in a dialog.
     */
    private void updatePublishPopupMenu() {
        final JPopupMenu menu = publishButton.getPopup();
        menu.removeAll();
        AccountManager manager = AccountManager.getInstance();
        ButtonGroup bg = new ButtonGroup();
        try {
            menu.add(parent.actions.showPublishWindowAction);
            menu.addSeparator();

            DefaultListModel accounts = manager.getAccounts();
            Enumeration<AccountProfile> e = accounts.elements();
            while (e.hasMoreElements()) {
                AccountProfile a = e.nextElement();
                JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(a.getName());

                menuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        MileNixContext.getInstance().getEngine().setAccountProfileName(e.getActionCommand());
                    }
                });

                bg.add(menuItem);
                menu.add(menuItem);
            }
            setSelectedAccountProfile();
        } catch (Exception ex) {
            Debug.showErrorDialog(JMainSettingsPanel.this, ex);
        }

    }

    /**
     * Checks the item whose text equals the engine's account profile name. If no item matches, the
     * first account item is checked instead. With no engine, or no accounts, nothing is checked.
     */
    private void setSelectedAccountProfile() {
        if (MileNixContext.getInstance().getEngine() == null) {
            return;
        }
        JPopupMenu menu = publishButton.getPopup();
        String selectedAccountProfile = MileNixContext.getInstance().getEngine().getAccountProfileName();
        for (Component comp : menu.getComponents()) {
            if (comp instanceof JRadioButtonMenuItem) {
                JRadioButtonMenuItem item = (JRadioButtonMenuItem) comp;
                if (item.getText().equals(selectedAccountProfile)) {
                    item.setSelected(true);
                    return;
                }
            }
        }
        
        // No match, select the first account
        for (Component comp : menu.getComponents()) {
            if (comp instanceof JRadioButtonMenuItem) {
                JRadioButtonMenuItem item = (JRadioButtonMenuItem) comp;
                item.setSelected(true);
                return;
            }
        }        
        
    }
    
    /**
     * On Mac the labels and controls get smaller fonts. The panel is then built as a MigLayout
     * grid with these rows: separator; skin with info button; style with skin settings button;
     * separator; settings; make with preview; publish with remote preview. The shared "sg btn"
     * size group gives the make and publish buttons the same size.
     */
    private void setupPanel() {
        if (Platform.isMac()) {
            setSmallerFont(skinLabel);
            setSmallerFont(styleLabel);
            setSmallerFont(skin);
            setSmallerFont(style);
            setSmallerFont(moreSkinsLink);
            setSmallerFont(makeAll);
            setSmallerFont(makeChanges);
        }

        makeAlbumButton = new JPopupButton(parent.actions.makeAction);
        // The make button's popup offers the make-all and make-changes actions next to its default
        // make action.
        makeAlbumButton.add(parent.actions.makeAllAction);
        makeAlbumButton.add(parent.actions.makeChangesAction);
        makeAlbumButton.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));

        publishButton = new JPopupButton(parent.actions.publishAction);
        publishButton.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));

        Icon makeAlbumIcon = new MarginIcon(2, Icons.get("btn-make", 20));
        Icon publishIcon = new MarginIcon(2, Icons.get("btn-upload", 20));
        // Must come after publishButton is created, because it fills that button's popup.
        updatePublishPopupMenu();
        AccountManager.getInstance().addAccountManagerListener(new AccountManagerListener() {
            @Override
            public void accountListUpdated() {
                updatePublishPopupMenu();
            }
        });
        
        
        // Each new engine gets a listener on accountProfileName, so the checked account item
        // follows profile changes made elsewhere.
        MileNixContext.getInstance().addPropertyChangeListener("engine", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                MileNixContext.getInstance().getEngine().addPropertyChangeListener("accountProfileName", new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        setSelectedAccountProfile();
                    }
                });
            }
        });
        
        makeAlbumButton.setIcon(makeAlbumIcon);
        publishButton.setIcon(publishIcon);

        // MigLayout insets are listed in the order top, left, bottom, right.
        JPanel content = new JPanel(new MigLayout("fillx, insets 4 6 6 4"));
        content.add(settingsSeparator, "growx, pushx, span, wrap");
        
        content.add(skin, "growx, pushx");
        JButton skinInfoButton = new JSiteButton(parent.actions.skinInfoAction, false);
        skinInfoButton.setIcon(new MarginIcon(2, Icons.small("info")));
        skinInfoButton.setBackground(skinInfoButton.getBackground().darker());
        content.add(skinInfoButton, "gapbefore 4px, wrap");
        
        content.add(style, "growx, pushx");
        JButton skinSettingsButton = new JSiteButton(parent.actions.skinSettingsAction, false);
        skinSettingsButton.setIcon(new MarginIcon(2, Icons.small("btn-settings")));
        skinSettingsButton.setBackground(skinSettingsButton.getBackground().darker());
        content.add(skinSettingsButton, "gapbefore 4px, wrap");
        
        content.add(new JSmartSeparator(), "growx, pushx, span, wrap");
        
        content.add(settingsButton, "growx, wrap");
        content.add(makeAlbumButton, "sg btn, growx, pushx");
        content.add(previewButton, "gapbefore 4px, wrap");
        content.add(publishButton, "sg btn, growx, pushx");
        content.add(previewRemoteButton, "gapbefore 4px, wrap");
        
        setLayout(new BorderLayout());

        add(content, BorderLayout.CENTER);
    }

    /**
     * Applies the localized texts. It uses makeAlbumButton, which setupPanel creates, so it only
     * works after construction.
     */
    void setTexts() {
        skin.setToolTipText(Msg.get("ui.skinToolTip"));
        style.setToolTipText(Msg.get("ui.styleToolTip"));
        skinLabel.setLabelFor(skin);
        skinLabel.setText(Msg.get("ui.skin"));
        styleLabel.setLabelFor(style);
        styleLabel.setText(Msg.get("ui.style"));
        moreSkinsLink.setText(Msg.get("ui.downloadSkins"));
        moreSkinsLink.setToolTipText(Msg.get("ui.downloadSkinsToolTip"));
        moreSkinsLink.setURL(MileNixSite.getInstance().getSkinsUrl());
        collapsiblePanel.setTitle(Msg.get("ui.more"));
        settingsSeparator.setText(Msg.get("ui.skinAndStyle"));
        makeChanges.setText(Msg.get("ui.changes"));
        makeChanges.setToolTipText(Msg.get("ui.makeAlbumToolTip"));
        makeAll.setText(Msg.get("ui.all"));
        makeAll.setToolTipText(Msg.get("ui.rebuildAllToolTip"));
        makeAlbumButton.setText(Msg.get("ui.makeAlbum"));
    }

    /**
     * Refills the skin list while skinSelectedActionListener is detached, then restores the
     * previous selection by equality. The listener is attached again before the check below. If
     * the combo ends up on a different item, for example because the previous skin was removed,
     * setting the selection again fires the listener so the engine loads that skin.
     */
    public void scanSkins() {
        skin.removeActionListener(skinSelectedActionListener);
        Object selected = skin.getSelectedItem();
        skin.removeAllItems();
        MileNixUtilities.fillCombo(skin, parent.cfg.chainedSkinsDir, new DirectoryFilter());
        skin.setSelectedItem(selected);
        skin.addActionListener(skinSelectedActionListener);
        Object newSelected = skin.getSelectedItem();
        if (newSelected != null && !newSelected.equals(selected)) {
            skin.setSelectedItem(skin.getSelectedItem()); // Force refresh
        }
    }

    /**
     * Picks the style named by the "style" key in the skin's hints.jap, but only if that file
     * exists under styles. Otherwise it takes the first file the style filter accepts, in the
     * order listFiles returns. It returns an empty string when there are no styles or hints.jap
     * cannot be read.
     */
    private String getDefaultStyleForSkin(File skinDir) {
        try {
            File stylesDir = new File(skinDir, "styles");

            // See if hints say anything
            Properties skinProps = IO.readPropertyFile(new File(skinDir, "hints.jap"));
            String style = skinProps.getProperty("style");
            if (style != null && new File(stylesDir, style).exists()) {
                return style;
            }
            // Fall back to just taking the first style
            File[] styles = stylesDir.listFiles(new StyleFileFilter());
            if (styles == null || styles.length <= 0) {
                return "";
            }
            return styles[0].getName();
        } catch (IOException ex) {
        }
        return "";
    }

    /**
     * Selects the first entry equal to skinName. An unknown name leaves the current selection
     * unchanged.
     */
    public void setSelectedSkin(String skinName) {
        for (int k = 0; k < skin.getItemCount(); k++) {
            Object item = skin.getItemAt(k);
            if (item.equals(skinName)) {
                skin.setSelectedIndex(k);
                return;
            }
        }
    }

    /**
     * A skin entry is reported through its toString. Any other selected value is cast to String,
     * and the result is null when nothing is selected.
     */
    String getSelectedSkin() {
        Object item = skin.getSelectedItem();
        if (item instanceof NameValue) {
            return (((NameValue)item).toString());
        }
        return ((String) item);
    }

    /**
     * Returns the selected style item's value as a String, or null when no style is selected.
     */
    String getSelectedStyle() {
        Item item = (Item) style.getSelectedItem();
        if (item == null) {
            return null;
        }
        return ((String) item.value);
    }

    /**
     * True when the "changes" mode is chosen instead of rebuilding everything.
     */
    boolean isMakeChanges() {
        return makeChanges.isSelected();
    }

}
