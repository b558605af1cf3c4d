/*
 * Builds and runs the app's main window: it assembles the menus, toolbars, explorer, settings
 * panels and status bar, and mediates between those Swing views and an AlbumBean engine that holds
 * the current project's settings. Data moves in two directions: ui2Engine writes bound fields, the
 * skin UI, user variables, video parameters and preferences into the engine, and engine2UI reads
 * the engine back into the views. Project load, save, import and album generation call these in a
 * fixed order around a fresh engine. A snapshot of ProjectSettings taken at load and save lets
 * askProjectSave detect unsaved edits before a project is replaced or the app exits. Album
 * generation runs on one background thread whose start and end are announced to registered
 * listeners, and most updates coming from other threads are posted to the event dispatch thread.
 * The inner action, toolbar and menu classes read the frame's fields as those are initialised, so
 * field declaration order matters.
 */
package se.dradedex.milenix;

import digfx.util.FXBinder;

import edu.stanford.ejalbert.BrowserLauncher;

import info.cqs.remotefs.RemoteFile;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Parent;

import javax.script.ScriptException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.milenix.undo.UndoHandler;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.FileChooser;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JNotification;
import se.dradedex.component.JNotificationsButton;
import se.dradedex.component.JPlainButton;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JStackLabel;
import se.dradedex.component.JToolBarButton;
import se.dradedex.component.WaitCursor;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.io.ChainedDirectory;
import se.dradedex.io.DualPrintStream;
import se.dradedex.io.NotifyingPrintStream;
import se.dradedex.milenix.event.IsPersistent;
import se.dradedex.milenix.event.MileNixAdapter;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.milenix.event.MileNixListener;
import se.dradedex.milenix.structure.MirrorTransformer;
import se.dradedex.tags.ElementException;
import se.dradedex.util.AliasAction;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.MenuAction;
import se.dradedex.util.MultilingualAction;
import se.dradedex.util.NameValue;
import se.dradedex.util.Platform;
import se.dradedex.util.PropertyBinder;
import se.dradedex.util.ReportingThread;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.StringCodec;
import se.dradedex.util.VersionNumber;
import se.dradedex.util.WebBinder;
import se.dradedex.util.WorkCounter;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * Main window of the app; other components reach the skin UI, the engine and the ui2Engine
 * transfer through this frame. The listener list, project snapshots and loading flags below are
 * shared by the project, skin and generation code paths.
 */
@SuppressWarnings("ValueOfIncrementOrDecrementUsed")
public class MileNixFrame extends EasyJFrame implements MileNixWindow {
    /** The context that contains instances related to the main window. */
    public final MileNixContext context = MileNixContext.getInstance(this);

    /**
     * Extension of project files; saveProject appends it when a chosen name lacks it, the import
     * of published settings uses it to find the project entry in the downloaded zip, and the
     * chooser filter lists only these files.
     */
    public static final String PROJECT_EXTENSION = ".jap";
    /**
     * Standard project file name inside an image directory; initProject, scanImageDirectory and
     * sample copying look for exactly this name, and setTitle leaves it out of the title so only
     * the folders show.
     */
    public static final String PROJECT_FILE_NAME = "milenix-settings" + PROJECT_EXTENSION;
    public static final String LAST_SETTINGS_FILE_NAME = "last-settings" + PROJECT_EXTENSION;

    /**
     * Defaults project, treated specially throughout: it replaces a missing project file on
     * startup and in newProject, loads without a save prompt, also feeds Config and the
     * preferences window when loaded, is never added to recent files or made the current file, and
     * has its directory settings stripped when written.
     */
    static final File defaultProjectFile = Config.getConfigFile("defaults" + PROJECT_EXTENSION,
        ".milenix-defaults" + PROJECT_EXTENSION);

    /**
     * Property names fired through firePropertyChange: skin loaded (false to true, so the event
     * always fires), root folder replaced (old and new root), project loading and loaded (null to
     * null, so listeners must not read values), and settings changed after applySettings finds a
     * real difference.
     */
    public static final String SKIN_LOADED_PROPERTY = "skinLoaded";
    public static final String ROOT_FOLDER_PROPERTY = "rootFolder";
    public static final String PROJECT_LOADING_PROPERTY = "projectLoading";
    public static final String PROJECT_LOADED_PROPERTY  = "projectLoaded";
    public static final String SETTINGS_PROPERTY = "settings";

    /**
     * Never mutated in place: add and remove swap in an edited copy, so the fire methods can keep
     * iterating the list they started with even when a listener adds or removes listeners during
     * its callback, without a ConcurrentModificationException.
     */
    private ArrayList milenixListeners = new ArrayList();
    /**
     * Set only by initView, to true when the new root folder exists and lists children; exposed
     * read-only so JavaFX code can bind to whether a project with content is open.
     */
    private BooleanProperty projectLoadedProperty = new SimpleBooleanProperty(false);
    
    public ReadOnlyBooleanProperty projectLoadedProperty() {
        return projectLoadedProperty;
    }

    /**
     * Returns the object holding the skin's settings UI, unwrapped so callers get a Swing holder,
     * a JavaFX Parent or a JWebBrowser; ui2Engine and engine2UI switch on that type, and null
     * means no skin variables are read or written.
     */
    @Override
    public Object getSkinUI() {
        // if no skin view has loaded yet, the settingsWindow might not be
        // initialized. return null for now
        if (settingsWindow == null)
            return null;

        // For JavaFX panels, the root of the scene is the skin UI
        if (settingsWindow.skinUI instanceof JFXPanel) {
            // A JFXPanel whose scene is not set yet yields null, which makes ui2Engine and
            // engine2UI skip the skin variables instead of failing.
            JFXPanel jfxPanel = (JFXPanel)settingsWindow.skinUI;
            return jfxPanel.getScene() != null ? jfxPanel.getScene().getRoot() : null;
        } else {
            return settingsWindow.skinUI;
        }
    }

    /**
     * Maps fields of the frame, the settings window, its general panel and the main settings panel
     * to engine properties; the constructor registers those UIs and engine2UI and ui2Engine read
     * and write through it.
     */
    public final BeanBinder binder = new BeanBinder();
    public JPreferencesWindow preferencesWindow = new JPreferencesWindow(this);
    public final UndoHandler undoHandler = UndoHandler.getInstance();
    JConsoleFrame console = new JConsoleFrame(this);
    /**
     * Non-null while a generation thread is running; doMakeAlbum starts a thread only when it is
     * null, and the engine listener aborts image processing once it has been cleared.
     */
    private ReportingThread processThread = null;
    /**
     * Set by checkForUpdates; newProject leaves the intro status text out while this thread is
     * alive so the update-check text on the status bar is not replaced.
     */
    private Thread updateCheckerThread = null;
    Config cfg = Config.getConfig();
    /**
     * The clean snapshot is taken at load, save and new project and compared in askProjectSave to
     * spot unsaved edits; the previous snapshot is the one from the last applySettings, used to
     * fire SETTINGS_PROPERTY only on a real change.
     */
    private ProjectSettings cleanProjectSettings = null, previousProjectSettings = null;
    MileNixFrameIcons icons = MileNixFrameIcons.getInstance();
    public MileNixFrameActions actions = new MileNixFrameActions();
    public JMainSettingsPanel mainSettingsPanel = new JMainSettingsPanel(this);
    NotificationManager notificationManager = new NotificationManager();
    public JProgressSpinner progressSpinner = new JProgressSpinner();
    public MileNixExplorer albumExplorer = new MileNixExplorer(this);
    public MileNixFrameButtons toolBars = new MileNixFrameButtons();
    MileNixFrameMenus frameMenus = new MileNixFrameMenus();
    JShareWindow shareWindow = new JShareWindow(this);
    JSkinInfo skinInfoFrame;
    public JSettingsWindow settingsWindow = new JSettingsWindow(this);
    JPublishWizard publishWizard;
    JSkinPreview skinPreview = new JSkinPreview();
    /**
     * Created in init, not here, because init must build it before setTexts, which sets its title;
     * the generation thread shows, finishes and hides it.
     */
    public JProgressDialog progressDialog;
    public JStackLabel statusBar = new JStackLabel();
    public JProgressBar statusProgressBar = new JProgressBar();
    JAccountStatusPanel accountStatusPanel = new JAccountStatusPanel(MileNixContext.getInstance());
    /**
     * Stays hidden until something is printed to System.err, through the notifying stream set up
     * in initConsole; clicking it opens the console and hides the button again.
     */
    private JButton showErrorsButton = new JPlainButton(Icons.small("warning"), SwingConstants.LEFT);
    public final WaitCursor waitCursor = new WaitCursor(this);

    /**
     * Replaced by a fresh instance in setupNewEngine on each new or loaded project and
     * re-registered with the context there, so code must read this field again after those calls
     * rather than keep an old reference.
     */
    public AlbumBean engine;
    /**
     * Image directory the current album view was built for; initView rebuilds only when the
     * settings point elsewhere, and loadProject clears it so the view is rebuilt even for the same
     * folder.
     */
    private File editDirectory;
    /**
     * Per-file errors the engine listener collects during one generation; replaced with an empty
     * buffer at the start of each run and shown together in one dialog at its end when not empty.
     */
    StringBuffer errorBuffer = new StringBuffer();

    /**
     * Its selected file doubles as the current project file: null means an unsaved project, and
     * the title, Save, rename and clean-check logic all read it.
     */
    public FileChooser projectChooser = ChooserFactory.createFileChooser(this);
    private MileNixAdapter adapter;
    /**
     * When false, doExit does nothing, and since window-closing events go only to doExit, the
     * close button then leaves the window open.
     */
    boolean exitOnClose = true;
    /**
     * Gate for loadHints(); cleared while a skin is selected by code (reload, project load,
     * import) so the skin's hint files don't overwrite the loaded values, and set back in finally
     * blocks.
     */
    boolean loadHints = true;
    /**
     * True during doLoadProject and while importSettings selects its skin; loadHints then neither
     * reads the UI into the engine nor refreshes the UI from it.
     */
    boolean loadingProject = false;
    /**
     * previousSettings keeps the user's values for the keys the last hints overwrote, appliedHints
     * the hint values themselves; loadHints compares them with the engine to restore untouched
     * user values when the skin changes.
     */
    private Properties previousSettings = null, appliedHints = null;
    private FileFilter albumProjectFileFilter = new FileNameExtensionFilter("mileNix Project files", "jap");
    /**
     * Compared in doMakeAlbum with the version of the selected skin directory; a newer directory
     * version makes it reload the skin before generating.
     */
    VersionNumber skinVersion = new VersionNumber("0");
    /**
     * Last address typed into the import-published-settings prompt, offered again as its default
     * the next time.
     */
    private String importPublishedSettingsAddress = "http://";

