/*
 * Moves the selected files into nested folders built from their keywords, one folder level per
 * keyword, under the destination. group() first gathers all files with an 8-thread pool that reads
 * their keywords concurrently under one progress monitor. It then sorts the files by keyword
 * string and moves each one under a second monitor. Cancelling either monitor or hiding the dialog
 * ends the work with OperationAbortedException. The OK action runs all of this in a SwingWorker
 * inside the shared undo group edit.
 */
package se.dradedex.milenix.structure;

import com.adobe.xmp.XMPException;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

import net.milenix.undo.UndoHandler;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.milenix.PermissionException;
import se.dradedex.milenix.Tracer;
import se.dradedex.milenix.XmpManager;
import se.dradedex.util.Debug;
import se.dradedex.util.NamedThreadFactory;

/**
 * Group selected items by keyword. Each keyword of a file becomes one level of nested folders.
 * The order of the keywords determines the folder structure.
 */
public class JKeywordGroupingDialog extends JOrganizeDialog {

    /**
     * A Callable carrying one argument, so each submitted task knows which object it handles.
     */
    private static abstract class CallableArg<T, R> implements Callable<R> {

        protected T arg;

        public CallableArg(T arg) {
            this.arg = arg;
        }
    }

    /**
     * Shared by the pool threads during keyword reading; updates go through a lock on the dialog.
     */
    int processed = 0;
    protected JCheckBox deleteEmptyFolders = new JCheckBox(Msg.get("ui.deleteEmptyFolders"), true);
    /**
     * Recreated on every toList() call; a task calls shutdownNow() on cancel, and doToList checks
     * isShutdown() to stop submitting.
     */
    private ExecutorService executorPool;
    /**
     * Disabled with a placeholder label until the base class's counting finishes; enabling shows
     * the file count.
     */
    private final Action okAction = new AbstractAction(Msg.get("edit.processNObjects", "-----")) {
        {
            setEnabled(false);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            if (enabled) {
                putValue("Name", Msg.get("edit.processNObjects", counters.getFileCount()));
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Tracer.getInstance().trace("Group by keyword");
            setEnabled(false);
            SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    // Joins the undo group before grouping, so every folder creation and move
                    // undoes as one step.
                    UndoHandler.getInstance().undoableEditHappened(this, groupEdit);
                    group(selectedObjects, destinationFolder);
                    return null;
                }

                @Override
                protected void done() {
                    groupEdit.end();
                    UndoHandler.getInstance().update();
                    window.albumExplorer.redraw();
                    try {
                        // The log is saved before get() rethrows any failure, so moves already
                        // made are recorded even after an abort.
                        logSave(destinationFolder);
                        get();
                        setVisible(false);
                    } catch (InterruptedException ignore) {
                    } catch (ExecutionException ex) {
                        Throwable cause = ex.getCause();
                        if (!(cause instanceof OperationAbortedException)) {
                            Debug.showErrorDialog(JKeywordGroupingDialog.this, cause);
                        }
                    }
                    setEnabled(true);
                }
            };
            worker.execute();
        }
    };

    /**
     * Two phases share processed and monitor: gathering with keyword reading, then moving. Each
     * phase resets the counter and gets a fresh monitor.
     */
    public void group(List<AlbumObject> objects, AlbumObject dest) throws IOException, PermissionException, InterruptedException, XMPException {
        if (objects == null) {
            return;
        }
        List<AlbumObject> list = new ArrayList<AlbumObject>();
        processed = 0;
        monitor = new ProgressMonitor(this, Msg.get("engine.readingMetadataInfo"), null, 1, counters.getFileCount());
        // The pool threads add files in completion order, so the list order is only fixed by the
        // sort below.
        toList(objects, list);
        // Sorts by the whole keyword string, so files with the same keywords are moved one after
        // another; ties keep the order they were gathered in.
        list.sort(new Comparator<AlbumObject>() {
            @Override
            public int compare(AlbumObject o1, AlbumObject o2) {
                String kw1 = o1.getKeywords();
                String kw2 = o2.getKeywords();
                return kw1.compareTo(kw2);
            }

        });
        processed = 0;
        monitor = new ProgressMonitor(this, Msg.get("ui.grouping"), null, 1, counters.getFileCount());
        for (AlbumObject ao : list) {
            processObject(ao, dest);
        }
    }

    /**
     * Blocks until every submitted task has finished. It then aborts if the user cancelled while
     * the metadata was being read.
     */
    private void toList(List<AlbumObject> objects, final List<AlbumObject> dest) throws InterruptedException {
        // Eight fixed threads that never time out, fed through an 8-entry LimitedQueue.
        executorPool = new ThreadPoolExecutor(8, 8, 0L, TimeUnit.MILLISECONDS,
                new LimitedQueue(8),
                new NamedThreadFactory("XMP Metadata reader"));
        doToList(objects, dest);
        executorPool.shutdown();
        // Waits, one minute at a time, until all tasks have finished.
        while (!executorPool.awaitTermination(1, TimeUnit.MINUTES)) {
        }
        if (monitor.isCanceled() || !isVisible()) {
            throw new OperationAbortedException();
        }
    }

    /**
     * Walks the selection like the flatten walk: link and hidden folders are skipped, and web
     * pages are left out of the list.
     */
    private void doToList(List<AlbumObject> objects, final List<AlbumObject> dest) throws InterruptedException {
        if (objects == null) {
            return;
        }
        for (AlbumObject ao : objects) {
            if (ao.isFolder()) {
                if (!ao.isLink() && !ao.isHidden()) {
                    doToList(ao.getChildren(), dest);
                }
            } else if (ao.getCategory() != Category.webPage) {
                // A task calls shutdownNow() on cancel, so later files end the walk here.
                if (executorPool.isShutdown()) {
                    throw new OperationAbortedException();
                }
                try {
                // Each task reads one file's keywords and reports progress; the keywords are read
                // here so the comparator in group() does not read them on the calling thread.
                executorPool.submit(new CallableArg<AlbumObject, Void>(ao) {
                    @Override
                    public Void call() throws Exception {
                        // Reads the keywords in the background so that sorting later is fast
                        arg.getKeywords();
                        // Locks the dialog so the progress increments from the eight threads do
                        // not overlap.
                        synchronized (JKeywordGroupingDialog.this) {
                            JKeywordGroupingDialog.this.monitor.setProgress(++processed);
                            JKeywordGroupingDialog.this.monitor.setNote(arg.getName());
                            if (JKeywordGroupingDialog.this.monitor.isCanceled()
                                    || !JKeywordGroupingDialog.this.isVisible()) {
                                executorPool.shutdownNow();
                            }
                        }
                        // dest is a plain ArrayList shared by all tasks, so adds are serialized on
                        // it.
                        synchronized (dest) {
                            dest.add(arg);
                        }
                        return null;
                    }
                });
                } catch (RejectedExecutionException ex) {
                    // Rejection after a shutdown means the user cancelled; any other rejection is
                    // rethrown unchanged.
                    if (executorPool.isShutdown()) {
                        throw new OperationAbortedException();
                    }
                    throw ex;
                }

            }
        }
    }

    /**
     * Descends from the destination one folder per keyword, creating the folders that are missing.
     * It then moves the file into the deepest folder. Files without an XMP manager or without
     * keywords stay where they are.
     */
    private void processObject(AlbumObject ao, AlbumObject parent) throws IOException, PermissionException, XMPException {
        AlbumObject dest = parent;
        XmpManager mgr = ao.getXmpManager();
        // Only files with keywords advance the progress; the cancel check below still runs for
        // every file.
        if (mgr != null && !mgr.getKeywordSet().isEmpty()) {
            Set<String> keywords = mgr.getKeywordSet();
            for (String keyword : keywords) {
                // Slashes become dashes so a keyword names one folder, not a path; for example,
                // keywords "Travel" then "Italy/Rome" lead to dest/Travel/Italy-Rome.
                keyword = keyword.replace('/', '-');
                keyword = keyword.replace('\\', '-');
                AlbumObject folder = parent.getChild(keyword);
                if (folder == null) {
                    // Only the top-level keyword folder uses the insertion index, which keeps new
                    // top-level folders in sorted order; deeper folders are created without a
                    // position.
                    if (parent == dest) {
                        folder = parent.createFolder(insertIndex++, keyword);
                    } else {
                        folder = parent.createFolder(keyword);
                    }
                }
                parent = folder;
            }
            // A file already in its target folder is left alone.
            if (!ao.getFile().getParentFile().equals(parent.getFile())) {
                AlbumObject oldParent = ao.getParent();
                AlbumObject other = parent.getChild(ao.getName());
                if (other != null && isDuplicate(other, ao)) {
                    System.out.println(Msg.get("edit.deletingDuplicateFile", ao));
                    ao.delete();
                } else {
                    move(ao, parent, parent.getUniqueName(ao.getName()));
                }
                // Removes the old folder once it is empty, along with any ancestors inside the
                // destination that become empty; failures are printed only.
                if (deleteEmptyFolders.isSelected() && oldParent.getChildren().isEmpty()) {
                    try {
                        treeDeleteEmpty(oldParent, dest);
                    } catch (IOException | PermissionException ex) {
                        System.err.println(ex.getMessage());
                    }

                }
            }
            monitor.setProgress(++processed);
            monitor.setNote(ao.getName());
        }
        // Cancelling or hiding the dialog stops the loop in group() at the next file.
        if (monitor.isCanceled() || !isVisible()) {
            throw new OperationAbortedException();
        }
    }

    /**
     * Create new instance for the given objects in the given destination
     * folder.
     *
     * @param window
     * @param selectedObjects
     * @param dest
     */
    public JKeywordGroupingDialog(MileNixFrame window, List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
        super(window, Msg.get("edit.groupByKeywords"), selectedObjects, dest, insertIndex);
        init();
    }

    @Override
    protected void init() {
        Msg.maintainTranslated(this);
        ((JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        // The checkbox goes in before super.init(), which must come last because it packs the
        // dialog.
        add(deleteEmptyFolders);
        super.init();
    }

    @Override
    protected Action getOkAction() {
        return okAction;
    }

}
