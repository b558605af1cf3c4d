/*
 * Groups selected album files into nested folders named after each file's place, with one folder
 * level for each non-empty pattern in the groups panel. Pressing OK starts a SwingWorker that
 * records an undoable edit and calls group. group first reads metadata for every file in parallel
 * on an eight-thread pool, then sorts the collected files by date and moves them one by one into
 * their place folders. The processed and skipped counters and the progress monitor are shared by
 * both phases and by the pool threads, which lock on the dialog to update them. Cancelling the
 * monitor or hiding the dialog aborts either phase with OperationAbortedException.
 */
package se.dradedex.milenix.structure;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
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
import javax.swing.JOptionPane;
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
import se.dradedex.milenix.PlaceService;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.Debug;
import se.dradedex.util.Multilingual;
import se.dradedex.util.NamedThreadFactory;
import se.dradedex.util.annotations.Text;

public class JPlaceGroupingDialog extends JOrganizeDialog {

    /**
     * Lets each submitted metadata task carry the object it works on, since an anonymous Callable
     * cannot take a constructor argument.
     */
    private abstract static class CallableArg<T, R> implements Callable<R> {
        protected T arg;
        public CallableArg(T arg) {
            this.arg = arg;
        }
    }
    
    /**
     * Pattern groups shared across dialog instances: saved when a dialog is hidden and restored
     * when the next dialog builds its OK action.
     */
    private static List<String> patternGroups;
    
    /**
     * Progress count, reset at the start of each phase so each monitor starts from zero; pool
     * threads increment it under the dialog's lock.
     */
    int processed = 0;
    /**
     * Files with no known place, reported to the user after a successful run.
     */
    int skipped = 0;
    protected JCheckBox deleteEmptyFolders = new JCheckBox(Msg.get("ui.deleteEmptyFolders"), true);
    @Text("ui.example")
    private final JLabel exampleLabel = new JLabel();
    
    private class MultilingualTree extends JTree implements Multilingual {
	private MultilingualTree() {
	    setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
	}
	
	@Override
	public Dimension getPreferredSize() {
	    return new Dimension(130, 200);
	}
	
	public void languageUpdated() {
	    groupsPanel.updateSample();
	}
    }
    private MultilingualTree tree = new MultilingualTree();
    private JPlaceGroupsPanel groupsPanel = new JPlaceGroupsPanel(tree);
    
    private PlaceService geolocService = PlaceService.getInstance();
    
