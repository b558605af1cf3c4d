/*
 * Flattens the selected folders into the destination folder. It moves every file it reaches out of
 * nested folders and drops duplicates. A background SwingWorker runs flatten() inside the shared
 * undo group edit and advances a progress monitor sized by the base class's file count. Cancelling
 * the monitor or hiding the dialog aborts the work with OperationAbortedException, which done()
 * swallows. Other failures are shown in an error dialog.
 */
package se.dradedex.milenix.structure;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

import net.milenix.undo.UndoHandler;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.milenix.PermissionException;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.Debug;

/**
 * Flatten dialog box.
 *
 */
public class JFlattenDialog extends JOrganizeDialog {

    /**
     * Number of files handled so far; it drives the progress monitor and is reset to 0 at the
     * start of each run.
     */
    int processed = 0;
    protected JCheckBox deleteEmptyFolders = new JCheckBox(Msg.get("ui.deleteEmptyFolders"), true);

    /**
     * Walks the list depth first. Folders are recursed into, and files not already directly inside
     * dest are moved into dest or deleted as duplicates; link and hidden folders are skipped
     * together with everything under them.
     */
    private void flatten(List<AlbumObject> objects, AlbumObject dest) throws IOException, PermissionException {
        if (objects == null) {
            return;
        }
        for (AlbumObject ao : objects) {
            if (ao.isFolder()) {
                if (!ao.isLink() && !ao.isHidden()) {
                    // Recurses over a copy of the children, because moving or deleting files
                    // changes the folder's own child list during the loop.
                    flatten(new ArrayList<AlbumObject>(ao.getChildren()), dest);
                    // Deletion is tried only after the recursion, once the folder may have been
                    // emptied; a failure is printed and the walk continues.
                    if (deleteEmptyFolders.isSelected() && ao.getChildren().isEmpty()) {
                        try {
                            ao.delete();
                        } catch (IOException | PermissionException ex) {
                            System.err.println(ex.getMessage());
                        }

                    }
                }
            } else {
                // Files already sitting directly in the destination are neither moved nor counted
                // in the progress.
                if (!ao.getFile().getParentFile().equals(dest.getFile())) {
                    AlbumObject existing = dest.getChild(ao.getName());
                    // A same-named file in dest with equal length and equal non-zero camera date
                    // counts as a duplicate, so the incoming copy is deleted instead of being
                    // moved beside it.
                    if (existing != null && isDuplicate(existing, ao)) {
                        System.out.println(Msg.get("edit.deletingDuplicateFile", ao));
                        ao.delete();
                    } else {
                        // insertIndex++ places each moved file after the previous one, so they
                        // keep the walk order at the insertion point.
                        move(ao, dest, dest.getUniqueName(ao.getName()), insertIndex++);
                    }
                    monitor.setProgress(++processed);
                    monitor.setNote(ao.getParent().getName());
                    // Hiding the dialog (Cancel) stops the walk just like the monitor's cancel
                    // button.
                    if (monitor.isCanceled() || !isVisible()) {
                        throw new OperationAbortedException();
                    }
                }
            }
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
    public JFlattenDialog(MileNixFrame window, List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
        super(window, Msg.get("edit.flatten"), selectedObjects, dest, insertIndex);
        init();
    }

    @Override
    protected void init() {
        // Adds the checkbox before super.init(), because the base init packs the dialog and must
        // run last.
        Box content = Box.createVerticalBox();
        content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        content.add(deleteEmptyFolders);

        add(content);
        super.init();

    }

    /**
     * Starts disabled with a placeholder label; the base class enables it once counting finishes,
     * and enabling rewrites the label with the counted file count.
     */
    private Action okAction = new AbstractAction(Msg.get("edit.processNObjects", "-----")) {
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
            Tracer.getInstance().trace("Flatten");
            setEnabled(false);
            processed = 0;
            // The monitor's maximum is the file count from the base class's counting pass.
            monitor = new ProgressMonitor(JFlattenDialog.this, Msg.get("ui.flattening"),
                    null, 1, counters.getFileCount());
            SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    // Registers the group edit with the undo handler before any move, so the whole
                    // flatten becomes one undoable step.
                    UndoHandler.getInstance().undoableEditHappened(this, groupEdit);
                    flatten(selectedObjects, destinationFolder);
                    return null;
                }

                @Override
                protected void done() {
                    // Ends the group edit and saves the move log before get(), so both happen even
                    // when the work failed or was aborted.
                    groupEdit.end();
                    UndoHandler.getInstance().update();
                    window.albumExplorer.redraw();
                    try {
                        logSave(destinationFolder);
                        get();
                        // The dialog closes only when get() shows the background work succeeded.
                        setVisible(false);
                    } catch (InterruptedException ignore) {
                    } catch (ExecutionException ex) {
                        Throwable cause = ex.getCause();
                        if (!(cause instanceof OperationAbortedException)) {
                            Debug.showErrorDialog(JFlattenDialog.this, cause);
                        }
                    }
                    setEnabled(true);
                }
            };
            worker.execute();
        }
    };

    @Override
    protected Action getOkAction() {
        return okAction;
    }

}
