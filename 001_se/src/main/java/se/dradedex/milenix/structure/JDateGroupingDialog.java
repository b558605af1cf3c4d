/*
 * A dialog that physically regroups the selected album objects into nested date folders under a
 * destination, one level per pattern chosen in the JDateGroupsPanel. group runs in two phases on a
 * SwingWorker thread. First, toList flattens the folders into a list while reading each file's
 * metadata on an eight-thread pool. Then the list is sorted by camera date (or last-modified
 * time), and processObject moves each item into its date path. Both phases report to a progress
 * monitor and abort with OperationAbortedException when the user cancels or the dialog is hidden.
 * The chosen patterns are kept in a static field when the dialog closes, and the next instance
 * restores them.
 */
package se.dradedex.milenix.structure;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

import net.milenix.undo.UndoHandler;

import se.dradedex.component.ControlPanel;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.milenix.PermissionException;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.Debug;
import se.dradedex.util.Multilingual;
import se.dradedex.util.NamedThreadFactory;
import se.dradedex.util.annotations.Text;

public class JDateGroupingDialog extends JOrganizeDialog {

	/**
	 * A Callable that holds one argument in a field, so each submitted task carries its own item.
	 */
	private abstract static class CallableArg<T, R> implements Callable<R> {
		protected T arg;

		public CallableArg(T arg) {
			this.arg = arg;
		}
	}

	/**
	 * Static, so every instance shares it. It is null until a dialog first closes, and it is
	 * applied to the groups panel when okAction is initialized.
	 */
	private static List<String> patternGroups;

	int processed = 0;

	protected JCheckBox deleteEmptyFolders = new JCheckBox(Msg.get("ui.deleteEmptyFolders"), true);

	@Text("ui.example")
	private final JLabel exampleLabel = new JLabel();

	/**
	 * A new pool is created on each toList call. Worker tasks may call shutdownNow on it when the
	 * user cancels.
	 */
	private ExecutorService executorPool;

	private class MultilingualTree extends JTree implements Multilingual {

		private MultilingualTree() {
			super();
			setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(130, 200);
		}

		@Override
		public void languageUpdated() {
			// After a language change the groups panel refreshes its sample, so the example shown
			// matches the new language.
			groupsPanel.updateSample();
		}
	}

	private MultilingualTree tree = new MultilingualTree();
	private JDateGroupsPanel groupsPanel = new JDateGroupsPanel(tree);