    private ExecutorService executorPool;
    
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (!visible) {
            // Remember for next time
            patternGroups = groupsPanel.getPatternGroups();
        }
    }
    
    /**
     * The metadata read must finish before sorting, because the sort reads dates and pool threads
     * fill the list. Files are then handled oldest first, so each folder is created when its
     * earliest file arrives. A null list does nothing.
     */
    public void group(List<AlbumObject> objects, AlbumObject dest) throws IOException, PermissionException, InterruptedException {
        if (objects != null) {
            List<AlbumObject> list = new ArrayList<>();
            processed = 0;
            skipped = 0;
            monitor = new ProgressMonitor(this, Msg.get("engine.readingMetadataInfo"), null, 1, counters.getFileCount());
            toList(objects, list);
            // Ascending by date: dates 5 and 9 compare as -1, and equal dates compare as 0. The
            // explicit comparison avoids narrowing a long difference to int.
            list.sort((o1, o2) -> {
                long d1 = getCameraDate(o1);
                long d2 = getCameraDate(o2);
                if (d1 == d2) return 0;
                else return (d1 > d2 ? 1 : -1);
            });
            processed = 0;
            monitor = new ProgressMonitor(this, Msg.get("ui.grouping"), null, 1, counters.getFileCount());
            for (AlbumObject ao : list) {
                processObject(ao, dest);
            }
        }
    }

    /**
     * A camera date of 0 means none was recorded, so the file's last-modified time is used
     * instead.
     */
    private static long getCameraDate(AlbumObject ao) {
        long cameraDate = ao.getMetadata().getCameraDate();
        if (cameraDate != 0) return cameraDate;
        return ao.getLastModified();
    }
    
    /**
     * A fresh pool is built for each call. shutdown still lets already-submitted reads run, and
     * the wait returns only when all of them are done.
     */
    private void toList(List<AlbumObject> objects, final List<AlbumObject> dest) throws InterruptedException {
        executorPool = new ThreadPoolExecutor(8, 8, 0L, TimeUnit.MILLISECONDS, new LimitedQueue<>(8), new NamedThreadFactory("Metadata reader"));
        doToList(objects, dest);
        executorPool.shutdown();
        // Waits, one minute at a time, until the queued reads have finished.
        while (!executorPool.awaitTermination(1, TimeUnit.MINUTES)) {
            // Keep waiting so the list is complete before it is sorted.
        }
        // Queued reads dropped by a cancel leave the list partial.
        if (monitor.isCanceled() || !isVisible()) throw new OperationAbortedException();
    }

    /**
     * Walks the tree depth first, descending only into folders that are neither links nor hidden
     * and skipping web pages; each other object gets one metadata task. A pool that is already
     * shut down means a task saw a cancel, so the walk stops.
     */
    private void doToList(List<AlbumObject> objects, List<AlbumObject> dest) throws InterruptedException {
        if (objects != null) {
            for (AlbumObject ao: objects) {
                if (ao.isFolder()) {
                    if (!ao.isLink() && !ao.isHidden()) {
                        doToList(ao.getChildren(), dest);
                    }
                } else if (ao.getCategory() != Category.webPage) {
		    if (executorPool.isShutdown()) throw new OperationAbortedException();
		    try {
		    executorPool.submit(new CallableArg<AlbumObject, Void>(ao) {
			@Override
			public Void call() throws Exception {
                            // Prepare metadata
                            arg.getMetadata();
                            
			    // shutdownNow drops queued reads and makes later submits fail, which ends the walk
			    // in doToList.
			    synchronized(JPlaceGroupingDialog.this) {
				monitor.setProgress(++processed);
				monitor.setNote(arg.getName());

				if (monitor.isCanceled() || !isVisible()) {
				    executorPool.shutdownNow();
				}
			    }
                            // The list is shared by all pool threads, so each add locks on it.
                            synchronized(dest) {
                                dest.add(arg);
                            }
                            
                            return null;
			}
		    });
		    } catch (RejectedExecutionException ex) {
			// A rejection after shutdown is a cancel; any other rejection is passed on unchanged.
			if (executorPool.isShutdown()) throw new OperationAbortedException();
			throw ex;
		    }
		}
            }
        }
    }
    
    /**
     * Builds the target path from the file's place, reusing a child with the same name or creating
     * one at each level. A file without a place is counted as skipped and left where it is.
     */
    private void processObject(AlbumObject ao, AlbumObject parent) throws IOException, PermissionException {
	AlbumObject dest = parent;
        PlaceService.Place place;
        place = geolocService.getPlace(ao);
        if (place == null) {
            skipped++;
            return;
        }
        for (String pattern : groupsPanel.getPatternGroups()) {
            if (pattern.length() > 0) {
                PlaceFormat formatter = new PlaceFormat(pattern);
                String part = formatter.format(place);
                AlbumObject folder = parent.getChild(part);
                // parent still equals dest only at the first non-empty level. With two patterns,
                // the outer folder is created at insertIndex, which then advances, and the inner
                // folder is not given an index.
                if (folder == null) {
                    if (parent == dest) {
                        folder = parent.createFolder(insertIndex++, part);
                    } else {
                        folder = parent.createFolder(part);
                    }
                }
                parent = folder;
            }
        }
        
	// A file already in its target folder stays put; with only empty patterns, the target is the
	// destination itself.
	if (!ao.getFile().getParentFile().equals(parent.getFile())) {
	    AlbumObject oldParent = ao.getParent();
	    AlbumObject existing = parent.getChild(ao.getName());
	    // A same-named duplicate in the target makes the source redundant; otherwise the file
	    // moves under a name made unique there.
	    if (existing != null && isDuplicate(existing, ao)) {
                // The target folder has already a file with this name. It is a duplicate, so delete the source
                System.out.println(Msg.get("edit.deletingDuplicateFile", ao));
                ao.delete();
	    } else {
	    	move(ao, parent, parent.getUniqueName(ao.getName()));
            }
	    // The old folder, captured before the move, is removed once empty; a failure there is only
	    // printed, and the run continues.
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

	// Cancel is checked only after a file is fully handled.
	if (monitor.isCanceled() || !isVisible()) throw new OperationAbortedException();
    }

    public JPlaceGroupingDialog(MileNixFrame window, List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
        super(window, Msg.get("edit.groupByPlace"), selectedObjects, dest, insertIndex);
        init();
    }

    protected void init() {
        groupsPanel.addPropertyChangeListener("patternGroups", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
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
        groupsPanel.setAlignmentY(0.5f);
        content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        content.add(topContent);
	content.add(deleteEmptyFolders);
        add(content);
        super.init();
    }
    
    /**
     * The name shows a placeholder count until the action is enabled, which puts the real file
     * count in. The initializer also restores the remembered pattern groups.
     */
    private final Action okAction = new AbstractAction(Msg.get("edit.processNObjects", "-----")) {
        {
            if (patternGroups != null) {
                groupsPanel.setPatternGroups(patternGroups);
            }
            setEnabled(false);
        }
        
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            if (enabled) {
                putValue(NAME, Msg.get("edit.processNObjects", counters.getFileCount()));
            }
        }
        
        public void actionPerformed(ActionEvent e) {
            Tracer.getInstance().trace("Group by place");
            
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
		    // The edit is closed and the view redrawn before get() reports any failure, so files
		    // moved before an abort or error are still recorded for undo.
		    groupEdit.end();
		    UndoHandler.getInstance().update();
		    window.albumExplorer.redraw();
		    try {
			logSave(destinationFolder);
			get();
			// Reached only when get() threw nothing, so the dialog closes and skipped files are
			// reported only after a full run.
			setVisible(false);
                        if (skipped > 0) {
                            JOptionPane.showMessageDialog(window, 
                                    Msg.get("ui.missingLocationMessage", skipped), 
                                    Msg.get("edit.groupByPlace"), 
                                    JOptionPane.INFORMATION_MESSAGE);
                        }
		    } catch (InterruptedException e) {
			// Ignore
		    } catch (ExecutionException ex) {
			Throwable cause = ex.getCause();
			// A cancel is not an error, so it shows no dialog.
			if (!(cause instanceof OperationAbortedException)) {
			    Debug.showErrorDialog(JPlaceGroupingDialog.this, cause);
			}
		    }

		    setEnabled(true);
		}
	    };
	    worker.execute();
        }
    };
    
    protected Action getOkAction() {
        return okAction;
    }
    
}
