/*
 * A dialog that physically regroups the selected album objects into folders named by each item's
 * upper-cased initial, under a destination folder. OK registers groupEdit with the undo handler
 * and runs group on a SwingWorker background thread. done() then ends the edit, refreshes the
 * explorer, and closes the dialog unless the work failed. group sorts the items by name and calls
 * processObject for each; that step creates the initial folder if needed, moves or deletes the
 * item, and can prune emptied source folders. It also advances a progress monitor and aborts when
 * the user cancels or the dialog is hidden.
 */
package se.dradedex.milenix.structure;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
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

public class JAlphabeticalGroupingDialog extends JOrganizeDialog {

	/**
	 * Counts the items handled and drives the monitor's progress. group resets it at the start of
	 * each run.
	 */
	int processed = 0;

	protected JCheckBox deleteEmptyFolders = new JCheckBox(Msg.get("ui.deleteEmptyFolders"), true);

	/**
	 * The label starts with a placeholder count, and setEnabled writes in the real file count each
	 * time the action is enabled. The instance initializer starts the action disabled.
	 */
	private final Action okAction = new AbstractAction(Msg.get("edit.processNObjects", "-----")) {

		{
			setEnabled(false);
		}

		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			if(enabled) {
				putValue(NAME, Msg.get("edit.processNObjects", counters.getFileCount()));
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Tracer.getInstance().trace("Group alphabetically");
			// Disabled while a run is in progress so a second run can't start; done() enables it
			// again.
			setEnabled(false);

			SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
				@Override
				protected Void doInBackground() throws Exception {
					UndoHandler.getInstance().undoableEditHappened(this, groupEdit);
					group(selectedObjects, destinationFolder);
					return null;
				}

				@Override
				protected void done() {
					// done() runs on success, failure or abort, so the undo edit is always ended
					// and the view refreshed before any error is reported.
					groupEdit.end();
					UndoHandler.getInstance().update();
					window.albumExplorer.redraw();
					try {
						logSave(destinationFolder);

						get(); // Rethrows any failure from doInBackground as ExecutionException

						setVisible(false);
					} catch(InterruptedException ex) {
					} catch(ExecutionException ex) {
						Throwable cause = ex.getCause();
						// An abort caused by cancelling is expected, so no error dialog is shown,
						// and the dialog stays open for another try.
						if(!(cause instanceof OperationAbortedException)) {
							Debug.showErrorDialog(JAlphabeticalGroupingDialog.this, cause);
						}
					}
					setEnabled(true);
				}
			};
			worker.execute();
		}
	};

	public void group(List<AlbumObject> objects, AlbumObject dest) throws IOException, PermissionException {
		if(objects != null) {
			List<AlbumObject> list = Support.toList(objects, new ArrayList<AlbumObject>(), false);

			Collections.sort(list, new Comparator<AlbumObject>() {
				@Override
				public int compare(AlbumObject o1, AlbumObject o2) {
					return o1.getName().compareToIgnoreCase(o2.getName());
				}
			});

			processed = 0;
			// The monitor's maximum is the counter's file count, and processed rises once per list
			// entry.
			monitor = new ProgressMonitor(this, Msg.get("ui.grouping"), null, 1, counters.getFileCount());

			for(AlbumObject ao : list) {
				processObject(ao, dest);
			}
		}
	}

	private void processObject(AlbumObject ao, AlbumObject dest) throws IOException, PermissionException {
		String initial = Character.toString(ao.getName().charAt(0)).toUpperCase();

		AlbumObject parent = dest;

		AlbumObject folder = parent.getChild(initial);
		if(folder == null) {
			// insertIndex++ puts new initial folders one after another at the insert position.
			// Since the list is sorted, they appear in alphabetical order.
			folder = parent.createFolder(insertIndex++, initial);
		}

		parent = folder;

		// An item already inside its target folder is not moved, but it is still counted below.
		if(!ao.getFile().getParentFile().equals(parent.getFile())) {
			// The old parent is captured before the move, which changes the item's parent.
			AlbumObject oldParent = ao.getParent();

			AlbumObject existing = parent.getChild(ao.getName());
			// When the name is taken, the item is deleted if isDuplicate matches it. Otherwise it
			// is moved under a unique name, so the existing object is never overwritten.
			if(existing != null && isDuplicate(existing, ao)) {
				System.out.println(Msg.get("edit.deletingDuplicateFile", ao));
				ao.delete();
			} else {
				move(ao, parent, parent.getUniqueName(ao.getName()));
			}

			if(deleteEmptyFolders.isSelected() && oldParent.getChildren().isEmpty()) {
				try {
					treeDeleteEmpty(oldParent, dest);
				} catch(IOException | PermissionException ex) {
					System.err.println(ex.getMessage());
				}
			}
		}
		monitor.setProgress(++processed);
		monitor.setNote(ao.getName());
		if(monitor.isCanceled() || !isVisible()) {
			// Checked after each item. The exception reaches done() as the cause of an
			// ExecutionException.
			throw new OperationAbortedException();
		}
	}

	public JAlphabeticalGroupingDialog(MileNixFrame window, List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
		super(window, Msg.get("edit.groupAlpha"), selectedObjects, dest, insertIndex);
		init();
	}

	@Override
	protected void init() {
		Msg.maintainTranslated(this);

		((JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		// The checkbox is added before super.init, which completes the base dialog setup.
		add(deleteEmptyFolders);

		super.init();
	}

	@Override
	protected Action getOkAction() {
		return okAction;
	}
}
