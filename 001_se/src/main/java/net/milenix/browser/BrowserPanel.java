/*
 * Shows an album preview in an embedded web browser, with a progress spinner layered over it, and
 * rebuilds that preview on a background thread when settings, style, the root folder's title or
 * comment, or files on disk change. The constructor registers listeners on the frame, and each one
 * funnels into rebuildPreview, which aborts the running RebuildThread and starts a new one. Disk
 * changes are found through a single-thread scheduled executor that computes the root folder's
 * deep last-modified time. Callers read the previous result, schedule a new scan, block on it and
 * compare the two values. The browser is created lazily through getBrowserPane, so it must exist
 * before any page load. A rebuild first runs a make on a copied engine and, if that result is
 * dirty, a smart make, reloading the page as folders finish.
 */
package net.milenix.browser;

import static se.dradedex.milenix.MileNix.logger;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;

import se.dradedex.component.JNotification;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumBeanAdapter;
import se.dradedex.milenix.AlbumBeanEvent;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumProject;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.FolderVisitResult;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.InvalidLicenseException;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.MakeResult;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.milenix.SkinProperties;
import se.dradedex.milenix.event.IsPersistent;
import se.dradedex.milenix.event.MileNixAdapter;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.NamedThreadFactory;
import se.dradedex.util.Stopwatch;

public class BrowserPanel extends JPanel {

    /**
     * Bound to refreshAction with WHEN_IN_FOCUSED_WINDOW, so F5 fires it whenever the window has
     * focus, even when this panel does not.
     */
    static final KeyStroke f5 = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
    public Action refreshAction;
    private JNotification flashWarning;
    /**
     * Stays null until getBrowserPane calls initBrowser, and isInitialized reports exactly this.
     * Most methods here dereference it without a check.
     */
    private BrowserPane browserPane = null;
    private final JProgressSpinner rebuildSpinner =
            new JProgressSpinner(150);

    private final MileNixContext context;
    /**
     * Holds the thread of the latest rebuild and is replaced on every rebuildPreview. Earlier
     * threads are only flagged through abort(), never joined, so they keep running until their
     * listeners next check the flag.
     */
    private RebuildThread rebuildThread = null;
    /**
     * A single worker runs scans one at a time, in the order they were scheduled.
     */
    private ScheduledExecutorService delayedService =
            Executors.newScheduledThreadPool(1, new NamedThreadFactory("Last modified service"));
    /**
     * Future of the most recent deep scan. updateLastModified cancels the previous future before
     * replacing it, so only the latest result is ever read.
     */
    private ScheduledFuture<Long> lastModifiedFuture;

    /**
     * Set by the projectLoading event and cleared by the next skinLoaded event. The skin load that
     * happens inside a project load therefore does not trigger its own rebuild.
     */
    private boolean projectLoaded;
    /**
     * The project seen by the last showPanel or checkModified call, used to tell a project switch
     * apart from a change inside the same project.
     */
    private AlbumProject lastProject;
    private PropertyChangeListener rootPropertyListener;
    public static final String NAME = "browserPanel";
    public final static String BROWSER_REFRESH = "browserRefresh";

