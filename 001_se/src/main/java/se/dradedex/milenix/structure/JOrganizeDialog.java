/*
 * Shared base of the organize dialogs, a modal dialog that holds the selection, destination,
 * insert index, file counters, undo group edit and a move log. The constructor removes hidden
 * folders from the selection. init(), called last by subclasses, wires up the subclass OK action
 * and starts a background count when the window opens. The OK action stays disabled until that
 * count finishes. Subclasses move files through move(), which records each move in a log that
 * logSave() writes under the destination folder.
 */
package se.dradedex.milenix.structure;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

import net.milenix.undo.UndoableGroupEdit;

import se.dradedex.component.JSmartDialog;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.CategoryCounters;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.milenix.PermissionException;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;

/**
 * Base class for organize dialog boxes.
 *
 */
public abstract class JOrganizeDialog extends JSmartDialog {

    protected MileNixFrame window;
    /**
     * Progress monitor.
     */
    protected ProgressMonitor monitor;
    protected List<AlbumObject> selectedObjects;
    protected AlbumObject destinationFolder;
    protected int insertIndex;
    /**
     * Filled in the background by onOpened(); subclasses read getFileCount() to size their
     * monitors and label OK.
     */
    protected final CategoryCounters counters = new CategoryCounters();
    protected final UndoableGroupEdit groupEdit;
    /**
     * One line per move: the source path, a tab, the target path.
     */
    private StringBuilder moveLog = new StringBuilder();

    /**
     * Both paths go through IO.relativePath against rel's file.
     */
    protected void logFileMove(File from, File to, AlbumObject rel) {
        moveLog.append(IO.relativePath(from, rel.getFile()));
        moveLog.append('\t');
        moveLog.append(IO.relativePath(to, rel.getFile()));
        moveLog.append('\n');
    }