    /**
     * Launch a new app window. Suitable when a project file is chosen
     * through an app command.
     * @param projectFile The project to load.
     */
    public MileNixFrame(File projectFile) {
        // The binder must know these UIs before init and newProject run, because engine2UI and
        // ui2Engine move values only through the registered components.
        binder.addUI(this, settingsWindow, settingsWindow.generalPanel, mainSettingsPanel);

        // Needed so processWindowEvent receives WINDOW_CLOSING and can route it to doExit.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            init();

            // When no project file is given, default to the default project file
            if (projectFile == null && defaultProjectFile.exists()) {
                // With no file given, the stored defaults project supplies the starting settings
                // when it exists; otherwise newProject builds a blank project from the engine's
                // own defaults plus skin hints.
                projectFile = defaultProjectFile;
            }

            // The project chooser starts in the albums folder when that folder exists, otherwise
            // at the chooser's own default.
            File myAlbums = new File(cfg.getMyAlbumsLocation());
            if (myAlbums.exists()) projectChooser.setCurrentDirectory(myAlbums);
            // First call: no engine exists yet, so newProject skips the save prompt and goes
            // straight to setting up the engine.
            newProject(projectFile);

            if (preferencesWindow.checkForUpdates.isSelected()) {
            }
        } catch(Exception e) {
            // Any failure in init or the first project load is only printed; the frame is then
            // left in whatever state it had reached.
            e.printStackTrace(System.err);
        }
    }

    /*
     * Packs the settings window, on the event dispatch thread.
     */
    public void pack() {
        // Packs the settings window rather than this frame (packThis does the frame). Off the
        // event thread the pack is posted and this call returns before it happens.
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        settingsWindow.pack();
                    }
                });
            } catch(Exception ex) {
                ex.printStackTrace(System.err);
            }
        } else {
            settingsWindow.pack();
        }
    }

    /*
     * Do the real packing of this window.
     */
    public void packThis() {
        // super.pack runs first so the frame has a preferred size, which optimizeFrameSize then
        // uses as its starting hint.
        super.pack();
        // Saved bounds from the preferences window; applied only when remembering bounds is on,
        // both sides are positive and the saved window state is NORMAL.
        Rectangle r = preferencesWindow.windowBounds;

        // Enable full-screen on Mac
        if (Platform.isMac())
            MacFullScreenUtilities.enableFullScreen(MileNixFrame.this,
                    true);

        if (preferencesWindow.rememberWindowBounds.isSelected()) {
            if (r.width > 0 && r.height > 0
                    && cfg.getWindowState() == JFrame.NORMAL) {
                setBounds(r);
            } else {
                // Without usable bounds the frame is centred, then a saved extended state such as
                // maximized is restored; a negative state (the -1 doExit stores for Mac full
                // screen) is skipped here and handled by setFullscreenForMac.
                setLocationRelativeTo(null);

                if (cfg.getWindowState() >= 0) {
                    setExtendedState(cfg.getWindowState());
                }

            }
            // Divider position stored by doExit; zero or less keeps the split pane's layout
            // default.
            int divLoc = cfg.getDividerLocation();
            if (divLoc > 0)
                albumExplorer.splitPane.setDividerLocation(divLoc);
        } else {
            // Set the frame size to something reasonably nice
            optimizeFrameSize(this);
        }
    }

    void setFullscreenForMac() {
        // Posted to the event thread so the toggle happens after the frame is shown; a stored
        // window state of -1 is how doExit records that the frame was full screen on Mac.
        SwingUtilities.invokeLater(() -> {
            // Restore full screen state on Mac
            if (preferencesWindow.rememberWindowBounds.isSelected()) {
                Rectangle r = preferencesWindow.windowBounds;
                if (cfg.getWindowState() == -1
                        && Platform.isMac()) {
                    MacFullScreenUtilities.toggleFullScreen(MileNixFrame.this);
                }
            }
        });
    }

    /**
     * Asks whether the user already has an account. Closing the dialog cancels; No opens sign-up
     * and, only after a successful sign-up, signs in with the new name and password; Yes shows the
     * sign-in dialog. Either way whenSignedInAction runs only through the confirmed-sign-in
     * callback, with a null event.
     */
    void ensureSignedIn(String title, Action whenSignedInAction) {
        String suMaybeQuestion = Msg.get("upload.haveAccountQuestion");
        int secondAnswer = JOptionPane.showConfirmDialog(this,
                suMaybeQuestion,
                title,
                JOptionPane.YES_NO_OPTION);

        if (secondAnswer == JOptionPane.CLOSED_OPTION)
            return;

        if (secondAnswer == JOptionPane.NO_OPTION) {
            JSignUpDialog suDialog = new JSignUpDialog(MileNixFrame.this);

            suDialog.setVisible(true);
            if (suDialog.isSignupOk()) {
                SignInManager sm = SignInManager.getInstance();
                sm.userName.setText(suDialog.userName.getText());
                sm.password.setText(new String(suDialog.password.getPassword()));
                sm.setOnConfirmedSignIn(new Runnable() {

                    @Override
                    public void run() {
                        whenSignedInAction.actionPerformed(null);
                    }
                });
                sm.signInAction.actionPerformed(null);
            }
            return;
        }
        SignInManager sm = SignInManager.getInstance();
        sm.setOnConfirmedSignIn(new Runnable() {

            @Override
            public void run() {
                whenSignedInAction.actionPerformed(null);
            }
        });
        SignInManager.getInstance().showDialog();
    }
    /**
     * Try to find a optimal frame size, using a roughly 3:2 ratio.
     *
     * @param frame The window to optimize size for. Current size is used as hint.
     */
    private static void optimizeFrameSize(JFrame frame) {
        // Try to find a good frame size
        Dimension frameSize = frame.getSize();
        // Height is clamped between screen/1.25 (80%) and screen/1.15 (about 87%). Example: on a
        // 1920x1080 screen a 700-pixel-high frame becomes 864 high and 30 + 864 * 1.5 = 1326 wide;
        // a 1000-pixel frame is cut to 939.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        // Don't let it be less than 80% of screen height
        if (frameSize.height < screenSize.height / 1.25) {
            frameSize.height = (int)(screenSize.height / 1.25);
        }

        // Don't let it be more than 87% of screen height
        if (frameSize.height > screenSize.height / 1.15) {
            frameSize.height = (int)(screenSize.height / 1.15);
        }

        float aspect = 1.5f;
        // On a portrait screen the ratio flips to 2:3, so the frame ends up taller than wide; e.g.
        // height 864 gives width 30 + 576 = 606.
        if (screenSize.width < screenSize.height)
            aspect = 1 / aspect;

        // Set width as a 3:2 ratio
        frameSize.width = (int)(30 + frameSize.height * aspect);

        // Ensure things are not too big
        if (frameSize.width > screenSize.width)
            frameSize.width = screenSize.width;

        // After these caps the frame never exceeds the screen on either axis, even if the ratio
        // above would demand it.
        if (frameSize.height > screenSize.height)
            frameSize.height = screenSize.height;

        // Apply instantly
        frame.setSize(frameSize);

        // Keep the frame centered on the screen
        frame.setLocationRelativeTo(null);
    }

    /**
     * Show a notification to the user.
     *
     * @param notification A notification with details about when and how to show it.
     */
    public void showNotification(JNotification notification) {
        // Delegates to the notification manager, which decides when and how the notification
        // appears.
        notificationManager.showNotification(notification);
    }

    void abortCurrentSkinLoading() {
        // Loader thread the main settings panel scheduled for the current skin, or null when none
        // is pending.
        Thread loader = mainSettingsPanel.scheduledOnLoadThread;

        if (loader != null) {
            // Interrupt then wait for the end, so a reload cannot race an earlier loader;
            // setSkinUI(ControlPanel) also drops the UI when its calling thread has been
            // interrupted, so a late loader cannot install a stale skin UI.
            loader.interrupt();
            try {
                loader.join();
            } catch (InterruptedException ex) {
                // Being interrupted while waiting only logs; the loader may then still be running
                // when the caller continues.
                Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public void setTitle() {
        // The title is the base text, plus an unlicensed marker and trial days left while the
        // license is invalid, plus the project location and the edited object's name as below.
        String title = Msg.get("ui.windowTitle");

        LicenseManager mgr = context.getLicenseManager();
        if (!mgr.isLicenseValid()) {
            title += " " + Msg.get("ui.unlicensed").toUpperCase();
            title += ". " + Msg.get("ui.trialDaysLeft", mgr.getTrialDaysLeft());
        }

        // Example: for .../Albums/Trip/milenix-settings.jap the title gets " [Albums/Trip]". For
        // .../Albums/Trip/other.jap it gets " [Albums/Trip/other.jap]", using the platform
        // separator.
        File f = projectChooser.getSelectedFile();
        if (f != null) {
            // Made absolute so getParentFile works even for a relative selection.
            f = new File(f.getAbsolutePath());
            title += " [";
            File parent = f.getParentFile();
            String projectFileName = "";
            if (!f.getName().equals(PROJECT_FILE_NAME))
                projectFileName = File.separatorChar+f.getName();
            // A project in a filesystem root has no grandparent, so only the parent's name is
            // shown.
            if (parent.getParentFile() == null)
                title += parent.getName()+projectFileName+"]";
            else
                title += parent.getParentFile().getName()+
                    File.separatorChar+
                    parent.getName()+projectFileName+"]";
            // While the editor panel is open, the title also names the object being edited.
            if (albumExplorer.editor.isVisible()) {
                title += " - "+albumExplorer.editor.getAO().getName();
            }
        }
        setTitle(title);
    }

    public ProjectSettings getCleanProjectSettings() {
        return cleanProjectSettings;
    }

    /**
     * True only when a clean snapshot exists, the project has a file, and the given settings
     * differ from the current ones under ProjectSettings.unionEquals; an unsaved new project never
     * counts as changed.
     */
    public boolean checkProjectSettings(ProjectSettings projectSettings)
            throws Exception {

        // Taken from the engine, so UI edits are included only if ui2Engine ran before this call,
        // as askProjectSave does.
        ProjectSettings currentProjectSettings = getProjectSettings();
        return checkProjectSettings(projectSettings, currentProjectSettings);
    }

    private boolean checkProjectSettings(ProjectSettings projectSettings,
            ProjectSettings currentSettings) throws Exception {

        return projectSettings != null
                && projectChooser.getSelectedFile() != null
                && !currentSettings.unionEquals(projectSettings);
    }

    /**
     * Returns whether the caller may go on replacing or closing the project. No question is asked
     * when warnings are turned off or a skin is loading. Yes saves and continues only if the save
     * went through, No discards, Cancel or closing the dialog stops; an exception while checking
     * lets the caller continue.
     */
    boolean askProjectSave(String title) {
        try {
            if (!preferencesWindow.showWarnings.isSelected()) return true;

            // If we are loading a skin, all is fine
            if (mainSettingsPanel.isLoadingSkin()) return true;

            // UI edits must reach the engine first, or the comparison with the clean snapshot
            // would miss them.
            ui2Engine();

            if (checkProjectSettings(cleanProjectSettings)) {
                int answer = JOptionPane.showConfirmDialog(this, Msg.get("ui.saveChangesToProjectQuestion"), title,
                        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                switch (answer) {
                case JOptionPane.YES_OPTION:
                    // saveProject(false) saves to the current file, or opens Save As when there is
                    // none; cancelling that dialog returns false and stops the caller.
                    return saveProject(false);

                case JOptionPane.NO_OPTION:
                    return true;

                default:
                    return false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            return true;
        }
        return true;
    }

    boolean askStopSharing() {
        // Warns only when the share server is running with at least one share; OK allows exiting,
        // any other answer cancels.
        if (shareWindow.shareBean.isRunning() &&
                shareWindow.shareBean.getShares().size()!=0) {
            int answer = JOptionPane.showConfirmDialog(this, Msg.get("ui.activeSharesWarning"), Msg.get("ui.exitMenu"),
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (answer==JOptionPane.OK_OPTION) return true;
            else return false;
        }
        return true;
    }

    /**
     * Re-applies localized texts to the menus, toolbars, explorer and every window; progressDialog
     * must already exist, so init calls this after creating it.
     */
    void setTexts() {
        // Only the base title here; setTitle() adds the license and project parts once a project
        // is set.
        setTitle(Msg.get("ui.windowTitle"));
        frameMenus.setTexts();
        toolBars.setTexts();
        albumExplorer.setTexts();
        shareWindow.setTexts();
        mainSettingsPanel.setTexts();
        settingsWindow.setTexts();
        preferencesWindow.setTitle(Msg.get("ui.prefsPanel"));
        settingsWindow.setTitle(Msg.get("ui.albumSettingsTitle"));
        console.setTitle(Msg.get("ui.consoleMenu"));
        progressDialog.setTitle(Msg.get("ui.generatingAlbumInfo"));
        statusBar.setText("");
    }

    /**
     * Rename a Tab, only to be used if you are sure the name you
     * want to change is unique - ie can only be one Tab.
     * Does nothing if no TabName is found.
     */
    private void renameTab(JTabbedPane tabs, JComponent comp, String newName) {
        // The tab is found by the component's current name, so that name must equal the tab title;
        // both are renamed together so the next lookup still matches.
        int index = tabs.indexOfTab(comp.getName());
        if (index != -1) {
            tabs.setTitleAt(index, newName);
            comp.setName(newName);
        }
    }

    /**
     * Synchronized with add so two copy-on-write updates cannot drop each other's change; the fire
     * methods read the field without locking and keep iterating the list they began with.
     */
    public synchronized void removeMileNixListener(MileNixListener listener) {
        if (milenixListeners.contains(listener)) {

            // Copy on write, so ongoing iterations are not disturbed

            @SuppressWarnings("unchecked")
            ArrayList list = milenixListeners == null ? new ArrayList(2)
                    : (ArrayList) milenixListeners.clone();
            list.remove(listener);
            milenixListeners = list;
        }
    }

    public synchronized void addMileNixListener(MileNixListener listener) {
        // A listener already present is not added again, so it receives each event once.
        if (!milenixListeners.contains(listener)) {

            // Copy on write, so ongoing iterations are not disturbed

            @SuppressWarnings("unchecked")
            ArrayList list = milenixListeners == null ? new ArrayList(2)
                    : (ArrayList) milenixListeners.clone();
            list.add(listener);
            milenixListeners = list;
        }
    }

    protected void fireSkinUIDisplayed(MileNixEvent e) {
        // Each fire method walks the list current at the moment of the call; listeners added
        // during dispatch receive only later events.
        Iterator it = milenixListeners.iterator();
        while (it.hasNext()) {
            ((MileNixListener) it.next()).skinUIDisplayed(e);
        }
    }

    protected void fireSkinUIHidden(MileNixEvent e) {
        Iterator it = milenixListeners.iterator();
        while (it.hasNext()) {
            ((MileNixListener) it.next()).skinUIHidden(e);
        }
    }

    protected void fireStyleChanged(MileNixEvent e) {
        Iterator it = milenixListeners.iterator();
        while (it.hasNext()) {
            ((MileNixListener) it.next()).styleChanged(e);
        }
    }

    /**
     * Listeners not marked IsPersistent are removed before they receive this event, so they get
     * the skin change and nothing after; removal swaps the field while this iterator keeps the old
     * list, so the loop is not disturbed.
     */
    protected void fireSkinChanged(MileNixEvent e) {
        Iterator it = milenixListeners.iterator();
        while (it.hasNext()) {
            MileNixListener listener = (MileNixListener) it.next();

            // Listeners that are not persistent are removed on skin change

            if (!(listener instanceof IsPersistent)) {
                removeMileNixListener(listener);
            }
            listener.skinChanged(e);
        }
    }

    protected void fireAlbumCreationStarted(MileNixEvent e) {
        Iterator it = milenixListeners.iterator();
        while (it.hasNext()) {
            ((MileNixListener) it.next()).albumCreationStarted(e);
        }
    }

    protected void fireAlbumCreationFinished(MileNixEvent e) {
        Iterator it = milenixListeners.iterator();
        while (it.hasNext()) {
            ((MileNixListener) it.next()).albumCreationFinished(e);
        }
    }

    void fireSkinLoaded() {
        // Always fired on the event thread, from false to true so the change is never suppressed;
        // doMakeAlbum waits for it to resume generation after a skin reload.
        if (SwingUtilities.isEventDispatchThread()) {
            firePropertyChange(SKIN_LOADED_PROPERTY, false, true);
        } else {
            SwingUtilities.invokeLater(() -> firePropertyChange(SKIN_LOADED_PROPERTY, false, true));
        }
    }

    private boolean structureChangeCheck() {
        // Asks only when the album has been made before (lastMadeDate present) and the current
        // transformer differs from the one used last time, both defaulting to MirrorTransformer;
        // making continues only when messageBox returns 4.
        AlbumObjectProperties props = getRoot().getProperties();
        if (props.containsKey("lastMadeDate") && !props.get("transformer", MirrorTransformer.instance).equals(props.get("lastTransformer", MirrorTransformer.instance))) {
            int res = messageBox(Msg.get("ui.structureChangedWarning"), 28, Msg.get("ui.makeAlbum"));
            return res == 4;
        }
        return true;
    }

    /**
     * Initialize this entire window.
     *
     * @throws Exception On some trouble.
     */
    private void init() throws Exception {
        // The runtime version string is compared as a string with the required one; a smaller
        // value shows an error and exits the JVM with status 20.
        String requiredVersion = "1.8";
        if (System.getProperty("java.version").compareTo(requiredVersion) < 0) {
            JOptionPane.showMessageDialog(this, Msg.get("ui.javaVersionError", requiredVersion), "mileNix", JOptionPane.ERROR_MESSAGE);
            System.exit(20);
        }

        // Console redirection comes first so output printed during the rest of init already
        // reaches the console.
        initConsole();

        // Tooltips stay up at least 10 seconds when the dismiss delay is 4 seconds or less, and
        // appear after two thirds of the current initial delay; e.g. Swing's 750 ms default
        // becomes 500 ms.
        ToolTipManager mgr = ToolTipManager.sharedInstance();
        if (mgr.getDismissDelay() <= 4000)
            mgr.setDismissDelay(10000);
        mgr.setInitialDelay(2 * mgr.getInitialDelay() / 3);

        // A separate engine and factory serve only to list recent projects in the album manager; a
        // project that can't be listed is skipped, with a message only at FINEST logging.
        AlbumObjectFactory factory = new AlbumObjectFactory(new AlbumBean());
        factory.setUndoNotifier(undoHandler);
        for (File f : RecentProjectFiles.getInstance().getFiles()) {
            try {
                albumExplorer.albumManager.addAlbumProject(new AlbumProject(f, factory));
            } catch (IOException ex) {
                if (MileNix.logger.isLoggable(Level.FINEST)) {
                    System.err.println("Can't list album project " + f);
                }
            }
        }

        // Query samples directory for sample albums
        File samplesDir = new File(MiniConfig.getMiniConfig().progDir, "samples");
        // Each sample folder holding a project file is copied once into the albums location and
        // registered; an existing destination is left alone, so changes the user made to a copied
        // sample survive restarts. Any IOException ends the loop and shows one error dialog.
        if (samplesDir.exists()) {
            try {
                for (File projectDir : samplesDir.listFiles()) {
                    File srcProjectFile = new File(projectDir, PROJECT_FILE_NAME);
                    File destDir = new File(Config.getConfig().getMyAlbumsLocation(), projectDir.getName());
                    if (!destDir.exists() && srcProjectFile.exists()) {
                        destDir.mkdirs();
                        IO.copyFile(projectDir, destDir);

                        File projectFile = new File(destDir, PROJECT_FILE_NAME);
                        albumExplorer.albumManager.addAlbumProject(new AlbumProject(projectFile, factory));
                    }
                }
            } catch (IOException ex) {
                Debug.showErrorDialog(this, ex);
            }
        }

        albumExplorer.projectOrdering.setSelectedItem(Config.getConfig().getProjectOrdering());

        // Specify the window icon
        if (!Platform.isMac()) {
            // Not on Mac; other platforms get the full set of window icon sizes.
            try {
                setIconImages(icons.getWindowIcons());
            } catch(NoSuchMethodError ex) {
                // Setting multiple icons isn't supported prior to Java 1.6
                setIconImage(icons.windowIcon.getImage());
            }
        }

        // Built here, after the console and before setTexts, which sets its title.
        progressDialog = new JProgressDialog(this, "", true);

        setTexts();

        setJMenuBar(frameMenus.mainMenuBar);

        projectChooser.setFileFilter(albumProjectFileFilter);

        // Add panels to front page
        JPanel contentPane = (JPanel)getContentPane();
        contentPane.setLayout(new BorderLayout());

        // Explorer in the centre, main settings panel on the right, status panel at the bottom;
        // the left toolbar sits in the explorer's top panel instead of the frame.
        contentPane.add(albumExplorer, BorderLayout.CENTER);
        contentPane.add(mainSettingsPanel, BorderLayout.EAST);
        albumExplorer.topPanel.add(toolBars.getLeftToolBar(), "West");

        settingsWindow.populateWithDefaultTabs();

        contentPane.add(createStatusPanel(), BorderLayout.SOUTH);

        // When sharing should start on launch, the start action runs on a daemon thread so a slow
        // server start neither blocks window construction nor keeps the JVM alive at exit.
        if (shareWindow.shareBean.isAutoStart()) {
            Thread t = new Thread("Web server launcher thread") {
                @Override
                public void run() {
                    MileNixFrame.this.shareWindow.startAction.actionPerformed(null);
                }
            };
            t.setDaemon(true);
            t.start();
        }

        // Any license change refreshes the title; a change to valid also shows a confirmation,
        // posted to the event thread.
        context.getLicenseManager().addPropertyChangeListener("licenseValid", (PropertyChangeEvent evt) -> {
            setTitle();     // Also update Main Window Title, remove UNLICENSED if it exists
            if (evt.getNewValue() == Boolean.TRUE) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        JOptionPane.showMessageDialog(MileNixFrame.this, Msg.get("ui.licenseActivatedInfo"), Msg.get("ui.signIn"), JOptionPane.INFORMATION_MESSAGE);
                    }

                });
            }
        });

        // A moved albums location must be written into the preview trust file, so it is rewritten
        // even if it already exists.
        cfg.addPropertyChangeListener("myAlbumsLocation", (PropertyChangeEvent evt) -> {
            // If user moves the location of his albums, setting must be updated
            setAllowFlashPreview(cfg.isAllowFlashPreview(), true);
        });
        cfg.addPropertyChangeListener("allowFlashPreview", (PropertyChangeEvent evt) -> {
            // If user changes the setting, it must be applied
            setAllowFlashPreview(cfg.isAllowFlashPreview(), true);

            JOptionPane.showMessageDialog(MileNixFrame.this, Msg.get("prefs.allowFlashPreviewInfo"),
                Msg.get("prefs.allowFlashPreview"), JOptionPane.INFORMATION_MESSAGE);
        });
        // Applies the difference between old and new size to every component under the root pane;
        // e.g. going from 12 to 14 adds 2 points to each font, including fonts set elsewhere.
        cfg.addPropertyChangeListener("fontSize", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                int diff = (Integer) evt.getNewValue()
                        - (Integer) evt.getOldValue();
                changeFontSize(getRootPane(), diff);
            }

            // Recurses through every container, so nested panels, tables and toolbars all change;
            // components without a font are skipped but their children are still visited.
            private void changeFontSize(Container comp, int diff) {
                for (Component c : comp.getComponents()) {
                    Font f = c.getFont();
                    if (f != null)
                        c.setFont(f.deriveFont(f.getSize2D() + diff));
                    if (c instanceof Container) {
                        changeFontSize((Container) c, diff);
                    }
                }
            }
        });
        cfg.addPropertyChangeListener("look", pce -> {
            JOptionPane.showMessageDialog(this, Msg.get("ui.restartToActivateChanges"));
        });
        Config config = Config.getConfig();
        // When the look chosen in the config is one particular look-and-feel but a different one
        // is active, a high-priority tip with expiration 15 is shown, and only if it has not been
        // shown before.
        if ("com.bulenkov.darcula.DarculaLaf".equals(config.getLook()) &&
                !"com.bulenkov.darcula.DarculaLaf".equals(config.getLookAndFeel())) {
            JNotification note = new JNotification(Msg.get("ui.darculaNote"), JNotification.Type.TIP);
            note.setRememberShown(true);
            if (!note.isShownBefore()) {
                note.setExpiration(15);
                note.setPriority(JNotification.Priority.HIGH);
                showNotification(note);
            }
        }
    }

    /*
     * An extended status bar
     */
    private JPanel createStatusPanel() {
        // Layout: spinner on the left, status text and a hidden progress bar in the centre, the
        // hidden account status and the error button on the right, all wrapped in a panel carrying
        // the status-bar border.
        JPanel panel = new JPanel(new BorderLayout());

        panel.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 18));
        panel.add(progressSpinner, BorderLayout.WEST);
        progressSpinner.setHidden(true);
        progressSpinner.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 2));
        if (Platform.isMac()) {
            // On Mac the status text is drawn two points smaller than the default font.
            statusBar.setFont(statusBar.getFont().deriveFont(statusBar.getFont().getSize2D()-2));
        }

        statusBar.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));

        JPanel statusPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));
        statusPanel.add(statusBar);

        // String painting is on with an empty string, and the bar stays hidden until a task shows
        // it.
        statusProgressBar.setStringPainted(true);
        statusProgressBar.setString("");
        statusProgressBar.setVisible(false);
        statusPanel.add(statusProgressBar);

        panel.add(statusPanel, BorderLayout.CENTER);

        JPanel eastPanel = new JPanel(new BorderLayout());

        accountStatusPanel.setVisible(false);
        eastPanel.add(accountStatusPanel, BorderLayout.CENTER);

        eastPanel.add(showErrorsButton, BorderLayout.EAST);
        showErrorsButton.setToolTipText(Msg.get("ui.clickToShowErrors"));

        showErrorsButton.setVisible(false);
        // Clicking reveals the console and hides the button until new error output appears.
        showErrorsButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                console.setVisible(true);
                showErrorsButton.setVisible(false);
            }
        });

        panel.add(eastPanel, BorderLayout.EAST);

        JPanel containingPanel = new JPanel(new BorderLayout());
        containingPanel.setOpaque(true);
        containingPanel.setBorder(MileNixBorders.createStatusbarBorder());
        containingPanel.add(panel, BorderLayout.CENTER);

        return containingPanel;
    }
    /*
     * Intercepts and redirects all console output to a console window.
     */
    private void initConsole() {
        // In debug mode output goes both to the original streams and to the console; otherwise it
        // goes only to the console window.
        if (cfg.isDebugMode()) {
            System.setOut(new DualPrintStream(System.out, console.getPrintStream()));
            System.setErr(new DualPrintStream(System.err, console.getPrintStream()));
        } else {
            System.setOut(console.getPrintStream());
            System.setErr(console.getPrintStream());
        }
        // Wraps the redirected System.err so any error output shows the error button, posted to
        // the event thread when printed from elsewhere.
        NotifyingPrintStream errorNotifier = new NotifyingPrintStream(System.err) {

            @Override
            public void dataPrinted() {
                if (!SwingUtilities.isEventDispatchThread()) {
                    SwingUtilities.invokeLater(() -> showErrorsButton.setVisible(true));
                } else {
                    showErrorsButton.setVisible(true);
                }
            }
        };
        // Set after the redirection above, so the notifier wraps the console stream rather than
        // the original one.
        System.setErr(errorNotifier);
        MileNix.logger.addHandler(new MyConsoleHandler(System.out));
    }

    /**
     * Points the general panel at the folder and makes its standard project file the current file;
     * the file is loaded when present, otherwise only the UI is pushed into the engine. Title,
     * album view and enabled states are refreshed afterwards in either case.
     */
    public void initProject(File inputDirectory) {
        settingsWindow.generalPanel.directory.setText(inputDirectory.getAbsolutePath());
        File projectFile = new File(inputDirectory, PROJECT_FILE_NAME);
        // Selected even when the file doesn't exist yet, so a later plain Save writes it into this
        // folder.
        projectChooser.setSelectedFile(projectFile);
        if (projectFile.exists()) {
            loadProject(projectFile);
        } else {
            ui2Engine();
        }
        setTitle();
        initView();
        fixUIdisabling();
    }

    private static void log(String s) {
        System.out.println(s);
    }

    void showAboutBox() {
        // The dialog is centred over the frame: e.g. a 1000x700 frame at (100, 50) and a 400x300
        // dialog give (400, 250); it is modal, so this call returns only when it closes.
        JAboutWindow dlg = new JAboutWindow(this);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = getSize();
        Point loc = getLocation();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setModal(true);
        dlg.setVisible(true);
    }

    public void doExit() {
        // With a tray icon the window only hides. Otherwise the unsaved-project and active-share
        // prompts can cancel, then the plugins may refuse; only after that are bounds, window
        // state, divider and preferences saved, the embedded browser disposed and the JVM ended.
        if (exitOnClose) {
            if (shareWindow.trayIcon != null) {
                setVisible(false);
                return;
            }
            if (!askProjectSave(Msg.get("ui.exitMenu"))) return;

            if (!askStopSharing()) return;

            if (PluginManager.onExit()) {
                if (preferencesWindow.rememberWindowBounds.isSelected()) {
                    // Bounds are stored only in NORMAL state, so leaving while maximized keeps the
                    // last normal size for the next restore.
                    if (getExtendedState() == NORMAL)
                        preferencesWindow.windowBounds = getBounds();

                    cfg.setWindowState(getExtendedState());
                    // Full screen on Mac is stored as -1, which packThis skips and
                    // setFullscreenForMac turns back into full screen.
                    if (Platform.isMac() && MacFullScreenUtilities.isFullScreen(this))
                        cfg.setWindowState(-1);
                    cfg.setDividerLocation(albumExplorer.splitPane.getDividerLocation());
                    preferencesWindow.savePreferences();
                }

                // Make sure the embedded browser cleans up after itself
                if (albumExplorer.browserPanel.isInitialized()) {
                    albumExplorer.browserPanel.getBrowserPane().dispose();
                }
                System.exit(0);
            }
        }
    }

    /** Overridden so we can exit when window is closed */
    @Override
    protected void processWindowEvent(WindowEvent e) {
        // Closing is routed to doExit instead of the default handling, so a cancelled or refused
        // exit leaves the window open; other window events pass through.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            doExit();
        } else {
            super.processWindowEvent(e);
        }
    }

    void makeAlbum() {
        // Null lets the engine choose what to rebuild (smartMakeAlbum).
        makeAlbum(null);
    }

    /** Start album generating. Only one generation can run at the time */
    void makeAlbum(Boolean appendImages) {
        // true makes only changes and false rebuilds everything, both through engine.makeAlbum
        // after setAppendImages; the preference decides whether the progress dialog closes by
        // itself when done.
        doMakeAlbum(appendImages, preferencesWindow.closeProgressDialog.isSelected());
    }

    private void doMakeAlbum(Boolean appendImages, boolean closeWhenFinished) {
        // The selected combo entry's value is the skin directory.
        NameValue<File> skin = (NameValue<File>)mainSettingsPanel.skin.getSelectedItem();
        File skinDir = skin.value;
        SkinProperties sp = new SkinProperties(skinDir);
        // If the skin on disk is newer than the loaded one, a one-shot listener on
        // SKIN_LOADED_PROPERTY is registered, the skin reloaded, and this method rerun later on
        // the event thread with the same arguments; the listener removes itself on its first
        // event.
        if (sp.getVersion().compareTo(skinVersion) > 0) {

            PropertyChangeListener listener = new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    removePropertyChangeListener(MileNixFrame.SKIN_LOADED_PROPERTY, this);
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            doMakeAlbum(appendImages, closeWhenFinished);
                        }
                    });
                }
            };
            addPropertyChangeListener(SKIN_LOADED_PROPERTY, listener);

            reloadSkin();
            return;
        }

        // The checks and the thread start happen while holding this monitor, so they can't
        // interleave with other code that synchronizes on it.
        synchronized (MileNix.initializedOkMonitor) {

            // Read before ui2Engine, so a change of output directory made in the UI can be
            // detected and confirmed below.
            File oldOutputDir = engine.getInterpretedOutputDirectory();
            ui2Engine();    // To init correct outputdir
            // Do output dir checks
            File imageDir = new File(engine.getDirectory());
            File outputDir = engine.getInterpretedOutputDirectory();

            // Warns when originals are linked rather than copied and the output directory is
            // neither the image directory nor matched by IO.isSubdirectoryOf; with warnings turned
            // off res stays 1 and making goes on.
            if (!(imageDir.equals(outputDir) || IO.isSubdirectoryOf(
                    imageDir, outputDir))
                    && (settingsWindow.isLinkOriginals() || settingsWindow
                    .isLinkOriginalsViaScaled())
                    && !settingsWindow.isCopyOriginals()) {
                int res = 1;
                if (preferencesWindow.showWarnings.isSelected()) res = messageBox(Msg.get("ui.externalLinksWarning"), 19, Msg.get("ui.makeAlbum"));
                if (res != 1) {
                    return;
                }
            }
            // Output going somewhere new must be confirmed; any answer other than 1 cancels the
            // make.
            if (!outputDir.equals(oldOutputDir)) {
                int res = messageBox(Msg.get("ui.makeAlbumInfo", outputDir), 3, Msg.get("ui.makeAlbum"));
                if (res != 1) {
                    return;
                }
            }

            if (!structureChangeCheck()) {
                return;
            }
            try {
                // The project is saved first only when that preference is on and the project
                // already has a file.
                if (preferencesWindow.saveOnMakeAlbum.isSelected() && projectChooser.getSelectedFile() != null) {
                    saveProject(projectChooser.getSelectedFile());
                }
                Tracer.getInstance().trace("make album",
                        "skin:"+engine.getSkin(),
                        "style:"+engine.getStyle());
                SignInManager manager = SignInManager.getInstance();
                // The engine gets the signed-in user's name, or null so a name from an earlier
                // session isn't used.
                if (manager.isSignedIn()) {
                    engine.setUserName(manager.getUserName());
                } else {
                    engine.setUserName(null);
                }
                if (appendImages != null) engine.setAppendImages(appendImages.booleanValue());
                // The core count from preferences is applied only on machines with more than one
                // processor; otherwise the engine keeps its own value.
                if (Runtime.getRuntime().availableProcessors()>1) engine.setCpuCores((Integer)preferencesWindow.cpuCores.getSelectedItem());
                // Listeners hear that creation started before the check below, so they are told
                // even when no new thread is started.
                fireAlbumCreationStarted(new MileNixEvent(this));
                // Only one generation at a time: when a thread is already set, this call clears
                // processThread instead, and the engine listener then aborts processing at the
                // next image.
                if (processThread == null) {
                    processThread = new ReportingThread("Make album thread") {
                        @Override
                        public void run() {
                            try {
                                // A new buffer per run, so errors from an earlier run aren't shown
                                // again.
                                errorBuffer = new StringBuffer();
                                Stopwatch timer = new Stopwatch("Make album");
                                // Make and publish are off during the run; the finally block
                                // re-enables publish and directorySelected recomputes make.
                                actions.makeAction.setEnabled(false);
                                actions.publishAction.setEnabled(false);
                                progressSpinner.workStarted();
                                timer.start();
                                if (appendImages != null)
                                    engine.makeAlbum();
                                else
                                    engine.smartMakeAlbum();
                                System.out.println(timer);
                                // Either the dialog hides itself, or it switches to its finished
                                // state on the event thread, waiting until that is done.
                                if (closeWhenFinished) {
                                    progressDialog.setVisible(false);
                                } else {
                                    SwingUtilities.invokeAndWait(new Runnable() {

                                        @Override
                                        public void run() {
                                            progressDialog.setDialogToFinishedState();
                                        }
                                    });
                                }
                                // Cleared so the next make request starts a new thread instead of
                                // aborting.
                                processThread = null;
                            } catch (Throwable t) {
                                // Hidden on the event thread, so a make that fails at once doesn't
                                // hide the dialog before it shows.
                                SwingUtilities.invokeLater(() -> progressDialog.setVisible(false));
                                processThread = null;
                                if (!(t instanceof OperationAbortedException))
                                    Tracer.getInstance().trace("crash", t, t.toString(),
                                        "action:make album",
                                        "skin:"+engine.getSkin(),
                                        "class:"+t.getClass());
                                // Rethrown so the typed catch clauses below choose the handling;
                                // when the cause is a CircularFolderReferenceException, that cause
                                // is thrown instead so its own type decides which clause handles
                                // it.
                                try {
                                    if (t.getCause() instanceof CircularFolderReferenceException) {
                                        throw t.getCause();
                                    }
                                    throw t;
                                } catch (NumberFormatException ex) {
                                    // NumberFormatException is a subclass of
                                    // IllegalArgumentException, so this clause must stay above the
                                    // next one to get the stack-trace dialog instead of a plain
                                    // message.
                                    Debug.showStackTraceDialog(MileNixFrame.this, ex);
                                } catch (IllegalArgumentException ex) {
                                    messageBox(ex.getMessage(), 32);
                                    statusBar.setText(ex.getMessage());
                                } catch (UnsupportedEncodingException ex) {
                                    messageBox(Msg.get("ui.unsupportedEncodingError", engine.getTextEncoding()), 32);
                                    statusBar.setText(ex.toString());
                                } catch (NotADirectoryException ex) {
                                    messageBox(ex.getMessage(), 32);
                                    progressDialog.updateStateAndSetVisible(false);
                                    statusBar.setText(ex.getMessage());
                                    // A bad directory opens the settings window right away so the
                                    // user can correct the path.
                                    actions.settingsAction.actionPerformed(null);
                                } catch (IOException ex) {
                                    messageBox(ex.toString(), 32);
                                    statusBar.setText(ex.getMessage());
                                } catch (OperationAbortedException ex) {
                                    // A user abort only hides the dialog and notes it on the
                                    // status bar; a message carried by the exception is also
                                    // shown.
                                    progressDialog.updateStateAndSetVisible(false);
                                    statusBar.setText(Msg.get("ui.operationAborted"));
                                    if (ex.getMessage() != null)
                                        JOptionPane.showMessageDialog(MileNixFrame.this, ex.getMessage(), Msg.get("ui.operationAborted"), JOptionPane.ERROR_MESSAGE);
                                } catch (ElementException ex) {
                                    // Skin script errors are printed and traced; debug mode shows
                                    // a copyable error, otherwise the skin error dialog is shown
                                    // over the progress dialog.
                                    ex.printStackTrace(System.err);
                                    Tracer.getInstance().trace("crash", ex);
                                    if (cfg.isDebugMode()) {
                                        Debug.showCopyableError(MileNixFrame.this, ex, Msg.get("ui.scriptingError"));
                                    } else {
                                        JSkinErrorDialog d = new JSkinErrorDialog(progressDialog, context, ex);
                                        d.setVisible(true);
                                    }
                                } catch (ScriptException ex) {
                                    ex.printStackTrace(System.err);
                                    Tracer.getInstance().trace("crash", ex);
                                    if (cfg.isDebugMode()) {
                                        Debug.showCopyableError(MileNixFrame.this, ex, Msg.get("ui.scriptingError"));
                                    } else {
                                        JSkinErrorDialog d = new JSkinErrorDialog(progressDialog, context, ex);
                                        d.setVisible(true);
                                    }
                                } catch (InvalidLicenseException ex) {
                                    // A license problem shows the exception's own dialog over this
                                    // frame.
                                    ex.showDialog(MileNixFrame.this);
                                } catch (Throwable unexpected) {
                                    Debug.showStackTraceDialog(MileNixFrame.this, unexpected);
                                }
                            } finally {
                                // Runs on every path: the spinner stops, listeners hear that
                                // creation finished even after a failure, publish is re-enabled,
                                // and the UI is then refreshed from the engine on the event thread
                                // before the enabled states are recomputed.
                                progressSpinner.workDone();
                                try {
                                    fireAlbumCreationFinished(new MileNixEvent(this));
                                } finally {
                                    actions.publishAction.setEnabled(true);
                                    try {
                                        SwingUtilities.invokeAndWait(new Runnable() {

                                            public void run() {
                                                // The quick variant detaches the skin combo listener
                                                // while reading the model, so refreshing the UI
                                                // after a make doesn't start a skin load.
                                                engine2UI(true);
                                                directorySelected();
                                            }
                                        });
                                    } catch (InterruptedException ex) {
                                        ex.printStackTrace(System.err);
                                    } catch (InvocationTargetException ex) {
                                        ex.printStackTrace(System.err);
                                    }
                                }
                            }
                            // Per-file errors don't stop generation; they are collected by the
                            // engine listener and shown together here once the run has ended.
                            if (errorBuffer.length() > 0) {
                                JScrollPane sp = new JScrollPane();
                                JTextArea ta = new JSmartTextArea(errorBuffer.toString());
                                ta.setEditable(false);
                                sp.getViewport().add(ta, null);

                                // Throw up an error-dialog
                                JOptionPane.showMessageDialog(MileNixFrame.this, sp, Msg.get("ui.errorsDuringAlbumGeneration"), JOptionPane.WARNING_MESSAGE);
                            }
                        }
                    };
                    // Minimum priority keeps the UI responsive, and as a daemon the thread doesn't
                    // keep the JVM alive after exit.
                    processThread.setPriority(Thread.MIN_PRIORITY);
                    processThread.setDaemon(true);
                    // The abort flag is reset before the thread starts so a previous cancel
                    // doesn't stop the new run.
                    progressDialog.abort = false;
                    processThread.start();
                    // The progress dialog appears after the thread has started.
                    progressDialog.updateStateAndSetVisible(true);
                } else {
                    processThread = null;
                }
            } catch (BeanBinderException ex) {
                // A binder failure shows the plain error dialog; other runtime failures while
                // preparing the make show the friendly one, and no thread is started.
                Debug.showErrorDialog(this, ex);
            } catch (RuntimeException ex) {
                Debug.showFriendlyErrorDialog(this, ex);
            }
        }
    }

    void setPreviewImage() {
        NameValue<File> skin = (NameValue<File>)mainSettingsPanel.skin.getSelectedItem();
        String style = mainSettingsPanel.getSelectedStyle();
        // Does nothing until both a skin and a style are selected.
        if (skin == null || style == null) return;
        setPreviewImage(skin, style);
    }

    void setPreviewImage(NameValue<File> skin, String style) {
        // Looks for a preview named after the style under the skin's styles folder, then the
        // skin's preview.jpg, and otherwise shows a no-preview text.
        File f = new File(skin.value, "styles/"+IO.baseName(style)+".jpg");
        if (!f.exists()) {
            f = new File(skin.value, "preview.jpg");
        }
        if (f.exists()) {
            skinPreview.setImage(f);
        } else {
            skinPreview.setText(Msg.get("ui.noPreviewAvailable"));
        }
    }

    /** Execute a script, throwing up an error dialog if something happens */
    void executeScript(File f, Map<String, Object> extraVars) {
        // A missing script is ignored silently. Otherwise an engine is created and registered if
        // none exists, re-initialised, given extraVars on top of its globals, and the script runs
        // with those globals.
        if (f.exists()) {
            try {
                if (engine == null) {
                    engine = new AlbumBean();
                    context.setEngine(engine);
                }
                engine.init();
                if (extraVars != null) engine.globalVariables.putAll(extraVars);
                engine.processScript(f, engine.globalVariables);
            } catch (ScriptException ex) {
                // Script errors are traced and shown as copyable text in debug mode or in the skin
                // error dialog otherwise, then printed to standard output.
                Tracer.getInstance().trace("crash", ex,
                    "action:load skin",
                    "skin:"+engine.getSkin(),
                    "class:"+ex.getClass());
                if (cfg.isDebugMode()) {
                    Debug.showCopyableError(MileNixFrame.this, ex, Msg.get("ui.scriptingError"));
                } else {
                    JSkinErrorDialog d = new JSkinErrorDialog(progressDialog, context, ex);
                    d.setVisible(true);
                }
                ex.printStackTrace(System.out);
            } catch (OperationAbortedException ex) {
                // An abort only updates the status bar; any other failure shows an error dialog
                // and is traced.
                statusBar.setText(Msg.get("ui.operationAborted"));
            } catch (Exception ex) {
                Debug.showErrorDialog(this, ex);
                Tracer.getInstance().trace("crash", ex,
                    "action:load skin",
                    "skin:"+engine.getSkin(),
                    "class:"+ex.getClass());
            }
        }
    }

    public boolean isSkinUISelected() {
        return settingsWindow.isSkinUISelected();
    }

    /*
     * This method must be safe to call from any external thread.
     */
    @Override
    public void setSkinUI(final ControlPanel ui) {
        // A loader thread that has been interrupted by abortCurrentSkinLoading drops its UI here,
        // so a stale skin UI cannot replace a newer one; off the event thread the UI is installed
        // later through invokeLater.
        Thread currentThread = Thread.currentThread();
        if (currentThread.isInterrupted()) return;

        if (SwingUtilities.isEventDispatchThread()) {
            settingsWindow.setSkinUI(ui);
        } else {
            SwingUtilities.invokeLater(() -> settingsWindow.setSkinUI(ui));
        }
    }

    public void setSkinUI(final Parent root) {
        // Unlike the ControlPanel overload, the JavaFX and web overloads don't check for an
        // interrupted caller.
        if (SwingUtilities.isEventDispatchThread()) {
            settingsWindow.setSkinUI(root);
        } else {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    settingsWindow.setSkinUI(root);
                }
            });
        }
    }

    public void setSkinUI(final JWebBrowser ui) {
        if (SwingUtilities.isEventDispatchThread()) {
            settingsWindow.setSkinUI(ui);
        } else {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    settingsWindow.setSkinUI(ui);
                }
            });
        }
    }

    /*
     * Memorize the current settings as the clean project settings.
     * Used to check if there are unsaved changes.
     */
    void markAsClean() {
        try {
            if (cleanProjectSettings != null) {
            }
            // Both snapshots come from the engine as it stands; callers that want UI edits counted
            // run ui2Engine first, as saveProject does.
            cleanProjectSettings = previousProjectSettings = getProjectSettings();
        } catch (Exception ex) {
            // Any failure building the snapshot is rethrown unchecked, so callers must be ready
            // for a RuntimeException.
            throw new RuntimeException(ex);
        }
    }

    /*
     * Save the UI to the engine and update the skin part of the clean
     * project settings.
     */
    void markSkinAsClean() {
        // After a skin UI has loaded, only the skin part of the clean snapshot is refreshed, so
        // the skin's own defaults don't count as unsaved edits while other pending edits still do.
        ui2Engine();
        if (cleanProjectSettings != null) {
            cleanProjectSettings.skin = engine.getSkinVariables();
        } else  {
             cleanProjectSettings = previousProjectSettings = getProjectSettings();
        }
    }

    /** Reload the current skin */
    public void reloadSkin() {
        // Stops any loader still running, saves the UI values, unloads the skin and replays the
        // skin combo's listener; loadHints is false while that listener runs so the reload keeps
        // the current values instead of the skin's hints, and it is set back even on failure.
        abortCurrentSkinLoading();

        try {
            ui2Engine();
            loadHints = false;
            try {
                engine.unloadCurrentSkin();
            } catch(IOException ex) {
                // OK, ignore
            }

            mainSettingsPanel.skinSelectedActionListener.actionPerformed(null);
        } finally {
            loadHints = true;
        }
    }

    private static Throwable getRootCause(Throwable t) {
        while (t.getCause() != null) t = t.getCause();
        return t;
    }

    public boolean newProject() {
        // The defaults are loaded before the dialog, so they stay loaded even when the dialog is
        // cancelled. The return value reports a cancel in the save prompt or the dialog.
        if (!newProject(defaultProjectFile.exists() ? defaultProjectFile : null)) return false;
        JNewProjectDialog newProjectDialog = new JNewProjectDialog(this);
        // show centres the dialog over the frame and makes it visible.
        show(newProjectDialog);
        return !newProjectDialog.isCancelled();
    }

    private void setupNewEngine() {
        // Every new or loaded project gets a fresh engine registered with the context; the
        // progress dialog and a status listener are attached so progress and per-file errors reach
        // the UI.
        engine = new AlbumBean();
        context.setEngine(engine);
        engine.addAlbumBeanListener(progressDialog);
        engine.addAlbumBeanListener(new AlbumBeanListener() {

            public void imageProcessingStarted(AlbumBeanEvent e) {
                // The status shows image number, total and directory; when processThread has been
                // cleared by a second make request, processing is aborted here.
                statusBar.setText(Msg.get("ui.albumGenerationProgress", new Integer(e.imageNum), new Integer(e.imageSum), e.directory));
                if (processThread == null) {
                    e.abortProcessing();
                    statusBar.setText(Msg.get("ui.processingAborted"));
                }
            }

            public void imageProcessingFinished(AlbumBeanEvent e) {
                statusBar.setText(Msg.get("ui.albumGenerationProgress", new Integer(e.imageNum), new Integer(e.imageSum), e.directory)+Msg.get("ui.albumGenerationDone"));
                if (processThread == null) {
                    e.abortProcessing();
                    statusBar.setText(Msg.get("ui.processingAborted"));
                }
            }

            public void errorOccured(Throwable t, File f) {
                // In debug mode the trace is printed and a root RuntimeException is rethrown to
                // the engine; otherwise a heading line is added once, then one "name: error" line
                // per failed file.
                if (cfg.isDebugMode()) t.printStackTrace(System.err);
                t = getRootCause(t);
                if (t instanceof RuntimeException && cfg.isDebugMode()) {
                    throw (RuntimeException) t;
                }
                if (errorBuffer.length() == 0) {
                    errorBuffer.append(Msg.get("ui.fileProcessingError")+"\n");
                }
                errorBuffer.append(f.getName()+": "+t.toString()+"\n");
            }
        });
    }

    public boolean newProject(File projectFile) {
        // On the very first call no engine exists yet, so there is nothing to save; the prompt
        // title names New for the defaults file and Open for any other file.
        if (engine != null) {
            if (!askProjectSave(
                    defaultProjectFile.equals(projectFile)
                    ? Msg.get("ui.newProjectMenu")
                    : Msg.get("ui.openProjectMenu"))) return false;
        }

        setupNewEngine();

        // The style combo is filled from the styles folder of the engine's default skin before any
        // project values are applied.
        File skinDir = cfg.chainedSkinsDir.getFile(engine.getSkin());
        fillCombo(mainSettingsPanel.style, new File(skinDir, "styles"), new StyleFileFilter());

        // Cleared so a new project has no file until saved; doLoadProject selects the file again
        // for any project other than the defaults.
        projectChooser.setSelectedFile(null);
        setTitle();
        // With a file the whole load is delegated. Without one the default skin is selected with
        // hints off, the engine pushed to the UI, hints applied once, the UI pushed back and both
        // snapshots taken, so a blank project starts clean.
        if (projectFile != null) {
            doLoadProject(projectFile);
        } else {
            try {
                loadHints = false;
                try {
                    mainSettingsPanel.setSelectedSkin(engine.getSkin());
                    engine2UI();
                } finally {
                    loadHints = true;
                }
                loadHints();
                ui2Engine();
                cleanProjectSettings = previousProjectSettings = getProjectSettings();
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
            }
        }
        // The intro text is skipped while an update check runs so its status text stays visible.
        if (updateCheckerThread == null || !updateCheckerThread.isAlive())
            statusBar.setText(Msg.get("ui.introInfo"));
        return true;
    }

    public boolean closeProject() {
        Tracer.getInstance().trace("close project");
        // Closing a project means starting a new one from the defaults file when it exists;
        // returns false when the user cancels the save prompt.
        return newProject(defaultProjectFile.exists() ? defaultProjectFile : null);
    }

    static void fillCombo(JComboBox combo, File dir, java.io.FileFilter filter) {
        MileNixUtilities.fillCombo(combo, dir, filter);
    }

    static void fillCombo(JComboBox combo, ChainedDirectory dir, java.io.FileFilter filter) {
        MileNixUtilities.fillCombo(combo, dir, filter);
    }

    /**
     * Without alwaysSaveAs and with a current file, saves there at once; otherwise the chooser
     * asks for a file. Returns false only when no save was attempted because the chooser was
     * cancelled.
     */
    boolean saveProject(boolean alwaysSaveAs) {
        // if an existing album project is loaded
        if (!alwaysSaveAs) {
            // Save that project
            if (projectChooser.getSelectedFile() != null) {
                saveProject(projectChooser.getSelectedFile());
                return true;
            }
        }

        // otherwise, let the user choose a new project file name
        int returnVal = projectChooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            saveProject(projectChooser.getSelectedFile());
            return true;
        }

        return false;
    }

    /**
     * Scan the image directory for a project file, and if one is found,
     * load it.
     */
    public void scanImageDirectory() {
        // Returns quietly unless the image directory exists and contains the standard project
        // file, which is then loaded with the usual save prompt.
        File dir = new File(settingsWindow.getDirectory());
        if (!dir.isDirectory()) {
            return;
        }

        File projectFile = new File(dir, PROJECT_FILE_NAME);
        if (projectFile.exists()) {
            loadProject(projectFile);
        }
    }

    /**
     * Keys of before whose value differs in after; a key absent from after counts as changed and
     * null before gives an empty set. E.g. before {a=1, b=2} and after {a=1, b=3} give {b}.
     */
    private Set getChangedKeys(Properties before, Properties after) {
        Set changedKeys = new HashSet();
        if (before == null) return changedKeys;
        Iterator it = before.keySet().iterator();
        while (it.hasNext()) {
            String key = (String)it.next();
            if (!before.getProperty(key).equals(after.getProperty(key))) {
                changedKeys.add(key);
            }
        }
        return changedKeys;
    }

    /**
     * Copy holding only the listed keys that exist in allSettings; e.g. keys {a, c} over {a=1,
     * b=2} give {a=1}.
     */
    private Properties filterProperties(Properties allSettings, Set keysToKeep) {
        Properties filtered = new Properties();
        Iterator it = keysToKeep.iterator();
        while (it.hasNext()) {
            String key = (String)it.next();
            if (allSettings.containsKey(key)) {
                filtered.put(key, allSettings.get(key));
            }
        }
        return filtered;
    }

    void loadHints() {
        // Thumbnails are switched on even when the hints themselves are skipped.
        engine.setMakeThumbs(true);
        // Hints apply only when layout hints are enabled in preferences and loadHints hasn't been
        // turned off by a project load, reload or import.
        if (preferencesWindow.useLayoutHints.isSelected() && loadHints) {

            try {
                // During a project load the engine already holds the loaded values, so the UI
                // isn't read into it.
                if (!loadingProject) ui2Engine();
                // A key whose engine value no longer equals the hint value was changed by the
                // user, so its saved pre-hint value is dropped; the rest are written back. E.g.
                // hints set a=1 over the user's a=5: if a is still 1, a=5 returns; if the user
                // made it 7, it stays 7.
                if (preferencesWindow.restorePreviousSettings.isSelected() && previousSettings != null) {
                    Set changedKeys = getChangedKeys(appliedHints, BeanBinder.getProperties(engine));
                    Iterator it = changedKeys.iterator();
                    while(it.hasNext()) {
                        String key = (String)it.next();
                        previousSettings.remove(key);
                    }
                    BeanBinder.setProperties(engine, previousSettings);
                }
                NameValue<File> skin = (NameValue<File>)mainSettingsPanel.skin.getSelectedItem();
                File skinDir = skin.value;
                // Skin hints come from the skin's hints.jap, and the style's own .jap file is laid
                // over them, so the style wins on shared keys.
                File hintsFile = new File(skinDir, "hints.jap");
                Properties hints = new Properties();
                if (hintsFile.exists()) hints = IO.readPropertyFile(hintsFile);
                // if style setting is not part of the hints, default the current style
                String style = hints.getProperty("style");
                if (style == null) style = engine.getStyle();
                File styleHintsFile = new File(skinDir, "styles/"+IO.baseName(style)+".jap");
                if (styleHintsFile.exists()) {
                    Properties styleHints = IO.readPropertyFile(styleHintsFile);
                    hints.putAll(styleHints);
                }
                // Before the hints apply, the current values of every key they will set are saved
                // for the restore step at the next skin change.
                if (preferencesWindow.restorePreviousSettings.isSelected()) {
                    Properties allSettings = BeanBinder.getProperties(engine, false);
                    previousSettings = filterProperties(allSettings, hints.keySet());
                }
                // Skin variables are reset to an empty map before the hint properties are applied
                // to the engine.
                engine.setSkinVariables(new HashMap<String, Object>());
                engine.setProperties(hints);
                appliedHints = hints;
            } catch (Throwable ex) {
                statusBar.setText(ex.getMessage());
                Debug.showErrorDialog(this, ex);
                // OK, hints are not fatal
            } finally {
                // The UI is refreshed from the engine even after a failure, except during a
                // project load, which does its own refresh.
                if (!loadingProject) engine2UI();
            }
        }
    }

    public boolean renameProjectDirectory(String newName) throws IOException {
        // Renames the folder holding the current project file. On success every path setting that
        // starts with the old folder path is rewritten, the current file and its recent-files
        // entry are moved, and the project file on disk is rewritten; returns false when the
        // rename fails.
        File oldImageDir = new File(settingsWindow.getDirectory());
        File oldProjectDir = getProjectDir();
        File projectDir = new File(oldProjectDir.getParentFile(), newName);

        // A non-null listFiles confirms that the new path is a readable directory after the
        // rename.
        if (oldProjectDir.renameTo(projectDir) && projectDir.listFiles() != null) {

            String directory = oldImageDir.getAbsolutePath();
            // A plain text replacement: e.g. old folder /A/Trip renamed to /A/Tour turns image
            // directory /A/Trip/pics into /A/Tour/pics.
            directory = directory.replace(oldProjectDir.getAbsolutePath(), projectDir.getAbsolutePath());
            settingsWindow.generalPanel.directory.setText(directory);
            String outputDirectory = settingsWindow.getOutputDirectory().replace(oldProjectDir.getAbsolutePath(),
                    projectDir.getAbsolutePath());

            // Force generalPanel to revalidate its components
            settingsWindow.generalPanel.directory.repaint();

            settingsWindow.generalPanel.outputDirectory.setText(outputDirectory);
            File oldProjectFile = projectChooser.getSelectedFile();
            File projectFile = new File(projectDir, oldProjectFile.getName());
            projectChooser.setSelectedFile(projectFile);
            frameMenus.fileMenuRecentFilesMenu.replaceFile(oldProjectFile, projectFile);
            setTitle();
            if (projectFile.exists()) {
                Properties props = MileNixUtilities.importProject(projectFile);
                props.setProperty("directory", directory);
                props.setProperty("outputDirectory", outputDirectory);
                // The remote directory is cleared both in the file and in the engine.
                props.setProperty("remoteDirectory", "");
                engine.setRemoteDirectory("");

                // The other keys read by importProject are kept; only the three updated values
                // change in the rewritten file.
                FileOutputStream fos = new FileOutputStream(projectFile);
                try {
                    props.store(fos, "mileNix Project");
                } finally {
                    fos.close();
                }
            }
            // Pushes the new paths into the engine, then rebuilds the view because the image
            // directory changed.
            ui2Engine();
            initView();
            return true;
        }
        return false;
    }

    public boolean renameImageDirectory(String newImageDirectoryName) throws IOException {
        // When image and output directories are the same, the output directory follows the new
        // name.
        boolean sameDir = settingsWindow.getDirectory().equals(settingsWindow.getOutputDirectory());
        File currentImageDirectory = new File(settingsWindow.getDirectory());
        File newImageDirectory = new File(currentImageDirectory.getParent(), newImageDirectoryName);
        File currentProjectFile = projectChooser.getSelectedFile();
        File projectFile = currentProjectFile;

        // Only settings and the project file are pointed at the new name here; the folder itself
        // isn't renamed in this method.
        settingsWindow.generalPanel.directory.setText(newImageDirectory.getAbsolutePath());
        // Force generalPanel to revalidate its components
        settingsWindow.generalPanel.directory.repaint();
        if (sameDir)
            settingsWindow.generalPanel.outputDirectory.setText(newImageDirectory.getAbsolutePath());

        // if the directory with the currently loaded album project has
        // changed, patch up projectChooser and recent files
        if (currentProjectFile.getParentFile().equals(currentImageDirectory)) {
            projectFile = new File(newImageDirectory, currentProjectFile.getName());
            projectChooser.setSelectedFile(projectFile);
            frameMenus.fileMenuRecentFilesMenu.replaceFile(currentProjectFile, projectFile);
            setTitle();
        }

        if (projectFile.exists()) {
            Properties props = MileNixUtilities.importProject(projectFile);
            props.setProperty("directory", newImageDirectory.getAbsolutePath());
            if (sameDir) props.setProperty("outputDirectory", newImageDirectory.getAbsolutePath());
            props.setProperty("remoteDirectory", "");
            engine.setRemoteDirectory("");

            FileOutputStream fos = new FileOutputStream(projectFile);
            try {
                props.store(fos, "mileNix Project");
            } finally {
                fos.close();
            }
        }
        ui2Engine();
        return true;
    }

    public boolean loadProject(File projectFile) {
        // Clearing editDirectory forces initView to rebuild the view even when the new project
        // uses the same image folder.
        editDirectory = null;
        // The defaults file loads without a save prompt; for other files Cancel in the prompt
        // returns false.
        if (projectFile.equals(defaultProjectFile) || askProjectSave(Msg.get("ui.openProjectMenu")))
            return doLoadProject(projectFile);
        return false;
    }

    /*
     * Tracks ongoing project loading, so a new load waits until the
     * previous one is done.
     */
    WorkCounter configureCounter = new WorkCounter();

    /* Load a project into the engine and the GUI, without asking
     * about unsaved changes.
     */
    private boolean doLoadProject(File projectFile) {

        // Waits until an earlier load has reported done, so two loads never overlap.
        configureCounter.waitForIdle();
        Properties props = null;
        try {
            waitCursor.workStarted();
            if (!projectFile.equals(defaultProjectFile))
                Tracer.getInstance().trace("open project");
            // Keeps loadHints from reading or refreshing the UI while values are being loaded.
            loadingProject = true;
            firePropertyChange(PROJECT_LOADING_PROPERTY, null, null);

            // The loaded values go into a fresh engine, not the current one.
            setupNewEngine();
            props = MileNixUtilities.importProject(projectFile);

            // Plain properties first, then skin and user variables are picked out of the same
            // file.
            BeanBinder.setProperties(engine, props);
            engine.setSkinVariables(MileNixUtilities.getSkinVariables(props));
            engine.setUserVariables(MileNixUtilities.getUserVariables(props));

            File imageDirectory = new File(engine.getDirectory());
            // fix the image directory, if the project file has been moved
            if (engine.getDirectory().length() > 0 && !projectFile.equals(defaultProjectFile) && !imageDirectory.exists()) {
                engine.setDirectory(projectFile.getParentFile().getAbsolutePath());
            }

            // The defaults file also sets Config and the preferences window, and isn't added to
            // recent files or made the current file.
            if (projectFile.equals(defaultProjectFile)) {
                BeanBinder.setProperties(Config.getConfig(), props);
                PropertyBinder.syncUI(props, preferencesWindow);
                BeanBinder.getProperties(Config.getConfig(), preferencesWindow);
            } else {
                frameMenus.fileMenuRecentFilesMenu.addFile(projectFile);
                projectChooser.setSelectedFile(projectFile);
                setTitle();
                statusBar.setText(Msg.get("ui.projectLoaded") + " " + projectFile.getAbsolutePath());
            }

            // A file without a skin key counts as preferences only and still receives hints; a
            // real project's values must win over hints, so hints stay off until the finally
            // block.
            if (!isJustPreferences(props)) loadHints = false;

            // A missing skin can be installed on request; the install callback reloads this same
            // project once the skin is present.
            if (!engine.getSkinDir().exists()) {
                int answer = JOptionPane.showConfirmDialog(this,
                    Msg.get("ui.missingSkin", engine.getSkin()),
                    Msg.get("ui.missingSkinTitle"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.ERROR_MESSAGE
                );
                if (answer == JOptionPane.YES_OPTION) {
                    SkinManager sm = new SkinManager();
                    sm.installSkin(engine.getSkin(),
                        new URL(MileNixSite.getInstance().getSkinDownloadUrl(engine.getSkin())),
                        new Runnable() {

                            @Override
                            public void run() {
                                MileNixFrame.this.doLoadProject(projectFile);
                            }
                        });
                }
            }
            if (!albumExplorer.browserPanel.isVisible()) {
                albumExplorer.setExplorerView();
            }
            // The skin selection made during loading is tagged with its own action command before
            // the skin is selected.
            mainSettingsPanel.skin.setActionCommand("comboBoxChangedDuringProjectLoading");
            mainSettingsPanel.setSelectedSkin(engine.getSkin());

            engine2UI();

            albumExplorer.selectRootFolderInTreeView();

            try {
                // The clean snapshot is taken only after all values are in the engine and the UI,
                // so the freshly loaded project counts as unchanged.
                markAsClean();
            } catch(Exception ex) {
                // OK, just catch program errors
                System.out.println(ex);
            }

            // The flag is cleared before PROJECT_LOADED_PROPERTY fires, so listeners see loading
            // as finished.
            loadingProject = false;
            firePropertyChange(PROJECT_LOADED_PROPERTY, null, null);

            return true;
        } catch (IOException ex) {
            // On failure the UI shows whatever the new engine holds, since the previous engine was
            // already replaced, and false is returned.
            engine2UI();
            setCursor(Cursor.DEFAULT_CURSOR);
            Debug.showErrorDialog(this, ex);
            return false;
        } catch ( Throwable t) {
            statusBar.setText(t.getMessage());
            setCursor(Cursor.DEFAULT_CURSOR);
            Debug.showErrorDialog(this, t);
            return false;
        } finally {
            // Runs on every path: both flags are reset and the counter and the wait cursor are
            // told the work is done.
            loadHints = true;
            loadingProject = false;
            configureCounter.workDone();
            waitCursor.workDone();
        }
    }

    public boolean isLoadingProject() {
        return loadingProject;
    }

    public boolean saveProject(File projectFile) {
        // The extension is appended when missing: "trip" becomes "trip.jap", while "trip.jap"
        // stays as it is.
        String fileName = projectFile.getName();
        if (!fileName.endsWith(PROJECT_EXTENSION)) fileName += PROJECT_EXTENSION;
        projectFile = new File(projectFile.getParentFile(), fileName);
        FileOutputStream fos = null;
        try {
            // The UI is pushed into the engine and the clean snapshot taken before writing, so the
            // snapshot matches what is saved.
            ui2Engine();
            // Reset the clean project settings
            markAsClean();

            ProjectSettings settings = getProjectSettings();
            // Saving as defaults merges Config and preferences values into the main settings and
            // drops the directory settings so the defaults stay portable.
            if (projectFile.equals(defaultProjectFile)) {
                BeanBinder.getProperties(Config.getConfig(), settings.main);
                PropertyBinder.getProperties(preferencesWindow, settings.main);

                // don't save hardcoded directories
                settings.main.remove("directory");
                settings.main.remove("remoteDirectory");
            } else {
                // A project saved inside its own image folder is flagged with ignoreDirectory.
                if (projectFile.getParentFile().equals(new File(engine.getDirectory()))) {
                    settings.main.put("ignoreDirectory", "true");
                }

                frameMenus.fileMenuRecentFilesMenu.addFile(projectFile);
                frameMenus.fileMenuSaveItem.setEnabled(true);
                projectChooser.setSelectedFile(projectFile);
                setTitle();

                // With backups on, the previous file is copied aside first, e.g. trip.jap to
                // trip.jap.bak, replacing an older backup.
                if (preferencesWindow.backupProjects.isSelected() && projectFile.exists()) {
                    File backupFile = new File(projectFile.getParentFile(),
                                    projectFile.getName() + ".bak");
                    IO.copyFile(projectFile, backupFile);
                }
            }
            settings.save(projectFile);
            statusBar.setText(Msg.get("ui.projectSaved") + " " + projectFile.getAbsolutePath());
        } catch (Exception ex) {
            Debug.showErrorDialog(this, ex);
            statusBar.setText(ex.getMessage());
            return false;
        } finally {
            IO.close(fos);
        }
        return true;
    }

    private void importSettingsFromFile(File f) {
        try {
            // A file that can't be read shows the friendly error dialog and leaves the project
            // unchanged.
            importSettings(IO.readPropertyFile(f), f.getAbsolutePath());
        } catch (IOException ex) {
            Debug.showFriendlyErrorDialog(this, ex);
        }
    }

    private boolean isOwningAlbum(String fromPath) {
        try {
            if (!fromPath.startsWith("http:") && !fromPath.startsWith("https:")) return true;
            URL fromURL = new URL(fromPath);
            String fromHost = fromURL.getHost();
            AccountManager mgr = AccountManager.getInstance();
            Enumeration<AccountProfile> e = mgr.getAccounts().elements();
            while (e.hasMoreElements()) {
                AccountProfile ap = e.nextElement();
                try {
                    URL u = new URL(ap.getWebRootURL());
                    if (fromHost.equals(u.getHost())) return true;
                } catch (MalformedURLException ex) {
                    // We ignore bad urls
                }
            }
        } catch (MalformedURLException ex) {
            // fromPath isn't a valid url
        }
        return false;
    }

    private void importSettings(Properties props, String fromPath) {
        // we don't want these settings to end up in this project
        props.remove("directory");
        props.remove("outputDirectory");
        props.remove("accountProfileName");
        props.remove("remoteDirectory");
        String newSkin = props.getProperty("skin");
        if (newSkin != null) engine.setSkin(newSkin);
        // clean props from some skin settings (enabled by skin)
        if (!isOwningAlbum(fromPath)) {
            SkinProperties sp = engine.getSkinProperties();
            String preventCopy = sp.getProperty("preventCopy", "backgroundImageName,logoName,customLink,customLinkText,watermark,googleSiteID,facebookAppId,fotomotoID,shopId,uploadPath,header,footer,headHook,bodyHook,playlist,debugMode,debugVars");
            for (String v : preventCopy.split(" *,\\ *")) {
                props.remove("skin."+v);
            }
        }
        BeanBinder.setProperties(engine, props);
        engine.setSkinVariables(MileNixUtilities.getSkinVariables(props));
        engine.setUserVariables(MileNixUtilities.getUserVariables(props));
        try {
            // Hints are off and loading is on while the skin is selected, so the skin's hints
            // don't overwrite the imported values; both flags are restored afterwards.
            loadHints = false;
            loadingProject = true;
            mainSettingsPanel.setSelectedSkin(engine.getSkin());
        } finally {
            loadHints = true;
            loadingProject = false;
        }

        // For a missing skin the install callback refreshes the UI and reports success, and this
        // method returns so the refresh doesn't happen before the skin is installed.
        if (!engine.getSkinDir().exists()) {
            int answer = JOptionPane.showConfirmDialog(this,
                Msg.get("ui.missingSkin", engine.getSkin()),
                Msg.get("ui.missingSkinTitle"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.ERROR_MESSAGE
            );
            if (answer == JOptionPane.YES_OPTION) {
                SkinManager sm = new SkinManager();
                try {
                    String skin = engine.getSkin();
                    sm.installSkin(skin,
                        new URL(MileNixSite.getInstance().getSkinDownloadUrl(skin)),
                        new Runnable() {

                            @Override
                            public void run() {
                                engine2UI();
                                statusBar.setText(Msg.get("ui.importSettingsDone", fromPath));
                            }
                        });
                } catch (MalformedURLException ex) {
                    Debug.showErrorDialog(this, ex);
                }
                return;
            }
        }
        // The quick refresh detaches the skin combo's listener while reading values, so the import
        // doesn't trigger another skin load.
        engine2UI(true);
        statusBar.setText(Msg.get("ui.importSettingsDone", fromPath));
    }


    /** Name of current project */
    public String getProjectName() {
        File projectFile = projectChooser.getSelectedFile();
        // The parent folder's name made web-safe by IO.webSafe; an unsaved project gives an empty
        // string.
        return projectFile != null ? IO.webSafe(projectFile.getParentFile().getName()) : "";
    }

    /** Dir of current project */
    public File getProjectDir() {
        // Null when the chooser doesn't exist yet or the project is unsaved.
        File projectFile = projectChooser != null ?  projectChooser.getSelectedFile() : null;
        return projectFile != null ? projectFile.getParentFile() : null;
    }

    public ProjectSettings getProjectSettings() {
        // Built from the engine only, so UI edits that ui2Engine hasn't pushed yet are absent.
        return new ProjectSettings(engine);
    }

    public void engine2UI() {
        engine2UI(false);
    }

    void engine2UI(boolean quick) {
        try {
            // The quick variant detaches the skin combo listener so selecting the skin while
            // reading the model doesn't start a skin load; it is re-attached in the finally block.
            if (quick) mainSettingsPanel.skin.removeActionListener(mainSettingsPanel.skinSelectedActionListener);
            Map<String, Object> vars;
            try {
                // The user variables table is cleared and refilled sorted by name through the
                // TreeMap.
                settingsWindow.userVariablesTable.clear();
                vars = new TreeMap<>(engine.getUserVariables());
                settingsWindow.userVariablesTable.putAll(vars);
                binder.readModel(engine);
            } finally {
                if (quick) mainSettingsPanel.skin.addActionListener(mainSettingsPanel.skinSelectedActionListener);
            }

            settingsWindow.videosPanel.videoParametersTable.clear();
            settingsWindow.videosPanel.videoParametersTable.putAll(engine.getVideoParameters());

            // Sync user and skin variables into the skin UI (if any)
            Object ui = getSkinUI();
            if (ui instanceof JComponentHolder) {
                JComponentHolder skinUI = (JComponentHolder)ui;
                PropertyBinder.syncUI(vars, skinUI);
                PropertyBinder.syncUI(engine.getSkinVariables(), skinUI);
            } else if (ui instanceof Parent) {
                FXBinder.syncUI(vars, (Parent) ui);
                FXBinder.syncUI(engine.getSkinVariables(), (Parent) ui);
            } else if (ui instanceof JWebBrowser) {
                WebBinder.syncUI(vars, ((JWebBrowser)ui).getBrowser().getEngine());
                WebBinder.syncUI(engine.getSkinVariables(), ((JWebBrowser)ui).getBrowser().getEngine());
            }
            // After the values, the view may be rebuilt for a new image folder and the enabled
            // states are recomputed.
            initView();
            fixUIdisabling();
            repaint();
        } catch (Exception ex) {
            Debug.showErrorDialog(this, ex);
            statusBar.setText(ex.getMessage());
        }
    }

    /*
     * Called after live settings has been applied to the engine
     */
    void applySettings() {
        // Fires SETTINGS_PROPERTY only when the current settings differ from the last applied
        // snapshot, then stores them; before any snapshot exists nothing fires.
        ui2Engine();

        if (previousProjectSettings != null) {
            try {
                ProjectSettings currentSettings = getProjectSettings();
                if (!currentSettings.unionEquals(previousProjectSettings)) {
                    firePropertyChange(SETTINGS_PROPERTY, false, true);
                }
                previousProjectSettings = currentSettings;
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
            }
        }
    }

    @Override
    public void ui2Engine() throws BeanBinderException {
        ui2Engine(engine);
    }

    public void ui2Engine(AlbumBean engine) throws BeanBinderException {
        // Order: bound fields first, then skin variables from the skin UI by its kind, user
        // variables, video parameters only when their table is enabled, the editor's state, then
        // the preferences.
        binder.writeModel(engine);
        Object ui = getSkinUI();
        if (ui instanceof JComponentHolder) {
            engine.setSkinVariables(PropertyBinder.getProperties((JComponentHolder)ui));
        } else if (ui instanceof Parent) {
            engine.setSkinVariables(FXBinder.getMap((Parent)ui));
        } else if (ui instanceof JWebBrowser) {
            try {
                engine.setSkinVariables(WebBinder.getMap(((JWebBrowser) ui).getBrowser().getEngine()));
            } catch(IOException ex) {
                // An IOException from the web skin UI is rethrown unchecked.
                throw new RuntimeException(ex);
            }
        }
        engine.setUserVariables(settingsWindow.userVariablesTable.getMap());
        if (settingsWindow.videosPanel.videoParametersTable.isEnabled())
            engine.setVideoParameters(settingsWindow.videosPanel.videoParametersTable.getMap());

        // Update bean before saving (and changing selected image)
        albumExplorer.editor.saveState();
        BeanBinder.setProperties(engine, preferencesWindow);
    }


    /** Disable/enable the menus according to what has been selected in comboboxes.
     * Should normally be called immediately after engine is initialized. */
    public void fixUIdisabling() {
        // Save is available only when the project has a file.
        frameMenus.fileMenuSaveItem.setEnabled(projectChooser.getSelectedFile() != null);
        directorySelected();
    }

    void directorySelected() {
        // "selected" needs both an image and an output directory; "ready" additionally needs no
        // generation running. Make and publish also wait while the browser panel rebuilds, and
        // view and publish need files in the output directory.
        boolean selected = (settingsWindow.getDirectory().length() > 0
                && settingsWindow.getOutputDirectory().length() > 0);
        boolean ready = selected && !engine.isMakingAlbum();

        shareWindow.setShareCurrentEnabled(ready);
        albumExplorer.albumManager.infoAction.setEnabled(ready);
        actions.makeAction.setEnabled(ready && !albumExplorer.browserPanel.isRebuilding());
        actions.makeAllAction.setEnabled(ready);
        actions.makeChangesAction.setEnabled(ready);
        actions.embedAlbumAction.setEnabled(ready);
        albumExplorer.slideShowAction.setEnabled(ready);

        boolean hasFiles = albumDirHasFiles();
        actions.viewAlbumAction.setEnabled(selected && hasFiles);
        actions.publishAction.setEnabled(ready && hasFiles && !albumExplorer.browserPanel.isRebuilding());
    }

    private boolean albumDirHasFiles() {
        File dir = new File(settingsWindow.getOutputDirectory());
        // A relative output directory is resolved against the image directory: e.g. image /A/Trip
        // and output "album" give /A/Trip/album.
        if (!dir.isAbsolute()) {
            dir = new File(settingsWindow.getDirectory(), settingsWindow.getOutputDirectory());
        }
        if (dir.exists() && dir.isDirectory()) {
            // Only files accepted by the upload filter count, so a folder holding nothing
            // uploadable counts as empty.
            File files[] = dir.listFiles(new UploadBean.UploadFileFilter());
            return files.length > 0;
        }
        return false;
    }

    public AlbumObject getRoot() {
        return albumExplorer.getRootFolder();
    }

    // Rebuilds the album view when the image directory has changed
    public void initView() {
        File f = new File(settingsWindow.getDirectory());
        // The view is rebuilt only when the image directory differs from the one it was built for,
        // or after loadProject cleared it.
        if (editDirectory == null || !editDirectory.equals(f)) {
            editDirectory = f;
            // The factory's filter is built lazily on first use and stops ignoring the engine's
            // resource directory name; thumbnail caching follows the config at each call.
            AlbumObjectFactory factory = new AlbumObjectFactory(engine) {

                @Override
                public AlbumFileFilter getFilter() {
                    if (filter == null) {
                        filter = new AlbumFileFilter(this.engine);
                        String resName = engine.getResourceDirectory();
                        filter.getIgnoreDirs().remove(resName);
                    }
                    return filter;
                }

                @Override
                public boolean isCacheThumbnails() {
                    return Config.getConfig().isCacheThumbnails();
                }
            };
            factory.setUndoNotifier(undoHandler);
            // Order: the factory is registered, the root built and handed to explorer and settings
            // window, undo history from the old tree dropped, collaboration actions refreshed,
            // then the root change announced and the loaded property updated.
            context.setAlbumObjectfactory(factory);
            AlbumObject root = factory.createInstance(f);
            AlbumObject oldRoot = albumExplorer.getRootFolder();
            albumExplorer.setRootFolder(root);
            settingsWindow.setAlbumObject(root);
            albumExplorer.viewFolder(root);
            undoHandler.discardAllEdits();
            actions.updateCollaborationActions();
            firePropertyChange(ROOT_FOLDER_PROPERTY, oldRoot, root);
            projectLoadedProperty.set(root != null && root.getChildren() != null);
        }
    }

    /**
     * Check if a new version of mileNix is available, and present dialog if necesary.
     */
    void checkForUpdates(boolean onStartup) {
        // Runs on a daemon thread with a status text removed in finally. A newer published version
        // prompts the user, and Yes opens the upgrade page and calls doExit; on startup an
        // up-to-date result or an error stays silent.
        updateCheckerThread = new Thread("UpdateChecker") {
            @Override
            public void run() {
                try {
                    statusBar.pushText(Msg.get("ui.updateCheckInfo"));
                    String padVersion = MileNixSite.getTrueInstance().getClientVersion();
                    String version = AlbumBean.getInternalVersion();
                    if (new VersionNumber(padVersion).compareTo(new VersionNumber(version)) > 0) {
                        LicenseManagerImpl mgr = (LicenseManagerImpl) MileNixContext.getInstance().getLicenseManager();
                        String msg = Msg.get(
                                "ui.newUpdateAvailable",
                                padVersion,
                                (mgr.isLicenseValidFor(padVersion) ? Msg.get("ui.freeUpdate")
                                        : Msg.get("ui.updateNotFree")));
                        int answer = JOptionPane.showConfirmDialog(
                                MileNixFrame.this, msg, Msg.get("ui.checkForUpdatesTitle"), JOptionPane.YES_NO_OPTION,
                                JOptionPane.INFORMATION_MESSAGE);
                        if (answer == JOptionPane.YES_OPTION) {
                            String uic = "";
                            // The license's identifier is appended as a query parameter only when
                            // the license is valid and has one.
                            if (mgr.isLicenseValid() && mgr.getUIC() != null) uic = "&uic=" + mgr.getUIC();
                            BrowserLauncher.openURL(MileNixSite.getTrueInstance().getUpgradeUrl() + "?utm_source=client&utm_medium=yesButton&utm_campaign=checkForUpdatesDialog" + uic);
                            doExit();
                        }
                    } else if (!onStartup) {
                        String msg = Msg.get("ui.versionIsCurrentInfo");
                        JOptionPane.showMessageDialog(MileNixFrame.this, msg, Msg.get("ui.checkForUpdates"),
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                } catch (Exception ex) {
                    if (!onStartup)
                        JOptionPane.showMessageDialog(MileNixFrame.this, ex.toString(),
                                Msg.get("ui.checkForUpdatesTitle"), JOptionPane.ERROR_MESSAGE);
                } finally {
                    statusBar.popText(Msg.get("ui.updateCheckInfo"));
                }
            }
        };
        updateCheckerThread.setDaemon(true);
        updateCheckerThread.start();
    }

    void prepareWindow(Window win) {
        // A window already showing is only brought to the front; otherwise it is packed, capped at
        // the screen size and centred over this frame, e.g. a 600x400 window over a 1200x800 frame
        // at (0, 0) lands at (300, 200).
        if (win.isShowing()) {
            win.toFront();
            return;
        }
        win.pack();
        Dimension windowPreferedSize = win.getPreferredSize();
        Dimension assignedSize = min(
            windowPreferedSize,
            Toolkit.getDefaultToolkit().getScreenSize()
        );
        Rectangle appBounds = getBounds();
        win.setSize(assignedSize);
        int xpos = (appBounds.width - assignedSize.width) / 2 + appBounds.x;
        int ypos = (appBounds.height - assignedSize.height) / 2 + appBounds.y;
        win.setLocation(xpos, ypos);
    }

    /** Position a window centered over this frame and show it */
    public void show(Window win) {
        // Positions and sizes the window as above, then shows it.
        prepareWindow(win);
        win.setVisible(true);
    }

    public static void centerRelativeTo(Component comp, Component ref) {
        // ref must be showing on screen, because getLocationOnScreen is used; comp's current size
        // is used, so pack or size it first.
        Point refLoc = ref.getLocationOnScreen();
        Dimension refSize = ref.getSize();
        Dimension compSize = comp.getSize();
        int xpos = (refSize.width - compSize.width) / 2 + refLoc.x;
        int ypos = (refSize.height - compSize.height) / 2 + refLoc.y;
        comp.setLocation(xpos, ypos);
    }

    private Dimension min(Dimension d1, Dimension d2) {
        // Minimum on each axis separately: 1600x900 and 1920x1080 give 1600x900.
        int minWidth = d1.width < d2.width ? d1.width : d2.width;
        int minHeight = d1.height < d2.height ? d1.height : d2.height;
        return new Dimension(minWidth, minHeight);
    }

    public class MileNixFrameActions {
        public MileNixFrameActions() {
            // Runs after all action fields below have been initialised, because field initializers
            // run before the constructor body.
            Msg.maintainTranslated(this);
            // Sign-in changes switch the collaboration actions between attach, detach and
            // sign-in-first.
            SignInManager.getInstance().addPropertyChangeListener("signIn", new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    updateCollaborationActions();
                }
            });
        }

        @Text("ui.reloadSkin")
        Action reloadSkinAction = new AbstractAction() {
            {
                // Menu shortcut key plus R.
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                reloadSkin();
            }
        };

        @ToolTipText("ui.attachInboxToolTip")
        @Icon("20x20/collaborative-attach.svg")
        private Action getAccountAction = new AbstractAction(Msg.get("ui.attachInbox",
                Msg.get("ui.userName").toLowerCase() + "@milenix.net")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                ensureSignedIn(Msg.get("ui.attachInbox", Msg.get("ui.userName").toLowerCase() + "@milenix.net"), attachAction);
            }
        };

        @ToolTipText("ui.attachInboxToolTip")
        @Icon("20x20/collaborative-attach.svg")
        private Action attachAction = new AbstractAction(Msg.get("ui.attachInbox", Msg.get("ui.userName").toLowerCase() + "@milenix.net")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Attaches in the background; setEnabled here resolves to the enclosing action,
                // since SwingWorker has none. The confirmation appears only when get() throws
                // nothing; an ExecutionException shows its cause.
                new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        progressSpinner.workStarted();
                        setEnabled(false);
                        CollaborationBean cb = new CollaborationBean();
                        cb.attachInbox(getRoot(), getSignedInAccountProfile());
                        return null;
                    }

                    @Override
                    protected void done() {
                        setEnabled(true);
                        progressSpinner.workDone();
                        updateCollaborationActions();
                        try {
                            get();

                            JOptionPane.showMessageDialog(MileNixFrame.this, Msg.get("ui.attachInboxConfirmation", getAttachedEmail(), getRoot().getName()),
                                Msg.get("ui.attachInbox", getAttachedEmail()), JOptionPane.INFORMATION_MESSAGE);

                        } catch (InterruptedException ex) {
                        } catch (ExecutionException ex) {
                            Debug.showFriendlyErrorDialog(MileNixFrame.this, ex.getCause());
                        }
                    }
                }.execute();
            }
        };

        @Icon("20x20/collaborative-detach.svg")
        private Action detachAction = new AbstractAction(Msg.get("ui.detachInbox", Msg.get("ui.userName").toLowerCase() + "@milenix.net")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Same pattern as attaching: disabled while working, re-enabled and refreshed in
                // done, and a failure shows its cause.
                new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        progressSpinner.workStarted();
                        setEnabled(false);
                        CollaborationBean cb = new CollaborationBean();
                        cb.detachInbox(getRoot(), getAttachedAccountProfile());
                        return null;
                    }

                    @Override
                    protected void done() {
                        setEnabled(true);
                        progressSpinner.workDone();
                        updateCollaborationActions();
                        try {
                            get();
                        } catch (InterruptedException ex) {
                        } catch (ExecutionException ex) {
                            Debug.showFriendlyErrorDialog(MileNixFrame.this, ex.getCause());
                        }
                    }
                }.execute();
            }
        };

        /**
         * One menu and toolbar slot whose target updateCollaborationActions switches between
         * attach, detach and the sign-in-first action.
         */
        public AliasAction attachDetachAction = new AliasAction(attachAction);

        @Text("ui.fetchNewObjects")
        @Icon("20x20/collaborative-fetch.svg")
        Action fetchNewObjectsAction = new AbstractAction() {
            // The project is captured at click time so done() ends work on that same project even
            // if the selection changes meanwhile.
            AlbumProject currentProject;

            @Override
            public void actionPerformed(ActionEvent e) {
                currentProject = albumExplorer.albumManager.getCurrentProject();
                new SwingWorker<Integer, String>() {
                    // Shared between the background step and done(), so done() can disconnect
                    // whatever the background step connected.
                    CollaborationBean cb = new CollaborationBean();

                    @Override
                    protected void process(List<String> chunks) {
                        // Published messages are shown in order; the last one in each batch stays
                        // on the status bar.
                        for (String msg : chunks) {
                            statusBar.setText(msg);
                        }
                    }

                    @Override
                    protected Integer doInBackground() throws Exception {
                        currentProject.workStarted();
                        setEnabled(false);
                        publish(Msg.get("ui.checkingObjects", getRoot().getName()));
                        AccountProfile ap = getAttachedAccountProfile();
                        cb.connect(ap);
                        List<RemoteFile> newObjects = cb.listNewObjects(ap, getRoot());
                        int objectCount = newObjects.size();
                        // Objects are fetched only when the listing found any; the count is
                        // returned either way.
                        if (objectCount > 0) {
                            publish(Msg.get("ui.fetchingObjects", Integer.valueOf(objectCount), getRoot().getName()));
                            cb.fetchNewObjects(newObjects, getRoot());
                        }
                        publish(Msg.get("edit.doneInfo"));
                        return objectCount;
                    }

                    @Override
                    protected void done() {
                        // Runs after success or failure, so the connection is always closed and
                        // the action re-enabled.
                        cb.disconnect();
                        setEnabled(true);
                        currentProject.workDone();
                        updateCollaborationActions();
                        try {
                            get();
                        } catch (InterruptedException ex) {
                        } catch (ExecutionException ex) {
                            Debug.showFriendlyErrorDialog(MileNixFrame.this, ex.getCause());
                        }
                    }
                }.execute();
            }
        };

        private void updateCollaborationActions() {
            // With an attached inbox, detach is shown under that address, and detach, invite and
            // fetch are enabled only when an account profile for it can be found. Otherwise invite
            // and fetch are off and attach is shown when signed in, or the sign-in-first action
            // when not.
            if (getRoot() != null) {
                String email = getAttachedEmail();
                if (email != null) {
                    detachAction.putValue(Action.NAME, Msg.get("ui.detachInbox", email));
                    attachDetachAction.setAction(detachAction);
                    boolean found = getAttachedAccountProfile() != null;
                    detachAction.setEnabled(found);
                    inviteAction.setEnabled(found);
                    fetchNewObjectsAction.setEnabled(found);
                    return;
                }
            }
            inviteAction.setEnabled(false);
            fetchNewObjectsAction.setEnabled(false);
            String username = getRoot() != null ? (String)getRoot().getProperties().get("inboxUserName") : null;
            if (username == null) {
                SignInManager siMgr = SignInManager.getInstance();
                if (siMgr.isSignedIn()) {
                    username = siMgr.getUserName();
                    // The attach name uses the signed-in user's lowercased name with the fixed
                    // mail domain.
                    attachAction.putValue(Action.NAME, Msg.get("ui.attachInbox", username.toLowerCase() + "@milenix.net"));
                    attachDetachAction.setAction(attachAction);
                } else {
                    attachDetachAction.setAction(getAccountAction);
                    username = Msg.get("ui.userName");
                }
            }
        }

        @Text("ui.invite")
        @ToolTipText("ui.inviteTooltip")
        @Icon("20x20/collaborative-invite.svg")
        Action inviteAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String body = Msg.get("ui.inviteMailBody", getAttachedEmail(), getRoot().getName());
                // URLEncoder writes spaces as "+", which a mailto address would keep literally, so
                // they become %20; e.g. "Summer trip" becomes Summer%20trip.
                body = URLEncoder.encode(body, StandardCharsets.UTF_8).replace("+", "%20");
                try {
                    Desktop.getDesktop().mail(new URI("mailto:?reply-to=" + getAttachedEmail() + "&subject=" + URLEncoder.encode(getRoot().getName(), StandardCharsets.UTF_8).replace("+", "%20") + "&body=" + body));
                } catch (IOException | URISyntaxException ex) {
                    Debug.showErrorDialog(MileNixFrame.this, ex);
                }
            }
        };

        String getAttachedEmail() {
            // The lowercased inbox user name with the fixed mail domain, or null when the root has
            // no inbox user name.
            String inboxUserName = (String)getRoot().getProperties().get("inboxUserName");

            if (inboxUserName != null) {
                return inboxUserName.toLowerCase() + "@milenix.net";
            }

            return null;
        }

        private AccountProfile getAttachedAccountProfile() {
            AccountProfile ap = null;
            // Looks up a saved account by inbox user name; if none exists and that name is the
            // signed-in user, a profile is built from the sign-in, otherwise null is returned.
            String inboxUserName = (String)getRoot().getProperties().get("inboxUserName");
            if (inboxUserName != null) {
                AccountManager mgr = AccountManager.getInstance();
                ap = mgr.findMileNixAccountByUserName(inboxUserName);
                if (ap == null) {
                    // If this is the signed in user, create account profile for it
                    SignInManager smgr = SignInManager.getInstance();
                    if (inboxUserName.equals(smgr.getUserName())) {
                        return getSignedInAccountProfile();
                    }
                }
            }
            return ap;
        }

        private AccountProfile getSignedInAccountProfile() {
            // Null when no one is signed in.
            AccountProfile ap = null;
            SignInManager smgr = SignInManager.getInstance();
            if (smgr.isSignedIn()) {
                ap = new AccountProfile();
                // Example: for user "u" the profile connects by SFTP on port 22 to u.milenix.net
                // and is named "u.milenix.net - u".
                ap.setProtocol(TransferProtocol.sftp);
                ap.setFtpServer(smgr.getUserName()+".milenix.net");
                ap.setFtpPort(22);
                ap.setFtpUser(smgr.getUserName());
                ap.setFtpPassword(smgr.getPassword());
                ap.setName(ap.getFtpServer()+" - "+ap.getFtpUser());
            }
            return ap;
        }

        @Text("ui.downloadSkins")
        @ToolTipText("ui.downloadSkinsToolTip")
        Action downloadMoreSkinsAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // A failure to open the browser is shown as a message box.
                    BrowserLauncher
                            .openURL(MileNixSite.getInstance().getSkinsUrl()
                                    + "?utm_source=client&utm_medium=mileNixWeb&utm_campaign=helpMenu");
                } catch (IOException ex) {
                    messageBox(ex.getMessage(), 32);
                }
            }
        };

        @Icon("14x14/sign-in.svg")
        Action signInAction = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                SignInManager.getInstance().showDialog();
            }
        };

        Action signOutAction = new AbstractAction() {
            {
                // Menu shortcut key plus Shift plus Q.
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Q, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // The toolbar button goes back to sign-in before the sign-out is carried out.
                toolBars.signInOutButton.setAction(actions.signInAction);
                SignInManager.getInstance().doSignOut();
            }
        };

        @Icon("20x20/help.svg")
        Action helpAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Local help is used when installed, otherwise the online help page.
                    File localHelp = new File(cfg.progDir, "help/index.html");
                    if (localHelp.exists()) {
                        BrowserLauncher.openLocal(localHelp);
                    } else {
                        BrowserLauncher.openURL(MileNixSite.getInstance().getHelpUrl()
                                + "?referrer=milenixHelpButton&utm_source=client&utm_medium=helpButton&utm_campaign=client");
                    }
                } catch (IOException ex) {
                    messageBox(ex.getMessage(), 32);
                }
            }
        };

        @Text(value = "ui.importPublishedAlbum", postfix = "...")
        public Action importPublishedAlbum = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Tracer.getInstance().trace("import published album");
                // The download wizard is positioned, its connect step started, and only then
                // shown.
                JPublishWizard pw = new JDownloadWizard(context);
                prepareWindow(pw);
                pw.accountsStep.connectAction.actionPerformed(null);
                pw.setVisible(true);
            }
        };

        @Text("ui.closeProjectMenu")
        public Action closeProjectAction = new AbstractAction() {
            {
                // Menu shortcut key plus W.
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                closeProject();
            }
        };

        @Text("ui.makeAlbum")
        @Icon("16x16/btn-make.svg")
        public Action makeAction = new AbstractAction() {
            {
                // Default disabled
                setEnabled(false);
                // F9; starts disabled until directorySelected finds both directories set.
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                makeAlbum(null);
            }
        };

        @Text("ui.makeChanges")
        @ToolTipText("ui.makeAlbumToolTip")
        public Action makeChangesAction = new AbstractAction() {

            {
                // Default disabled
                setEnabled(false);
                // Alt+F9 makes only changes by passing true.
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F9, InputEvent.ALT_MASK));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                makeAlbum(new Boolean(true));
            }
        };

        @Text("ui.makeAll")
        @ToolTipText("ui.rebuildAllToolTip")
        Action makeAllAction = new AbstractAction() {

            {
                // Default disabled
                setEnabled(false);
                // Shift+F9 rebuilds everything by passing false.
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F9, InputEvent.SHIFT_MASK));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                makeAlbum(new Boolean(false));
            }
        };

        @Text("ui.settings")
        @Icon("16x16/btn-settings.svg")
        public Action settingsAction = new AbstractAction() {

            {
                // F4 shows the settings window centred over the frame.
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                Tracer.getInstance().trace("show settings");
                show(settingsWindow);
            }
        };

        /**
         * Its name says whether a skin settings UI exists; setEnabled re-derives the name so the
         * label follows skin loading.
         */
        @Icon("16x16/btn-settings.svg")
        public Action skinSettingsAction = new MultilingualAction() {
            {
                // Default disabled until skin is loaded
                setEnabled(false);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // Opens or brings forward the settings window on its skin panel; does nothing when
                // there is no skin UI.
                if (getSkinUI() != null) {
                    if (!settingsWindow.isShowing()) {
                        settingsWindow.pack();
                        settingsWindow.setVisible(true);
                    }
                    Tracer.getInstance().trace("show skin settings");
                    settingsWindow.buttonBarPane.show(settingsWindow.skinSettingsPanel);
                    settingsWindow.toFront();
                }
            }

            @Override
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                languageUpdated();
            }

            @Override
            public void languageUpdated() {
                putValue(Action.NAME, getSkinUI() != null
                    ? Msg.get("ui.skinSettings", engine.getSkin())+"..."
                    : Msg.get("ui.noSkinSettings"));
            }
        };

        @ToolTipText(value = "skinInfo.title", postfix = "...")
        @Icon("16x16/info.svg")
        public Action skinInfoAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Created on first use and reused afterwards.
                if (skinInfoFrame == null) {
                    skinInfoFrame = new JSkinInfo(MileNixContext.getInstance());
                }
                show(skinInfoFrame);
                skinInfoFrame.toFront();
            }
        };

        @Icon("20x20/btn-view-uploaded.svg")
        public Action viewRemoteAlbumAction = new AbstractAction() {
            {
                //Default disabled
                setEnabled(false);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // Alt forces the external browser; otherwise the config decides. A null event
                // counts as no Alt.
                boolean altDown = e != null && (e.getModifiers() & ActionEvent.ALT_MASK) != 0;
                AlbumObjectProperties props = albumExplorer.getRootFolder().getProperties();
                String url = (String)props.get("albumURL");
                if (altDown)
                    openInBrowser(url, false);
                else
                    openInBrowser(url);
            }
        };

        @Text("ui.preview")
        @ToolTipText("ui.viewAlbumToolTip")
        @Icon("20x20/btn-view.svg")
        public Action viewAlbumAction = new AbstractAction() {
            {
                //Default disabled
                setEnabled(false);
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Alt forces the external browser; a null event counts as no Alt.
                    boolean altDown = e != null && (e.getModifiers() & ActionEvent.ALT_MASK) != 0;
                    Tracer.getInstance().trace("preview album");
                    final File indexFile = getIndexFile();
                    // With no index page yet, the user may make changes first; a one-shot listener
                    // opens the result once generation finishes, closes the progress dialog and
                    // removes itself.
                    if (!indexFile.exists()) {
                        int answer = JOptionPane.showConfirmDialog(MileNixFrame.this, Msg.get("ui.albumNotFoundInfo"), Msg.get("ui.preview"),
                                JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
                        if (answer != JOptionPane.YES_OPTION)
                            return;
                        MileNixFrame.this.addMileNixListener(new MileNixAdapter() {

                            @Override
                            public void albumCreationFinished(MileNixEvent e) {
                                try {
                                    if (altDown)
                                        openInBrowser(indexFile.toURI().toURL(), false);
                                    else
                                        openInBrowser(indexFile.toURI().toURL(), null);
                                } catch (MalformedURLException ex) {
                                    throw new RuntimeException(ex);
                                }
                                progressDialog.dispose();
                                MileNixFrame.this.removeMileNixListener(this);
                            }
                        });
                        makeChangesAction.actionPerformed(e);
                    } else {
                        // The preview operation must check whether flash
                        // preview is allowed
                        setAllowFlashPreview(cfg.isAllowFlashPreview(), false);
                        if (altDown)
                            openInBrowser(indexFile.toURI().toURL(), false);
                        else
                            openInBrowser(indexFile.toURI().toURL(), null);
                    }
                } catch(Exception ex) {
                    Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };

        Action showShareWindowAction = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                show(shareWindow);
            }
        };

        @Text(value = "ui.publishPanel", postfix = "...")
        Action showPublishWindowAction = new AbstractAction() {

            {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // An open wizard is brought forward unless Shift is held, which opens a new one.
                if (publishWizard != null && publishWizard.isShowing()
                    && (e.getModifiers() & ActionEvent.SHIFT_MASK) == 0) {

                    publishWizard.toFront();

                    // Since the window was already visible,
                    // we go no further.

                    return;
                }
                publishWizard = new JPublishWizard(context);
                show(publishWizard);
            }
        };

        @Text("ui.upload")
        @ToolTipText("ui.publishToolTip")
        @Icon("20x20/upload.svg")
        public Action publishAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {

                AccountManager manager = AccountManager.getInstance();
                AccountProfile currentAccount = manager.findCurrentAccount(engine);
                // If we have an account on another site than MyMilenix, use the Wizard
                boolean externalAccount = currentAccount != null && !currentAccount.isMyjalbum();

                boolean altDown = e != null && (e.getModifiers() & ActionEvent.ALT_MASK) != 0;
                boolean shiftDown = e != null && (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
                // Shift with existing accounts opens the full wizard instead of the quick path.
                if (manager.hasAccounts() && shiftDown) {
                    actions.showPublishWindowAction.actionPerformed(e);
                } else if (manager.hasAccounts()) {
                    // The UI is pushed into the engine first so the output directory checked below
                    // is current.
                    ui2Engine();    // To init correct outputdir
                    File dir = engine.getInterpretedOutputDirectory();
                    if (!dir.isDirectory()) {
                        JOptionPane.showMessageDialog(MileNixFrame.this, Msg.get("publish.invalidOutputDirectoryError"), Msg.get("publish.publishAlbumTitle"), JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                    Tracer.getInstance().trace("open quick publish window");
                    JPublishWizard pw = new JPublishWizard(context);
                    prepareWindow(pw);
                    pw.accountsStep.connectAction.actionPerformed(null);
                    // Quick upload happens without Alt for a mileNix account, or with Alt for an
                    // external one. The two other cases show the wizard.
                    if (!(altDown ^ externalAccount)) {
                        pw.publishStep.smartUploadAction.actionPerformed(null);
                    } else {
                        show(pw);
                    }
                } else {
                    // With no accounts yet, the user picks between mileNix and their own site.
                    JButton toMilenix = new JButton(Msg.get("upload.toMilenixNet"), Icons.get("dor-32-gradient", 24));
                    toMilenix.addActionListener(new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent e2) {
                            // The button closes the option dialog that holds it before acting,
                            // since the dialog is modal.
                            getDialogAncestor((JButton)e2.getSource()).setVisible(false);
                            getDialogAncestor((JButton)e2.getSource()).dispose();
                            // publishAction itself is passed as the action to run once sign-in is
                            // confirmed.
                            ensureSignedIn(Msg.get("ui.upload"), actions.publishAction);
                        }
                    });

                    JButton toOwnSite = new JButton(Msg.get("upload.toOwnWebSite"), Icons.get("earth-24", 24));
                    toOwnSite.addActionListener(new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent e2) {
                            getDialogAncestor((JButton)e2.getSource()).setVisible(false);
                            getDialogAncestor((JButton)e2.getSource()).dispose();
                            // The wizard opened here is the new one held in publishWizard, which
                            // then receives a new blank account.
                            actions.showPublishWindowAction.actionPerformed(e);
                            publishWizard.accountsStep.addAccount(new AccountProfile(Msg.get("publish.NewAccount")));
                        }
                    });

                    // check for a partner configuration
                    try {
                        // An optional partner file can replace the first button with a partner's
                        // name and icon, and pre-fills server and protocol on the new account when
                        // given.
                        File signupFile = new File(Config.getConfig().progDir, "system/signup.properties");
                        if (signupFile.exists()) {
                            Map props = IO.readPropertyFile(signupFile);
                            final String pName = (String) props.get("partnerName");
                            final String pIconUrl = (String) props.get("partnerIconUrl");
                            final String pServerName = (String) props.get("partnerServerName");
                            final String pProtocol = (String) props.get("partnerProtocol");

                            // A partner configuration with a name and an icon replaces the mileNix
                            // button.
                            if (pName != null && pIconUrl != null) {
                                toMilenix = new JButton(pName, new ImageIcon(new URL(pIconUrl)));
                                toMilenix.addActionListener(new ActionListener() {

                                    @Override
                                    public void actionPerformed(ActionEvent e2) {
                                        getDialogAncestor((JButton)e2.getSource()).setVisible(false);
                                        getDialogAncestor((JButton)e2.getSource()).dispose();
                                        actions.showPublishWindowAction.actionPerformed(e);
                                        AccountProfile ap = new AccountProfile(Msg.get("publish.NewAccount"));
                                        if (pServerName != null)
                                            ap.setFtpServer(pServerName);
                                        if (pProtocol != null)
                                            ap.setProtocol(TransferProtocol.valueOf(pProtocol));
                                        publishWizard.accountsStep.addAccount(ap);
                                        publishWizard.accountsStep.ftpUser.requestFocusInWindow();
                                    }
                                });
                            }
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace(System.err);
                    }

                    // The two buttons serve as the dialog's options; each closes the dialog itself
                    // when clicked.
                    JOptionPane.showOptionDialog(MileNixFrame.this, Msg.get("upload.destinationQuestion"), Msg.get("ui.upload"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new Object[]{toMilenix, toOwnSite}, toMilenix);
                }
            }
        };

        @Text("ui.embedAlbum")
        @ToolTipText
        @Icon("16x16/embed.svg")
        public Action embedAlbumAction = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // A new dialog is built on each use, centred on the frame.
                JSmartDialog dialog = new JSmartDialog(MileNixFrame.this, Msg.get("ui.embedAlbum"));
                JEmbedPanel embedPanel = new JEmbedPanel(context);
                embedPanel.setBorder(null);
                dialog.getContentPane().add(embedPanel);
                dialog.pack();
                dialog.setLocationRelativeTo(MileNixFrame.this);
                dialog.setVisible(true);
            }

        };

        Action showPreferencesWindowAction = new AbstractAction() {
            {
                // Menu shortcut key plus comma.
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                Tracer.getInstance().trace("show preferences");
                show(preferencesWindow);
            }
        };

        Action showConsoleWindowAction = new AbstractAction() {
            {
                // F7.
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                console.setVisible(true);
            }
        };

        @Text(value = "ui.activateLicense", postfix = "...")
        Action activateLicenseAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                LicenseManagerImpl mgr = (LicenseManagerImpl) MileNixFrame.this.context.getLicenseManager();
                mgr.activateLicense();
            }
        };

        @Text(value = "ui.detachLicense", postfix = "...")
        Action detachLicenseAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                LicenseManagerImpl mgr = (LicenseManagerImpl) MileNixFrame.this.context.getLicenseManager();
                // The license is detached only after Yes.
                int answer = JOptionPane.showConfirmDialog(MileNixFrame.this, Msg.get("ui.detachLicenseConfirmation", mgr.getUserName()), Msg.get("ui.detachLicense"), JOptionPane.YES_NO_OPTION);
                if (answer == JOptionPane.YES_OPTION) mgr.detachLicense();
            }
        };

        @Text("ui.contextHelp")
        Action contextHelpAction = new AbstractAction() {
            {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // F1 opens the help for whichever window is active, not only this frame.
                KeyboardFocusManager keyboardFocusManager =
                      KeyboardFocusManager.getCurrentKeyboardFocusManager();
                Window active = keyboardFocusManager.getActiveWindow();
                ContextHelp.getInstance().getContext(active).getHelpAction().actionPerformed(null);
            }
        };
    }

    private static Window getDialogAncestor(Component c) {
        // The nearest enclosing Dialog, or null; used by buttons placed in an option pane to close
        // their own dialog.
        for (Container p = c.getParent(); p != null; p = p.getParent()) {
            if (p instanceof Dialog) {
                return (Dialog)p;
            }
        }
        return null;
    }

    public class MileNixFrameButtons {
        public static final int MARGIN = 8;
        private JToolBar leftToolBar = new JToolBar();
        /**
         * Starts on the sign-in action; the sign-in listener in init switches it to sign-out and
         * back.
         */
        public JButton signInOutButton = new JToolBarButton(actions.signInAction);

        public JNotificationsButton notificationButton = new JNotificationsButton(albumExplorer.notificationButtonAction);

        JLinkLabel pricingLink = new JLinkLabel(MileNixSite.getInstance().getPricingUrl() + "/?utm_source=client&utm_medium=pricingLink&utm_campaign=mainWindow", Msg.get("ui.pricing"));

        public JComponent getLeftToolBar() {
            return leftToolBar;
        }

        MileNixFrameButtons() {
            init();
        }

        private void init() {
            leftToolBar.setFloatable(false);
            leftToolBar.add(Box.createHorizontalStrut(4));
            leftToolBar.add(signInOutButton);
            leftToolBar.add(Box.createHorizontalStrut(8));
            leftToolBar.add(pricingLink);
             leftToolBar.add(Box.createHorizontalStrut(16));

             leftToolBar.add(notificationButton);
             // The notification count is shown as the button's badge whenever the manager's
             // old-notifications size changes.
             getNotificationManager().addPropertyChangeListener("oldNotificationsSize", new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        notificationButton.setNotifications((Integer)evt.getNewValue());
                    }
                });
            // Shared by sign-in and license changes, both of which affect whether the pricing link
            // shows.
            PropertyChangeListener listener = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    refreshPricingLinkState();
                }

            };
            SignInManager.getInstance().addPropertyChangeListener("signIn", listener);
            // On sign-in changes the sign-out label gets the user name, the button switches
            // action, and collaboration polling is enabled for all listed projects or disabled.
            SignInManager.getInstance().addPropertyChangeListener("signIn", (PropertyChangeEvent evt) -> {
                actions.signOutAction.putValue(Action.NAME, Msg.get("ui.signOutUser", SignInManager.getInstance().getUserName()));
                signInOutButton.setAction(evt.getNewValue() == Boolean.TRUE ? actions.signOutAction : actions.signInAction);
                if (evt.getNewValue() == Boolean.TRUE) {
                    CollaborationBean.enablePolling(albumExplorer.albumManager.getProjects());
                } else {
                    CollaborationBean.disablePolling();
                }
            });
            context.getLicenseManager().addPropertyChangeListener("licenseValid", listener);

            // Sets the link's initial visibility, since no change event has fired yet.
            refreshPricingLinkState();
        }
        void refreshPricingLinkState() {
            // Visible only when the user is neither signed in nor licensed.
            pricingLink.setVisible(!SignInManager.getInstance().isSignedIn()
                && ! context.getLicenseManager().isLicenseValid());
        }

        void setTexts() {
            pricingLink.setText(Msg.get("ui.pricing"));
        }
    }

    class MileNixFrameMenus {

        final JMenuBar mainMenuBar = new JMenuBar();

        final JMenu fileMenu = new JMenu();
        final JMenuItem fileMenuNewItem = new JMenuItem();
        final JMenuItem fileMenuOpenItem = new JMenuItem();
        final JFileListMenu fileMenuRecentFilesMenu = new JFileListMenu(RecentProjectFiles.getInstance());
        final JMenu importMenu = new JMenu();
        final JMenuItem importMenuImportPublishedAlbumItem = new JMenuItem(actions.importPublishedAlbum);
        final JMenuItem importMenuImportSettingsItem = new JMenuItem();
        final JMenuItem importMenuImportPublishedSettingsItem = new JMenuItem();
        final JMenuItem importMenuImportDefaultSettingsItem = new JMenuItem();

        final JMenuItem fileMenuCloseItem = new JMenuItem(actions.closeProjectAction);
        final JMenuItem fileMenuSaveItem = new JMenuItem();
        final JMenuItem fileMenuSaveAsItem = new JMenuItem();
        final JMenuItem fileMenuSaveAsDefaultItem = new JMenuItem();
        final JMenuItem fileMenuPrintItem = new JMenuItem(new MenuAction(albumExplorer.printAction));
        final JMenuItem fileMenuExitItem = new JMenuItem();

        final JMenu editMenu = new JMenu();
        final JMenu viewMenu = new JMenu();
        final JMenuItem viewMenuAddressBarItem = new JCheckBoxMenuItem(albumExplorer.addressBarAction);
        final JMenuItem viewMenuFilterBarItem = new JCheckBoxMenuItem(albumExplorer.filterBarAction);
        final JMenuItem viewMenuLargeThumbnailsItem = new JCheckBoxMenuItem(albumExplorer.largeThumbnailsAction);
        final JMenuItem viewMenuHideExcludedItem = new JCheckBoxMenuItem(albumExplorer.hideExcludedAction);
        final JMenu viewMenuLabelTypeSubMenu = new JMenu();
        final JMenu viewMenuZoomSubMenu = new JMenu();
        final JMenu viewMenuOrderBySubMenu = new JMenu();
        final JMenu viewMenuOrderFoldersBySubMenu = new JMenu();
        final JMenuItem viewMenuRefreshItem = new JMenuItem(albumExplorer.refreshAction);
        final JMenu organizeMenu = new JMenu();

        final JMenu albumMenu = new JMenu();
        final JMenuItem albumMenuMakeAlbumItem = new JMenuItem(new MenuAction(actions.makeAction));
        final JMenuItem albumMenuMakeAllItem = new JMenuItem(actions.makeAllAction);
        final JMenuItem albumMenuMakeChangesItem = new JMenuItem(actions.makeChangesAction);
        final JMenuItem albumMenuViewAlbumItem = new JMenuItem(actions.viewAlbumAction);
        final JMenuItem albumMenuEmbedAlbumItem = new JMenuItem(new MenuAction(actions.embedAlbumAction));
        final JMenuItem albumMenuSettingsItem = new JMenuItem(new MenuAction(actions.settingsAction));

        final JMenu toolsMenu = new JMenu();
        final JMenuItem toolsMenuRunSlideshowItem = new JMenuItem(albumExplorer.slideShowAction);
        final JMenuItem toolsMenuShareMenuItem = new JMenuItem(actions.showShareWindowAction);
        final JMenuItem toolsMenuPublishMenuItem = new JMenuItem(actions.showPublishWindowAction);
        final JMenu openDirectoriesMenu = new JMenu();
        final JMenuItem openSkinDirectoryMenuItem = new JMenuItem();
        final JMenuItem openProgramDirectoryMenuItem = new JMenuItem();
        final JMenuItem openConfigDirectoryMenuItem = new JMenuItem();
        final JMenuItem openImageDirectoryMenuItem = new JMenuItem();
        final JMenuItem openOutputDirectoryMenuItem = new JMenuItem();
        final JMenu toolsMenuExternalToolsSubMenu = new JExternalToolsMenu(MileNixFrame.this);

        final JMenuItem toolsMenuPreferencesMenuItem = new JMenuItem(actions.showPreferencesWindowAction);

        final JMenu helpMenu = new JMenu();
        final JMenuItem helpMenuCheckForUpdates = new JMenuItem();
        final JMenuItem helpMenuTopicsItem = new JMenuItem();
        final JMenuItem helpMenuWebItem = new JMenuItem();
        final JMenuItem helpMenuLicenseInformation = new JMenuItem();
        final JMenuItem helpMenuActivateLicenseMenuItem = new JMenuItem();
        final JMenuItem helpMenuSupportingItem = new JMenuItem();
        final JMenuItem helpMenuAboutItem = new JMenuItem();

        /**
         * Query parameter that signs the user in on the web site, if signed in here.
         */
        private String attemptSignIn() {
            // Adds a cid parameter, computed by AccountManager.getCid from the user name and
            // password, when signed in; otherwise an empty string, so the link works either way.
            SignInManager mgr = SignInManager.getInstance();
            if (mgr.isSignedIn()) {
                return "&cid=" + AccountManager.getCid(mgr.getUserName(), mgr.getPassword());
            }
            return "";
        }

        MileNixFrameMenus() {
            // The refresh item carries its own action command.
            viewMenuRefreshItem.setActionCommand("browserRefresh");

            fileMenuExitItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    doExit();
                }
            });
            albumMenuViewAlbumItem.setIcon(null);
            helpMenuTopicsItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        File localHelp = new File(cfg.progDir, "help/index.html");
                        if (localHelp.exists()) {
                            BrowserLauncher.openLocal(localHelp);
                        } else {
                            BrowserLauncher
                                    .openURL(MileNixSite.getInstance().getHelpUrl()
                                            + "?referrer=milenixHelpMenu&utm_source=client&utm_medium=helpTopicsItem&utm_campaign=helpMenu");
                        }
                    } catch (IOException ex) {
                        messageBox(ex.getMessage(), 32);
                    }
                }
            });
            helpMenuWebItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        BrowserLauncher.openURL("http://milenix.net?utm_source=client&utm_medium=mileNixWeb&utm_campaign=helpMenu");
                    } catch (IOException ex) {
                        messageBox(ex.getMessage(), 32);
                    }
                }
            });
            helpMenuLicenseInformation.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    showAboutBox();
                }
            });
            helpMenuSupportingItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        BrowserLauncher.openURL(MileNixSite.getInstance()
                                .getSupportingUrl()
                                + "/?utm_source=client&utm_medium=supportingItem&utm_campaign=helpMenu&referrer=milenixHelpMenu"
                                + attemptSignIn());
                    } catch (IOException ex) {
                        Debug.showErrorDialog(MileNixFrame.this, ex);
                    }
                }
            });
            helpMenuAboutItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    showAboutBox();
                }
            });

            fileMenuNewItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
            fileMenuNewItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    newProject();
                }
            });

            importMenuImportSettingsItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // A separate chooser, so importing leaves the current project file held by the
                    // frame's chooser untouched.
                    FileChooser projectChooser = ChooserFactory.createFileChooser(MileNixFrame.this);
                    File myAlbums = new File(cfg.getMyAlbumsLocation());
                    if (myAlbums.exists()) projectChooser.setCurrentDirectory(myAlbums);
                    projectChooser.setDialogTitle(Msg.get("ui.importSettingsTitle"));
                    projectChooser.setFileFilter(albumProjectFileFilter);

                    int returnVal = projectChooser.showOpenDialog(MileNixFrame.this);
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        importSettingsFromFile(projectChooser.getSelectedFile());
                    }
                }
            });

            importMenuImportPublishedSettingsItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // The prompt is prefilled with the last address; Cancel returns null and
                    // nothing happens.
                    final String answer = (String) JOptionPane.showInputDialog(MileNixFrame.this, Msg.get("ui.importPublishedSettingsInfo"), Msg.get("ui.importPublishedSettingsTitle"), JOptionPane.INFORMATION_MESSAGE, null, null, importPublishedSettingsAddress);

                    if (answer != null) {
                        importPublishedSettingsAddress = answer;
                        new SwingWorker<Properties, Object>() {
                            @Override
                            protected Properties doInBackground() throws Exception {
                                progressSpinner.workStarted();
                                statusBar.setText("");

                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                String address = answer.trim();
                                if (address.indexOf(' ') != -1) {
                                    address = IO.urlEncode(address);
                                }
                                if (!address.toLowerCase().startsWith("http://") && !address.toLowerCase().startsWith("https://")) {
                                    address = "http://" + address;
                                }
                                IO.downloadFile(new URL(address + "/lifeboat.zip"), baos);
                                byte[] bytes = baos.toByteArray();
                                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                                ZipInputStream zis = new ZipInputStream(bais);
                                ZipEntry entry;
                                Properties props = new Properties();
                                // The first entry ending in the project extension is loaded; with
                                // none, a FileNotFoundException is reported as settings not found.
                                while ((entry = zis.getNextEntry()) != null) {
                                    if (entry.getName().endsWith(PROJECT_EXTENSION)) {
                                        props.load(zis);
                                        zis.close();
                                        return props;
                                    }
                                }
                                throw new FileNotFoundException(Msg.get("ui.projectFileNotFoundError", address));
                            }

                            @Override
                            protected void done() {
                                progressSpinner.workDone();
                                try {
                                    // The same normalization is repeated here so importSettings
                                    // receives the full address for its ownership check.
                                    String address = answer.trim();
                                    if (address.indexOf(' ') != -1) {
                                        address = IO.urlEncode(address);
                                    }
                                    if (!address.toLowerCase().startsWith("http://") && !address.toLowerCase().startsWith("https://")) {
                                        address = "http://" + address;
                                    }

                                    // get() rethrows a background failure as ExecutionException,
                                    // handled below.
                                    importSettings(get(), address);
                                } catch (InterruptedException ex1) {
                                    // we don't care
                                } catch (ExecutionException ex) {
                                    Throwable cause = ex.getCause();
                                    if (cause instanceof FileNotFoundException) {
                                        JOptionPane.showMessageDialog(MileNixFrame.this,
                                                Msg.get("ui.albumSettingsNotFoundError"),
                                                Msg.get("ui.importPublishedSettingsTitle"),
                                                JOptionPane.ERROR_MESSAGE);
                                    } else {
                                        Debug.showErrorDialog(MileNixFrame.this, cause);
                                    }
                                }
                            }
                        }.execute();
                    }
                }
            });

            importMenuImportDefaultSettingsItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Imports the defaults file into the current project instead of opening it.
                    importSettingsFromFile(defaultProjectFile);
                }
            });

            fileMenuOpenItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
            fileMenuOpenItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // The save prompt comes first; the chosen file then loads through
                    // doLoadProject so no second prompt appears.
                    if (!askProjectSave(Msg.get("ui.openProjectMenu"))) return;

                    int returnVal = projectChooser.showOpenDialog(MileNixFrame.this);
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        doLoadProject(projectChooser.getSelectedFile());
                    }
                }
            });

            fileMenuSaveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
            fileMenuSaveItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Does nothing for a project without a file.
                    if (projectChooser.getSelectedFile() != null)
                        saveProject(projectChooser.getSelectedFile());
                }
            });

            fileMenuSaveAsItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Save As always asks for a file, even when the project has one.
                    int returnVal = projectChooser.showSaveDialog(MileNixFrame.this);
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        saveProject(projectChooser.getSelectedFile());
                    }
                }
            });

            fileMenuSaveAsDefaultItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Writes the current settings as the defaults project.
                    saveProject(defaultProjectFile);
                }
            });

            openConfigDirectoryMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK, false));
            openConfigDirectoryMenuItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // A folder that can't be opened is ignored without a message.
                    try {
                        BrowserLauncher.openLocal(MiniConfig.getMiniConfig().configDir);
                    } catch (IOException e1) {
                        // ignore
                    }
                }
            });

            openSkinDirectoryMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK, false));
            openSkinDirectoryMenuItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        File skinDir = cfg.chainedSkinsDir.getFile(engine.getSkin());
                        BrowserLauncher.openLocal(skinDir);
                    } catch (IOException e1) {
                        // ignore
                    }
                }
            });

            openProgramDirectoryMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK, false));
            openProgramDirectoryMenuItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        BrowserLauncher.openLocal(cfg.progDir);
                    } catch (IOException e1) {
                        // ignore
                    }
                }
            });

            openImageDirectoryMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK, false));
            openImageDirectoryMenuItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        // The UI is pushed into the engine first so the folder opened matches what
                        // the settings show.
                        ui2Engine();
                        Tracer.getInstance().trace("open image directory");
                        BrowserLauncher.openLocal(new File(engine.getDirectory()));
                    } catch (IOException e1) {
                        // ignore
                    }
                }
            });

            openOutputDirectoryMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK, false));
            openOutputDirectoryMenuItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        ui2Engine();
                        Tracer.getInstance().trace("open output directory");
                        BrowserLauncher.openLocal(engine.getInterpretedOutputDirectory());
                    } catch (IOException e1) {
                        // ignore
                    }
                }
            });

            // A recent file opens through loadProject, so the save prompt still applies.
            fileMenuRecentFilesMenu.addFileListMenuListener(new FileListMenuListener() {

                @Override
                public void fileSelected(ActionEvent e) {
                    JFileMenuItem item = (JFileMenuItem) e.getSource();
                    loadProject(item.getFullPath());
                }
            });

            helpMenuCheckForUpdates.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // false marks this as a manual check, so an up-to-date result or an error is
                    // reported.
                    checkForUpdates(false);
                }
            });

            LicenseManager mgr = context.getLicenseManager();
            // The license item shows detach when the license manager has a user id other than -1,
            // activate otherwise, and follows later identification changes.
            mgr.addPropertyChangeListener("identified", new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    helpMenuActivateLicenseMenuItem.setAction(mgr.getUserId() != -1 ? actions.detachLicenseAction : actions.activateLicenseAction);
                }
            });
            helpMenuActivateLicenseMenuItem.setAction(mgr.getUserId() != -1 ? actions.detachLicenseAction : actions.activateLicenseAction);

            // Built last, once every item has its listener or action.
            buildMenu();
        }

        /** Build menu bar. All items must already have been initialized */
        private void buildMenu() {
            fileMenu.add(fileMenuNewItem);
            fileMenu.addSeparator();
            fileMenu.add(fileMenuOpenItem);
            fileMenu.add(fileMenuRecentFilesMenu);
            fileMenu.add(importMenu);
                importMenu.add(importMenuImportSettingsItem);
                importMenu.add(importMenuImportPublishedSettingsItem);
                importMenu.add(importMenuImportDefaultSettingsItem);
                importMenu.addSeparator();
                importMenu.add(importMenuImportPublishedAlbumItem);
            fileMenu.add(fileMenuCloseItem);
            fileMenu.addSeparator();
            fileMenu.add(fileMenuSaveItem);
            fileMenu.add(fileMenuSaveAsItem);
            fileMenu.addSeparator();
            fileMenu.add(fileMenuSaveAsDefaultItem);
            fileMenu.addSeparator();
            fileMenu.add(fileMenuPrintItem);
            // On Mac the Exit item, and further down Preferences and About, are left out of these
            // menus.
            if (!Platform.isMac()) {
                fileMenu.addSeparator();
                fileMenu.add(fileMenuExitItem);
            }

            editMenu.add(new MenuAction(undoHandler.getUndoAction()));
            editMenu.add(new MenuAction(undoHandler.getRedoAction()));
            editMenu.addSeparator();
            editMenu.add(new MenuAction(albumExplorer.addAction));
            editMenu.addSeparator();
            editMenu.add(new MenuAction(albumExplorer.copyAction));
            editMenu.add(new MenuAction(albumExplorer.pasteAction));
            editMenu.addSeparator();
            editMenu.add(albumExplorer.selectAllAction);
            editMenu.add(albumExplorer.invertSelectionAction);

            // Use models for some actions that should be synced between views
            viewMenuAddressBarItem.setModel(albumExplorer.addressBarMenuItem.getModel());
            viewMenu.add(viewMenuAddressBarItem);
            viewMenu.add(viewMenuFilterBarItem);
            viewMenuLargeThumbnailsItem.setModel(albumExplorer.largeThumbnailsMenuItem.getModel());
            viewMenu.add(viewMenuLargeThumbnailsItem);
            viewMenu.add(viewMenuLabelTypeSubMenu);

            viewMenuHideExcludedItem.setModel(albumExplorer.hideExcludedMenuItem.getModel());
            viewMenu.add(viewMenuHideExcludedItem);

            // One item per label type, created by the explorer.
            for (JMenuItem item : albumExplorer.createLabelTypeItems()) {
                viewMenuLabelTypeSubMenu.add(item);
            }
            viewMenu.addSeparator();

            viewMenuZoomSubMenu.add(albumExplorer.zoomInAction);
            viewMenuZoomSubMenu.add(albumExplorer.zoomOutAction);
            viewMenuZoomSubMenu.add(albumExplorer.resetZoomAction);
            viewMenu.add(viewMenuZoomSubMenu);

            viewMenu.addSeparator();
            viewMenu.add(viewMenuOrderBySubMenu);
            // The explorer fills the ordering submenus after they are added.
            albumExplorer.populateOrderingSubMenu(viewMenuOrderBySubMenu);
            viewMenu.add(viewMenuOrderFoldersBySubMenu);
            albumExplorer.populateFolderOrderingSubMenu(viewMenuOrderFoldersBySubMenu);
            viewMenu.addSeparator();
            viewMenu.add(viewMenuRefreshItem);

            albumExplorer.populateOrganizeMenu(organizeMenu);

            albumMenu.add(albumMenuMakeAlbumItem);
            albumMenu.add(albumMenuMakeAllItem);
            albumMenu.add(albumMenuMakeChangesItem);
            albumMenu.add(albumMenuViewAlbumItem);
            albumMenu.add(albumMenuEmbedAlbumItem);
            albumMenu.addSeparator();
            albumMenu.add(new MenuAction(albumExplorer.albumManager.infoAction));
            albumMenu.add(albumMenuSettingsItem);

            toolsMenu.add(toolsMenuRunSlideshowItem);
            toolsMenu.add(toolsMenuShareMenuItem);
            toolsMenu.add(toolsMenuPublishMenuItem);
            toolsMenu.addSeparator();

            toolsMenu.add(openDirectoriesMenu);
            openDirectoriesMenu.add(openImageDirectoryMenuItem);
            openDirectoriesMenu.add(openOutputDirectoryMenuItem);
            openDirectoriesMenu.add(openSkinDirectoryMenuItem);
            openDirectoriesMenu.add(openProgramDirectoryMenuItem);
            openDirectoriesMenu.add(openConfigDirectoryMenuItem);
            toolsMenu.add(toolsMenuExternalToolsSubMenu);
            toolsMenu.addSeparator();
            toolsMenu.add(actions.showConsoleWindowAction);
            if (!Platform.isMac()) {
                toolsMenu.addSeparator();
                toolsMenu.add(toolsMenuPreferencesMenuItem);
            }

            helpMenu.add(helpMenuTopicsItem);
            helpMenu.add(new JMenuItem(actions.contextHelpAction));
            helpMenu.addSeparator();
            helpMenu.add(helpMenuCheckForUpdates);
            helpMenu.addSeparator();
            helpMenu.add(helpMenuWebItem);
            helpMenu.add(new JMenuItem(actions.downloadMoreSkinsAction));
            helpMenu.add(helpMenuSupportingItem);
            helpMenu.add(helpMenuLicenseInformation);
            helpMenu.add(helpMenuActivateLicenseMenuItem);
            if (!Platform.isMac()) {
                helpMenu.addSeparator();
                helpMenu.add(helpMenuAboutItem);
            }

            mainMenuBar.add(fileMenu);
            mainMenuBar.add(editMenu);
            mainMenuBar.add(viewMenu);
            mainMenuBar.add(organizeMenu);
            mainMenuBar.add(albumMenu);
            mainMenuBar.add(toolsMenu);
            mainMenuBar.add(helpMenu);
        }

        void setTexts() {
            // Re-applies localized texts to menu items that have no action of their own.
            fileMenu.setText(Msg.get("ui.fileMenu"));
            fileMenuOpenItem.setText(Msg.get("ui.openProjectMenu"));
            fileMenuNewItem.setText(Msg.get("ui.newProjectMenu")+"...");
            importMenu.setText(Msg.get("ui.import"));
            importMenuImportSettingsItem.setText(Msg.get("ui.importSettingsMenu"));
            importMenuImportPublishedSettingsItem.setText(Msg.get("ui.importPublishedSettingsMenu"));
            importMenuImportDefaultSettingsItem.setText(Msg.get("ui.importDefaultSettingsMenu"));
            fileMenuSaveItem.setText(Msg.get("ui.saveProjectMenu"));
            fileMenuSaveAsItem.setText(Msg.get("ui.saveProjectAsMenu"));
            fileMenuSaveAsDefaultItem.setText(Msg.get("ui.saveAsDefaultMenu"));
            fileMenuRecentFilesMenu.setText(Msg.get("ui.recentProjectsMenu"));
            fileMenuExitItem.setText(Msg.get("ui.exitMenu"));
            helpMenu.setText(Msg.get("ui.helpMenu"));
            helpMenuTopicsItem.setText(Msg.get("ui.helpTopicsMenu"));
            helpMenuWebItem.setText(Msg.get("ui.milenixOnTheWebMenu"));
            helpMenuLicenseInformation.setText(Msg.get("ui.licenseInfo"));
            helpMenuSupportingItem.setText(Msg.get("ui.supportingMileNixMenu"));
            helpMenuAboutItem.setText(Msg.get("ui.aboutMenu"));
            helpMenuCheckForUpdates.setText(Msg.get("ui.checkForUpdatesMenu"));
            toolsMenu.setText(Msg.get("ui.toolsMenu"));
            toolsMenuShareMenuItem.setText(Msg.get("ui.sharePanel")+"...");
            toolsMenuPublishMenuItem.setText(Msg.get("ui.publishPanel")+"...");
            openDirectoriesMenu.setText(Msg.get("ui.openDirectoriesMenu"));
            openSkinDirectoryMenuItem.setText(Msg.get("ui.skinDirectoryMenu"));
            openProgramDirectoryMenuItem.setText(Msg.get("ui.programDirectoryMenu"));
            openConfigDirectoryMenuItem.setText(Msg.get("ui.configDirectoryMenu"));
            openImageDirectoryMenuItem.setText(Msg.get("ui.imageDirectoryLabel"));
            openOutputDirectoryMenuItem.setText(Msg.get("ui.outputDirectory"));
            toolsMenuExternalToolsSubMenu.setText(Msg.get("ui.externalToolsMenu"));
            actions.showConsoleWindowAction.putValue(Action.NAME, Msg.get("ui.consoleMenu"));
            toolsMenuPreferencesMenuItem.setText(Msg.get("ui.prefsPanel")+"...");

            albumMenu.setText(Msg.get("ui.albumMenu"));
            actions.signInAction.putValue(Action.NAME, Msg.get("ui.signIn"));
            actions.signOutAction.putValue(Action.NAME, Msg.get("ui.signOutUser", SignInManager.getInstance().getUserName()));
            actions.helpAction.putValue(Action.NAME, Msg.get("ui.helpMenu"));
            albumMenuViewAlbumItem.setText(Msg.get("ui.preview"));
            editMenu.setText(Msg.get("ui.edit"));
            viewMenu.setText(Msg.get("ui.view"));
            viewMenuLabelTypeSubMenu.setText(Msg.get("ui.labelType"));
            viewMenuZoomSubMenu.setText(Msg.get("ui.zoom"));
            organizeMenu.setText(Msg.get("edit.organize"));
            viewMenuOrderBySubMenu.setText(Msg.get("edit.orderBy"));
            viewMenuOrderFoldersBySubMenu.setText(Msg.get("edit.orderFoldersBy"));
        }
    }

    public AlbumBean getEngine() {
        return engine;
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    public boolean isExitOnClose() {
        return exitOnClose;
    }

    public void setExitOnClose(boolean exitOnClose) {
        this.exitOnClose = exitOnClose;
    }

    public void addFiles(List<File> files) {
        // Added through the explorer's own file-add handling, as with files dropped on it.
        albumExplorer.explorer.handleFileAdd(files);
    }

    private static boolean isJustPreferences(Properties props) {
        // A properties set without a skin key counts as preferences only.
        return !props.containsKey("skin");
    }

    /**
     * Writes or deletes a preview trust file under the parent of the config directory, at a path
     * that depends on the platform; the file holds the albums location encoded by StringCodec with
     * a signature. forceWriting rewrites an existing file, otherwise an existing one is kept.
     * Returns false only on an IOException.
     */
    private boolean setAllowFlashPreview(boolean allow, boolean forceWriting) {
        File trustFile;
        try {
            // Determine appdata dir directly through miniconfig dir
            File appData = MiniConfig.getMiniConfig().configDir.getParentFile();
            if (Platform.isWindows()) {
                trustFile = new File(appData, "Macromedia/Flash Player/#Security/FlashPlayerTrust/mileNix.cfg");
            } else if (Platform.isMac()) {
                trustFile = new File(appData, "Preferences/Macromedia/Flash Player/#Security/FlashPlayerTrust/mileNix.cfg");
            } else {
                // Fall back to some reasonable default
                trustFile = new File(appData, ".macromedia/Flash Player/#Security/FlashPlayerTrust/mileNix.cfg");
            }

            if (allow) {
                // Create .cfg file
                if (!trustFile.exists()) {
                    // Parent folders are created when the file is absent so the write below has
                    // somewhere to go.
                    trustFile.getParentFile().mkdirs();
                }
                StringCodec codec = new StringCodec();
                codec.setAddSignature(true);
                if (forceWriting || !trustFile.exists())
                    IO.writeBytes(codec.encode(cfg.getMyAlbumsLocation(), "UTF-8"), trustFile);
            } else {
                // Delete file
                if (trustFile.exists()) trustFile.delete();
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    void setSkinGlassPane() {
        // The skin preview replaces the frame's glass pane.
        setGlassPane(skinPreview);
    }

    void setPreviousProjectSettings(ProjectSettings projectSettings) {
        previousProjectSettings = projectSettings;
    }

    private void showBrowserErrorMessage() {
        JOptionPane.showMessageDialog(this, Msg.get("browser.notWorking"),
                Msg.get("browser.notWorkingTitle"),
                JOptionPane.ERROR_MESSAGE);
    }

    public void openInBrowser(String urlString) {
        try {
            // Null lets the config choose between internal and external browser.
            openInBrowser(new URL(urlString), null);
        } catch (MalformedURLException ex) {
            Debug.showErrorDialog(this, ex);
        }
    }

    public void openInBrowser(String urlString, Boolean useInternal) {
        try {
            openInBrowser(new URL(urlString), useInternal);
        } catch (MalformedURLException ex) {
            Debug.showErrorDialog(this, ex);
        }
    }

    public void openInBrowser(URL url, Boolean useInternal) {
        // file: URLs are opened as local files when an external browser is used.
        boolean local = "file".equals(url.getProtocol());

        try {
            if (useInternal == null)
                useInternal = Config.getConfig().isUseInternalBrowser();

            if (useInternal) {

                // An Error or IOException from the internal browser shows a message, is logged,
                // and the URL then opens in the external browser.
                try {
                    openWithInternalBrowser(url, local);
                } catch (Error error) {
                    // The internal browser failed; report it and
                    // fall back to the external browser
                    showBrowserErrorMessage();
                    Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, error);
                    if (local)
                        openLocalWithBrowserLauncher(new File(url.toURI()));
                    else
                        openWithBrowserLauncher(url);
                }catch (IOException ex) {
                    // The internal browser failed; report it and
                    // fall back to the external browser
                    showBrowserErrorMessage();
                    Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, ex);

                    if (local)
                        openLocalWithBrowserLauncher(new File(url.toURI()));
                    else
                        openWithBrowserLauncher(url);
                }

            } else {
                // External browser must be used.
                // We always use BrowserLauncher.
                if (local)
                    openLocalWithBrowserLauncher(new File(url.toURI()));
                else
                    openWithBrowserLauncher(url);
            }
        } catch (URISyntaxException ex) {
            // toURI only fails on a malformed file URL; that is rethrown unchecked.
            throw new RuntimeException(ex);
        }
    }

    private void openWithInternalBrowser(URL url, boolean local) throws IOException {
        // Select the browser view toggle, if any, and show the browser panel
        JToggleButton tb = (JToggleButton)albumExplorer.browserPanelAction.getValue("toggleButton");
        if (tb != null) tb.setSelected(true);
        CardLayout cl = (CardLayout)albumExplorer.viewPanel.getLayout();
        cl.show(albumExplorer.viewPanel, "browserPanel");
        albumExplorer.browserPanel.openURL(url.toString());
    }

    private void openWithBrowserLauncher(URL url) {
        try {
            // A failure to launch is only logged.
            BrowserLauncher.openURL(url.toExternalForm());
        } catch (IOException ex) {
            Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    private void openLocalWithBrowserLauncher(File indexFile) {
        try {
            // A failure is printed and shown on the status bar.
            BrowserLauncher.openLocal(indexFile);
        } catch (Exception ex) {
            System.err.println(ex);
            statusBar.setText(ex.getMessage());
        }
    }

    public File getIndexFile() {
        // The output directory is resolved like in albumDirHasFiles; the file name is the index
        // page name plus the page extension, e.g. /A/Trip/album/index.html.
        File dir = new File(settingsWindow.getOutputDirectory());
        if (!dir.isAbsolute()) {
            dir = new File(settingsWindow.getDirectory(), settingsWindow.getOutputDirectory());
        }
        return new File(dir, settingsWindow.indexPageName.getText()+settingsWindow.pageExtension.getText());
    }

    public boolean indexFileExists() {
        // Returns false only when the index is missing and the user declines, switching back to
        // the explorer view. When the user accepts, a one-shot listener opens the result in the
        // internal browser after generation, and the method returns true before the album exists.
        if (!getIndexFile().exists()) {
            int answer = JOptionPane.showConfirmDialog(this, Msg.get("ui.albumNotFoundInfo"), Msg.get("ui.preview"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
            if (answer != JOptionPane.YES_OPTION) {
                albumExplorer.setExplorerView();
                return false;
            }
            addMileNixListener(new MileNixAdapter() {
                @Override
                public void albumCreationFinished(MileNixEvent e) {
                    try {
                        openWithInternalBrowser(getIndexFile().toURI().toURL(), true);
                    } catch (IOException ex) {
                        Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    progressDialog.dispose();
                    removeMileNixListener(this);
                }
            });
            actions.makeChangesAction.actionPerformed(null);
            return true;
        }
        return true;
    }
}