	private final Action okAction = new AbstractAction(Msg.get("edit.processNObjects", "-----")) {

		{
			// Field initializers run in textual order, so groupsPanel already exists when this
			// restores the last closed dialog's patterns.
			if(patternGroups != null) {
				groupsPanel.setPatternGroups(patternGroups);
			}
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
			Tracer.getInstance().trace("Group by date");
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
						if(!(cause instanceof OperationAbortedException)) {
							Debug.showErrorDialog(JDateGroupingDialog.this, cause);
						}
					}
					setEnabled(true);
				}
			};
			worker.execute();
		}
	};

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if(!visible) {
			// The patterns are saved on every hide, whether the run succeeded or was cancelled.
			patternGroups = groupsPanel.getPatternGroups();
		}
	}

	public void group(List<AlbumObject> objects, AlbumObject dest) throws IOException, PermissionException, InterruptedException {
		if(objects != null) {
			ArrayList<AlbumObject> list = new ArrayList<AlbumObject>();

			processed = 0;
			// The first monitor covers the metadata-reading phase. A second monitor, with
			// processed reset again, replaces it for grouping.
			monitor = new ProgressMonitor(this, Msg.get("engine.readingMetadataInfo"), null, 1, counters.getFileCount());
			toList(objects, list);

			Collections.sort(list, new Comparator<AlbumObject>() {
				@Override
				public int compare(AlbumObject o1, AlbumObject o2) {
					long d1 = getCameraDate(o1);
					long d2 = getCameraDate(o2);
					if(d1 == d2) {
						return 0;
					}
					return (d1 > d2) ? 1 : -1;
				}
			});

			processed = 0;
			monitor = new ProgressMonitor(this, Msg.get("ui.grouping"), null, 1, counters.getFileCount());

			for(AlbumObject ao : list) {
				processObject(ao, dest);
			}
		}
	}

	private static long getCameraDate(AlbumObject ao) {
		long cameraDate = ao.getMetadata().getCameraDate();
		return (cameraDate != 0) ? cameraDate : ao.getLastModified();
	}

	private void toList(List<AlbumObject> objects, List<AlbumObject> dest) throws InterruptedException {
		// Eight threads read metadata. The pool is rebuilt on each call and shut down before this
		// method returns.
		executorPool = new ThreadPoolExecutor(8, 8, 0L, TimeUnit.MILLISECONDS,
				new LimitedQueue<Runnable>(8), new NamedThreadFactory("Metadata reader"));
		doToList(objects, dest);
		// shutdown refuses new tasks but lets submitted ones finish. The loop below waits with no
		// overall time limit.
		executorPool.shutdown();
		// Waits for the submitted reads to finish, checking once a minute.
		while(!executorPool.awaitTermination(1, TimeUnit.MINUTES)) {
		}
		// Reads dropped by a cancel leave the list partial.
		if(monitor.isCanceled() || !isVisible()) {
			throw new OperationAbortedException();
		}
	}

	private void doToList(List<AlbumObject> objects, final List<AlbumObject> dest) throws InterruptedException {
		if(objects != null) {
			for(AlbumObject ao : objects) {
				if(ao.isFolder()) {
					// Links and hidden folders are skipped together with everything inside them.
					// Web pages are never collected, so they are never moved.
					if(!ao.isLink() && !ao.isHidden()) {
						doToList(ao.getChildren(), dest);
					}
				} else if(ao.getCategory() != Category.webPage) {
					// A reader task may already have called shutdownNow after a cancel, so the
					// walk stops here instead of submitting more work.
					if(executorPool.isShutdown()) {
						throw new OperationAbortedException();
					}
					try {
					executorPool.submit(new CallableArg<AlbumObject, Void>(ao) {
						@Override
						public Void call() throws Exception {
							arg.getMetadata(); // Preload metadata in parallel

							// processed and the monitor are shared by every reader thread, so
							// updates to them are locked on the dialog.
							synchronized(JDateGroupingDialog.this) {
								monitor.setProgress(++processed);
								monitor.setNote(arg.getName());
								if(monitor.isCanceled() || !isVisible()) {
									// shutdownNow stops the remaining reads. Later submits are
									// rejected, and that rejection becomes an abort below.
									executorPool.shutdownNow();
								}
							}

							// The ArrayList is filled from several threads, so each add is locked.
							// Items arrive in completion order, which the sort in group later
							// replaces.
							synchronized(dest) {
								dest.add(arg);
							}
							return null;
						}
					});
					} catch(RejectedExecutionException ex) {
						// A rejection after shutdown means the user cancelled, so it becomes an
						// abort. Any other rejection is rethrown.
						if(executorPool.isShutdown()) {
							throw new OperationAbortedException();
						}
						throw ex;
					}
				}
			}
		}
	}

	private void processObject(AlbumObject ao, AlbumObject dest) throws IOException, PermissionException {
		AlbumObject parent = dest;

		Date date = new Date(getCameraDate(ao));

		// The patterns are read from the panel at processing time, and empty ones add no level.
		for(String pattern : groupsPanel.getPatternGroups()) {
			if(pattern.length() > 0) {
				// Uses the default locale, unlike CalendarTransformer, which formats with a
				// configurable one.
				DateFormat formatter = new SimpleDateFormat(pattern);
				String datePart = formatter.format(date);

				AlbumObject folder = parent.getChild(datePart);
				if(folder == null) {
					// Only top-level date folders take insertIndex, so they sit one after another
					// at the insert position. Deeper levels use the createFolder call that takes
					// no index.
					if(parent == dest) {
						folder = parent.createFolder(insertIndex++, datePart);
					} else {
						folder = parent.createFolder(datePart);
					}
				}
				parent = folder;
			}
		}

		// With year and month patterns, an item already inside its dest/year/month folder is not
		// moved but is still counted.
		if(!ao.getFile().getParentFile().equals(parent.getFile())) {
			AlbumObject oldParent = ao.getParent();

			// When the name is taken, the item is deleted if isDuplicate matches it. Otherwise it
			// is moved under a unique name.
			AlbumObject existing = parent.getChild(ao.getName());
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
			// Checked after each item. The exception ends group and reaches done() as the cause of
			// an ExecutionException.
			throw new OperationAbortedException();
		}
	}

	public JDateGroupingDialog(MileNixFrame window, List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
		super(window, Msg.get("edit.groupByDate"), selectedObjects, dest, insertIndex);
		init();
	}

	@Override
	protected void init() {
		groupsPanel.addPropertyChangeListener("patternGroups", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Pattern changes in the panel trigger a revalidation of the dialog's layout.
				validate();
			}
		});

		Msg.maintainTranslated(this);

		Box topContent = Box.createHorizontalBox();

		topContent.add(groupsPanel);

		ControlPanel eastPanel = new ControlPanel();
		eastPanel.add(exampleLabel);
		eastPanel.add("br hfill vfill", new JScrollPane(tree));

		topContent.add(eastPanel);

		Box content = Box.createVerticalBox();

		groupsPanel.setAlignmentY(Component.CENTER_ALIGNMENT);

		content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		content.add(topContent);
		content.add(deleteEmptyFolders);
		add(content);

		// The groups panel, example label, tree and checkbox are added before super.init completes
		// the base dialog setup.
		super.init();
	}

	@Override
	protected Action getOkAction() {
		return okAction;
	}
}