    /**
     * Blocks until the most recent deep scan finishes. Returns 0 when no scan has been scheduled
     * or the scan was cancelled. A failed scan is rethrown as an unchecked exception.
     */
    private long getLastModified() {
        if (lastModifiedFuture == null) {
            return 0;
        }
        try {
            // Blocks the calling thread until the scan returns. An IOException from the scan
            // arrives as an ExecutionException and is wrapped by the generic catch below.
            return lastModifiedFuture.get();
        } catch (CancellationException ex) {
            return 0;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private void updateLastModified(final AlbumObject root) {
        updateLastModified(root, 0);
    }

    private void updateLastModified(final AlbumObject root, long delay) {
        // cancel(true) also interrupts a scan that is already running, not only one still waiting
        // for its delay.
        if (lastModifiedFuture != null) {
            lastModifiedFuture.cancel(true);
        }

        // The delay is in milliseconds. The projectLoaded handler passes 1000, and every other
        // caller passes 0 through the one-argument overload.
        lastModifiedFuture = delayedService.schedule(new Callable<Long>() {
            @Override
            public Long call() throws IOException {
                Stopwatch sw = new Stopwatch("Getting last modified");
                sw.start();
                long ret = MileNixUtilities.deepLastModified(root);
                logger.fine(sw.toString());
                return ret;
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs after every page load that reaches SUCCEEDED. When the skin's repository properties
     * report Flash use, a high-priority yellow notification is shown, and a new one is created
     * only if none is currently showing. Otherwise a visible notification is hidden. An
     * IOException while reading the properties leaves the notification as it is.
     */
    private void flashCheck() {
        SkinProperties sp = context.getEngine().getSkinProperties();
        try {
            if (sp.getRepositoryProperties().isUsesFlash()) {
                if (flashWarning == null || !flashWarning.isShowing()) {
                    flashWarning = new JNotification(Msg.get("browser.flashWarning", browserPane.getBrowser().getLocation()));
                    flashWarning.setBackground(Color.yellow.brighter());
                    flashWarning.setIcon(Icons.small("warning-1"));
                    flashWarning.setPriority(JNotification.Priority.HIGH);
                    context.getFrame().showNotification(flashWarning);
                }
            } else if (flashWarning != null && flashWarning.isShowing()) {
                flashWarning.setVisible(false);
            }
        } catch (IOException ex) {
            // Pass.
        }
    }

    /**
     * The panel starts hidden and without a browser, because the browser is built on first use.
     */
    public BrowserPanel(final MileNixContext context) {
        this.context = context;
        // Init listeners

        // Reload HTML if settings change
        this.context.getFrame().addPropertyChangeListener("settings", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                logger.config("Settings changed");
                // Settings changes that arrive during project loading are ignored, since the
                // projectLoaded handler loads the new index page itself.
                if (!context.getFrame().isLoadingProject()) {
                    rebuildPreview(false);
                }
            }
        });

        this.context.getFrame().addPropertyChangeListener("skinLoaded", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                logger.fine("Skin loaded");
                if (!projectLoaded && browserPane != null) {
                    // goToRoot is true when the browser is not on the index file's URI. For
                    // example, a browser on a subfolder page is sent back to the index once the
                    // root folder finishes, while one already on the index just gets the index
                    // loaded again.
                    rebuildPreview(!browserPane.getBrowser().getLocation().equals(context.getFrame().getIndexFile().toURI().toString()));
                }
                projectLoaded = false;
            }
        });

        // Load the album's index page when a project has been loaded
        this.context.getFrame().addPropertyChangeListener("projectLoaded", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                logger.config("Project loaded");
                if (Config.getConfig().isUseInternalBrowser()) {
                    // The scan is delayed by one second and is scheduled only when the internal
                    // browser is configured.
                    updateLastModified(context.getExplorer().getRootFolder(), 1000);
                }
                if (browserPane != null && isVisible()) {
                    safelyLoadURL(context.getFrame().getIndexFile().toURI().toString());
                    if (rebuildThread != null) {
                        // A rebuild still running for the previous state is aborted, because the
                        // new project's index page replaces what it would have shown.
                        rebuildThread.abort();
                    }
                }
            }
        });

        this.context.getFrame().addPropertyChangeListener("projectLoading", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                logger.fine("Project loading");
                projectLoaded = true;
            }
        });

        // Reload HTML for certain root folder property change
        PropertyChangeListener rootListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Root folder is new. Add a listener to it.
                AlbumObject root = context.getExplorer().getRootFolder();
                // Each rootFolder event creates a fresh listener and attaches it to whatever root
                // folder the explorer now reports.
                rootPropertyListener = new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        // Only title and comment changes rebuild the preview, and only while the
                        // panel is visible, using the same goToRoot rule as the skinLoaded
                        // handler.
                        if (isVisible() && (evt.getPropertyName().equals("title") || evt.getPropertyName().equals("comment"))) {
                            rebuildPreview(!browserPane.getBrowser().getLocation().equals(context.getFrame().getIndexFile().toURI().toString()));
                        }
                    }
                };
                root.addPropertyChangeListener(rootPropertyListener);
            }
        };
        this.context.getFrame().addPropertyChangeListener("rootFolder", rootListener);

        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                // Hiding the panel aborts the current rebuild thread, if one was ever started, and
                // in that case also hides the Flash warning.
                if (rebuildThread != null) {
                    rebuildThread.abort();
                    if (flashWarning != null) {
                        flashWarning.setVisible(false);
                    }
                }
            }

            @Override
            public void componentShown(ComponentEvent e) {
                requestFocusInWindow();
            }
        });

        this.context.getFrame().addMileNixListener(new ChangeAdapter());

        // OverlayLayout stacks the spinner and the browser pane in the same area. The spinner is
        // added first, giving it z-order 0, so it paints on top, and its 0.5 alignments center it
        // at up to 150 by 150 pixels.
        setLayout(new OverlayLayout(this));

        setName(NAME);
        rebuildSpinner.setMaximumSize(new Dimension(150, 150));
        rebuildSpinner.setAlignmentX(0.5f);
        rebuildSpinner.setAlignmentY(0.5f);
        rebuildSpinner.setVisible(false);
        add(rebuildSpinner);

        // While the panel is invisible, rebuildPreview does nothing.
        setVisible(false);

        refreshAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only the F5 binding supplies the BROWSER_REFRESH command, so only it reloads the
                // page. Any call then rescans the disk and rebuilds if the time changed, for
                // example when the previous scan gave 1000 and the new one gives 1500.
                if (e != null && e.getActionCommand() != null && e.getActionCommand().equals(BROWSER_REFRESH)) {
                    browserPane.reload();
                }
                long previousLastModified = getLastModified();
                updateLastModified(context.getExplorer().getRootFolder());
                long newLastModified = getLastModified();
                if (newLastModified != previousLastModified) {
                    rebuildPreview(isOnlineViewing());
                }
            }
        };

        registerKeyboardAction(refreshAction, BROWSER_REFRESH, f5, JPanel.WHEN_IN_FOCUSED_WINDOW);

        ContextHelp.getInstance().add(this, "Preview");

    }

    /**
     * Treats any location starting with "http", including https, as online viewing.
     */
    private boolean isOnlineViewing() {
        return browserPane.getBrowser().getLocation().startsWith("http");
    }

    /**
     * Runs ui2Engine, makes sure the browser exists and loads the index page, then picks one of
     * three cases. On a project switch it only records the new project. If the engine is dirty it
     * rebuilds. Otherwise it compares disk scans.
     */
    public void showPanel() {
        logger.finer("showPanel");
        context.getFrame().ui2Engine();
        String url = context.getFrame().getIndexFile().toURI().toString();
        if (!isInitialized()) {
            getBrowserPane();
        }

        safelyLoadURL(url);

        AlbumProject currentProject = context.getExplorer().albumManager.getCurrentProject();
        // On the first call lastProject is set here, so the same-project branches below run.
        if (lastProject == null) {
            lastProject = currentProject;
        }
        if (!lastProject.equals(currentProject)) {
            lastProject = currentProject;
        } else if (context.getEngine().isDirty()) {
            rebuildPreview(browserPane.getBrowser().getLocation().startsWith("http"));
        } else {
            long previousLastModified = getLastModified();
            updateLastModified(context.getExplorer().getRootFolder());

            /*
             * Check if we must rebuild the preview. Conditions:
             * 1. There is a new lastmodified.
             * 1b. This is not updateLastModified's first run (previousLastModified > 0)
             * 2. The new lastmodified is later than the album's lastMadeDate
             */
            long lastModified = getLastModified();
            // With a previous scan of 1000, a new one of 2000 and a lastMadeDate of 1500, the
            // preview is rebuilt. With a lastMadeDate of 2500, or with a previous value of 0
            // because no scan had run or it was cancelled, nothing is rebuilt.
            if (lastModified != previousLastModified && previousLastModified > 0 && lastModified > context.getExplorer().getRootFolder().getProperties().get("lastMadeDate", (long) 0)) {
                rebuildPreview(false);
            }
        }

    }

    /**
     * Loads directly when already on the event dispatch thread and otherwise posts the load there,
     * so the browser is only driven from that thread.
     */
    private void safelyLoadURL(final String url) {
        if (SwingUtilities.isEventDispatchThread()) {
            browserPane.getBrowser().load(url);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    browserPane.getBrowser().load(url);
                }
            });
        }
    }

    private void initBrowser() {
        WebBrowser browser = null;
        try {
            // Instantiates the class named by the browserClass system property, or a fixed default
            // name, by reflection. Any Throwable, such as a missing class or a failed cast, falls
            // back to WebViewBrowser.
            browser = (WebBrowser) Class.forName(System.getProperty("browserClass", "net.milenix.browser.JxBrowser")).newInstance();
        } catch (Throwable ex) {
            browser = new WebViewBrowser();
        }
        logger.config("Using browser " + browser.getClass());

        browserPane = new BrowserPane(browser);
        add(browserPane);
        // Every successful page load triggers flashCheck, so the warning follows the skin of
        // whatever page was just loaded.
        browserPane.getBrowser().stateProperty().addListener((ChangeListener<Worker.State>) (observable, oldValue, newValue) -> {
            if (newValue == Worker.State.SUCCEEDED) {
                flashCheck();
            }
        });
        // validate lays out the newly added pane within the overlay.
        validate();
    }

    /**
     * Creates the browser if needed, then loads the URL and runs checkModified on the event
     * dispatch thread, posting both steps together when called from another thread.
     */
    public void openURL(final String url) {
        getBrowserPane();
        if (SwingUtilities.isEventDispatchThread()) {
            browserPane.getBrowser().load(url);
            checkModified(url);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    browserPane.getBrowser().load(url);
                    checkModified(url);
                }
            });
        }
    }

    private void checkModified(String url) {
        AlbumProject currentProject = context.getExplorer().albumManager.getCurrentProject();
        // Acts only on the first call or after a project switch, and then only for a non-http URL.
        // In that case it rebuilds when a fresh scan differs from the previous one.
        if (lastProject == null || !lastProject.equals(currentProject)) {
            lastProject = currentProject;
            if (!url.startsWith("http")) {
                long previousLastModified = getLastModified();
                updateLastModified(context.getExplorer().getRootFolder());
                long lastModified = getLastModified();
                if (lastModified != previousLastModified) {
                    rebuildPreview(false);
                }
            }
        }
    }

    /**
     * Synchronized so that concurrent first callers create a single pane.
     */
    public synchronized BrowserPane getBrowserPane() {
        if (browserPane == null) {
            initBrowser();
        }
        return browserPane;
    }

    public boolean isInitialized() {
        return browserPane != null;
    }

    /**
     * The previous rebuild is flagged before the new thread starts, so two rebuilds can overlap
     * until the older one reaches an image boundary.
     */
    private void rebuildPreview(final boolean goToRoot) {
        logger.fine("Rebuilding preview");
        if (isVisible()) {
            if (rebuildThread != null) {
                rebuildThread.abort();
            }

            rebuildThread = new RebuildThread();
            rebuildThread.goToRoot(goToRoot);
            rebuildThread.start();
        }
    }

    public boolean isRebuilding() {
        if (rebuildThread == null) {
            return false;
        } else {
            return rebuildThread.isAlive();
        }
    }

    /**
     * aborted is volatile because abort() is called from other threads, such as the event dispatch
     * thread, while run() reads it on this thread. goToRoot must be set before start().
     */
    class RebuildThread extends Thread {

        private volatile boolean aborted = false;
        private boolean goToRoot = false;

        public void abort() {
            aborted = true;
        }

        public void goToRoot(boolean value) {
            goToRoot = value;
        }

        @Override
        public void run() {
            // The action runs on this worker thread with a null event. Only the work posted
            // through invokeLater or invokeAndWait reaches the event dispatch thread.
            instantPreviewAction.actionPerformed(null);
        }

        Action instantPreviewAction = new AbstractAction("Instant preview") {
            @Override
            public void actionPerformed(ActionEvent e) {

                rebuildSpinner.setVisible(true);
                // Cancels any pending or running disk scan. A later getLastModified then returns 0
                // until a new scan is scheduled.
                if (lastModifiedFuture != null) {
                    lastModifiedFuture.cancel(true);
                }

                // Make and publish are re-enabled in the finally block only when no smart make was
                // handed off, because finalBuild re-enables them itself.
                boolean shouldEnable = true;
                context.getFrame().actions.makeAction.setEnabled(false);
                context.getFrame().actions.publishAction.setEnabled(false);

                final String message = Msg.get("browser.roughPreview");

                context.getFrame().statusBar.pushText(message);

                AlbumBean engine = new AlbumBean();
                // The make runs on a copy of the application engine, into which ui2Engine then
                // writes the current UI values, so the settings the application uses are left
                // untouched.
                BeanBinder.cloneProperties(context.getEngine(), engine);
                AlbumBeanAdapter withoutScale = new AlbumBeanAdapter() {
                    @Override
                    public void imageProcessingStarted(AlbumBeanEvent e) {
                        // An abort takes effect only at these image start and finish points.
                        // Between them, processing continues.
                        if (aborted) {
                            e.abortProcessing();
                        }
                    }

                    @Override
                    public void imageProcessingFinished(AlbumBeanEvent e) {
                        if (aborted) {
                            e.abortProcessing();
                        }
                    }

                    @Override
                    public FolderVisitResult folderProcessingFinished(AlbumObject folder) {
                        // Page changes are posted to the event dispatch thread. Every folder
                        // returns proceed, so the walk itself never stops here.
                        SwingUtilities.invokeLater(() -> {
                        if (folder.getParent() == null) {
                            // Root node
                            File browserFile = null;
                            try {
                                URI raw = new URL(browserPane.getBrowser().getLocation()).toURI();
                                // Rebuilding the URI from just the scheme and path drops any query
                                // or fragment, so file:/a/index.html?x compares as
                                // file:/a/index.html. Any location that cannot be turned into a
                                // file leaves browserFile null.
                                URI uri = new URI(raw.getScheme(), raw.getPath(), null);
                                browserFile = new File(uri);
                            } catch (Exception ex) {
                                // Pass.
                            }

                            // Without goToRoot, a page other than the index, or any non-file page,
                            // is reloaded in place. Otherwise the index page is loaded again and
                            // the spinner is hidden first.
                            if (!goToRoot && (browserFile == null || !browserFile.equals(context.getFrame().getIndexFile()))) {
                                browserPane.reload();
                            } else {
                                // Send browser to new start page
                                rebuildSpinner.setVisible(false);
                                browserPane.load(context.getFrame().getIndexFile().toURI().toString());
                            }
                        } else {
                            // A subfolder page reloads once its folder is done, matched by the
                            // folder name appearing anywhere in the current location.
                            if (browserPane.getBrowser().getLocation().contains(folder.getName())) {
                                browserPane.reload();
                                rebuildSpinner.setVisible(false);
                            }
                        }
                        });
                        return FolderVisitResult.proceed;
                    }
                };

                engine.addAlbumBeanListener(withoutScale);

                context.getFrame().ui2Engine(engine);

                try {
                    engine.setAppendImages(true);
                    context.getFrame().progressSpinner.workStarted();

                    // Wait until the browser has finished loading
                    browserPane.waitUntilLoaded();
                    MakeResult result = engine.makeAlbum();
                    engine.removeAlbumBeanListener(withoutScale);
                    // A dirty result leads to a smart make on this same thread, and shouldEnable
                    // is cleared so that the finally block leaves make and publish disabled for
                    // finalBuild.
                    if (result.isDirty()) {
                        finalBuild(engine);
                        shouldEnable = false;
                    }

                    if (isOnlineViewing()) {
                        // When an http page is being viewed, viewAlbumAction is also triggered
                        // after the make.
                        context.getFrame().actions.viewAlbumAction.actionPerformed(null);
                    }

                } catch (OperationAbortedException oae) {
                    // This is okay.
                } catch (InvalidLicenseException ex) {
                    ex.showDialog((JFrame) SwingUtilities.getWindowAncestor(BrowserPanel.this));
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                } finally {
                    // Runs on every exit path: it hides the spinner, pops the status text and ends
                    // the frame's spinner work, whether the make finished, was aborted or failed.
                    rebuildSpinner.setVisible(false);
                    context.getFrame().statusBar.popText(message);
                    context.getFrame().progressSpinner.workDone();
                    if (shouldEnable) {
                        context.getFrame().actions.makeAction.setEnabled(true);
                        context.getFrame().actions.publishAction.setEnabled(true);
                    }
                }

            }

            // Adds a listener that honours the abort flag and, at each image start, updates the
            // status progress bar. For example, a processedFiles value of 3 with a totalFiles
            // value of 10 sets the value to 3 and the maximum to 10.
            private void finalBuild(final AlbumBean engine) {
                // Do a smart make
                final String message = Msg.get("browser.finalPreview");
                context.getFrame().progressSpinner.workStarted();
                engine.addAlbumBeanListener(new AlbumBeanAdapter() {
                    @Override
                    public void imageProcessingStarted(AlbumBeanEvent e) {
                        if (aborted) {
                            e.abortProcessing();
                        }
                        context.getFrame().statusProgressBar.setVisible(true);
                        context.getFrame().statusProgressBar.setValue(e.processedFiles);
                        context.getFrame().statusProgressBar.setMaximum(e.totalFiles);
                        context.getFrame().statusProgressBar.setString(Msg.get("progress.processingInfo2", e.processedFiles, e.totalFiles));
                    }

                    @Override
                    public void imageProcessingFinished(AlbumBeanEvent e) {
                        if (aborted) {
                            e.abortProcessing();
                        }
                    }
                });
                try {
                    context.getFrame().statusBar.pushText(message);
                    context.getFrame().statusProgressBar.setValue(0);
                    // Wait until the browser has finished loading
                    browserPane.waitUntilLoaded();

                    engine.smartMakeAlbum();
                } catch (OperationAbortedException ex) {
                    // This is okay.
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                } finally {
                    try {
                        // invokeAndWait holds this worker until the UI has been restored, which
                        // re-enables make and publish, reloads the page, pops the status text and
                        // hides the progress bar.
                        SwingUtilities.invokeAndWait(() -> {
                            context.getFrame().actions.makeAction.setEnabled(true);
                            context.getFrame().actions.publishAction.setEnabled(true);
                            browserPane.reload();
                            context.getFrame().statusBar.popText(message);
                            context.getFrame().statusProgressBar.setVisible(false);
                            context.getFrame().progressSpinner.workDone();
                        });
                    } catch (InterruptedException ex) {
                        Logger.getLogger(BrowserPanel.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (InvocationTargetException ex) {
                        Logger.getLogger(BrowserPanel.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }

            }
        };
    }

    /**
     * Persistent MileNix listener. It rebuilds on style changes and aborts on skin changes, because
     * skin loading triggers its own rebuild.
     */
    private class ChangeAdapter extends MileNixAdapter implements IsPersistent {

        @Override
        public void styleChanged(MileNixEvent e) {
            logger.config("Style changed");
            // Skip if skin or project is being loaded
            if (context.getFrame().mainSettingsPanel.isLoadingSkin() || context.getFrame().isLoadingProject()) {
                return;
            }
            rebuildPreview(false);
        }

        @Override
        public void skinChanged(MileNixEvent e) {
            logger.config("Skin changed");
            // Only the running rebuild is flagged here. The rebuild that follows comes from the
            // skinLoaded listener.
            if (rebuildThread != null) {
                rebuildThread.abort();
            }
        }
    }
}