    /**
     * Writes the move log under the destination folder.
     */
    protected void logSave(AlbumObject dest) {
        try {
            // The log goes into a .milenix subfolder of the destination. The mkdir result is
            // ignored because the folder may already exist.
            File milenixDir = new File(dest.getFile(), ".milenix");
            milenixDir.mkdir();
            File logFile = IO.ensureUnique(milenixDir, "movedfiles.log");
            IO.writeTextFile(moveLog.toString(), logFile);
        } catch (IOException ex) {
            // Failures are only logged, so callers in done() carry on and still report the work's
            // own result.
            Logger.getLogger(JOrganizeDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Position -1 is passed on to AlbumObject.moveTo.
     */
    protected void move(AlbumObject src, AlbumObject newParent, String newName) throws IOException {
        move(src, newParent, newName, -1);
    }

    /**
     * Records the file before and after the move, so the log shows old and new locations.
     */
    protected void move(AlbumObject ao, AlbumObject dest, String newName, int position) throws IOException {
        File from = ao.getFile();
        ao.moveTo(dest, dest.getUniqueName(newName), position);
        File to = ao.getFile();
        // The log is always relative to the dialog's destination folder, even when dest is a
        // nested folder.
        logFileMove(from, to, destinationFolder);
    }

    /**
     * Hiding the dialog also stops running work, because the walks treat !isVisible() as a cancel.
     */
    protected Action cancelAction = new AbstractAction(Msg.get("cancel")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            setVisible(false);
        }
    };

    protected Action okAction;

    /**
     * Create new instance for the given objects in the given destination
     * folder.
     *
     * @param window
     * @param selectedObjects
     * @param dest
     */
    public JOrganizeDialog(MileNixFrame window, String title, List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
        // true makes the dialog modal.
        super(window, title, true);
        this.window = window;
        // filterObjects changes the caller's list in place.
        this.selectedObjects = filterObjects(selectedObjects);
        this.destinationFolder = dest;
        this.insertIndex = insertIndex;
        groupEdit = new UndoableGroupEdit(title);
    }

    /**
     * Drops only folders that are hidden; hidden files stay in the list.
     */
    public static List<AlbumObject> filterObjects(List<AlbumObject> selectedObjects) {
        Iterator<AlbumObject> it = selectedObjects.iterator();
        while (it.hasNext()) {
            AlbumObject ao = it.next();
            if (ao.isFolder() && ao.isHidden()) {
                it.remove();
            }
        }
        return selectedObjects;
    }

    /**
     * Need to get called as very last in init methods in inheriting classes.
     *
     */
    protected void init() {
        // Takes the subclass's own action; the subclass field must already be set, which holds
        // because subclasses call init() from their constructors.
        okAction = getOkAction();
        registerActions(okAction, cancelAction);
        ContextHelp.getInstance().installHelpButton(this, ContextHelp.Corner.TOP_RIGHT, 6);

        ContextHelp.getInstance().add((JComponent) getContentPane(), "Explore/Organize");

        pack();

        // The count starts on the first open, not at construction.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                onOpened();
            }
        });
    }

    /**
     * Counts the selection in the background. A progress maximum that keeps growing gives a moving
     * bar while the total is still unknown.
     */
    private void onOpened() {
        Tracer.getInstance().trace("Organize dialog opened");
        monitor = new ProgressMonitor(JOrganizeDialog.this, Msg.get("ui.countingObjects"), null, 1, 100);
        SwingWorker<CategoryCounters, Object> worker = new SwingWorker<CategoryCounters, Object>() {
            @Override
            protected CategoryCounters doInBackground() throws Exception {
                // On each folder event the maximum is reset to current + 100. For example, at 250
                // files the bar shows 250 of 350.
                counters.addPropertyChangeListener(Category.folder, (PropertyChangeEvent evt) -> {
                    int current = counters.getFileCount();
                    monitor.setMaximum(current + 100);
                    monitor.setProgress(current);
                    // Throws a specific Exception here to ensure errormsg does not appear, that should not show.
                    if (monitor.isCanceled() || !isVisible()) {
                        throw new OperationAbortedException("monitor.isCanceled(): " + monitor.isCanceled() + "isVisible: " + isVisible());
                    }
                });
                // The listener can throw OperationAbortedException from inside this call, which
                // ends the count.
                MileNixUtilities.countCategories(selectedObjects, counters, true);
                return counters;
            }

            @Override
            protected void done() {
                try {
                    int current = counters.getFileCount();
                    // Setting the progress to the maximum closes the counting monitor.
                    monitor.setMaximum(current);
                    monitor.setProgress(current);
                    get();
                    // Runs only when get() succeeds; enabling OK relabels it with the final file
                    // count.
                    okAction.setEnabled(true);
                } catch (InterruptedException ignore) {
                } catch (ExecutionException ex) {
                    // Aborts from the listener end quietly; other failures are shown.
                    if (!(ex.getCause() instanceof OperationAbortedException)) {
                        Debug.showErrorDialog(window, ex);
                    }
                }
            }
        };
        worker.execute();
    }

    /**
     * Treats two files as duplicates when both byte length and camera date match. A zero date
     * never matches, so files without a camera date are never deleted as duplicates.
     */
    protected static boolean isDuplicate(AlbumObject ao1, AlbumObject ao2) {
        return ao1.getFile().length() == ao2.getFile().length()
                && (ao1.getMetadata().getCameraDate() == ao2.getMetadata().getCameraDate()
                && ao1.getMetadata().getCameraDate() != 0);
    }

    protected abstract Action getOkAction();

    /**
     * Deletes the folder if it is empty, then tries its parent while the parent isWithin(root). It
     * stops at the first folder that still has children.
     */
    protected void treeDeleteEmpty(AlbumObject folder, AlbumObject root) throws IOException, PermissionException {
        if (folder.getChildren().isEmpty()) {
            folder.delete();
            AlbumObject parent = folder.getParent();
            if (parent != null && parent.isWithin(root)) {
                treeDeleteEmpty(parent, root);
            }
        }
    }
}
