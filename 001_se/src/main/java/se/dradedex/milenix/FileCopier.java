/*
 * Copies a list of files and folders into an album folder on a background daemon thread, while a
 * modal Swing dialog shows percent done, bytes and estimated time left. copyFiles resets the
 * counters, starts the thread, and waits up to 1.5 seconds on this object's monitor before showing
 * the dialog. The thread runs doCopyFiles, which first sums the sizes and then copies each
 * top-level entry, recursing into folders through copyDir. Each written chunk is reported to a
 * ProgressMonitor that adds to processedBytes and schedules UI refreshes on the event thread. A
 * Recorder remembers copied files so okToCopy can ask before copying one again.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import se.dradedex.component.JPlainButton;
import se.dradedex.component.RiverLayout;
import se.dradedex.component.WrappableJLabel;
import se.dradedex.io.CachedFile;
import se.dradedex.util.DataSizeFormatter;
import se.dradedex.util.Debug;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.Platform;
import se.dradedex.util.Stopwatch;

public class FileCopier {
	/**
	 * UNDECIDED means ask for each already-copied file; COPY or SKIP is stored only when the user
	 * ticks apply-to-all.
	 */
	private enum CopyDecision { UNDECIDED, COPY, SKIP }

	/**
	 * The same filter is used for size counting and for listing folder contents during the copy,
	 * so the nested entries counted are the ones copied.
	 */
	private static MileNixFileFilter mileNixFilter = new MileNixFileFilter();
	
	private JFrame parentWindow;
	private JCopyDialog dialog;
	
	/**
	 * Set by abort() from the UI; the copier thread sees it in the progress monitor and in
	 * calculateDirSize and stops by throwing OperationAbortedException.
	 */
	private boolean aborted;
	/**
	 * Set under this object's lock when the copier thread ends, so copyFiles can skip showing the
	 * dialog for short copies.
	 */
	private boolean done;
	/**
	 * When false, a top-level name already present in the destination fails the whole copy with an
	 * IOException; deleteExisting then decides whether an existing non-folder entry is removed
	 * first.
	 */
	private boolean allowDuplicates = false;
	private boolean deleteExisting = true;
	/**
	 * Destination paths of top-level entries; a new list is made at each copyFiles call and
	 * returned even when the copy stopped early.
	 */
	private List<File> copiedFiles = new ArrayList<File>();

	// Progress variables
	private int items;
	/**
	 * Bytes written plus the length of skipped entries, so the bar still advances past files the
	 * user chose not to copy.
	 */
	private long processedBytes;
	/**
	 * Denominator for both the percent and the time estimate.
	 */
	private long totalBytes;
	/**
	 * Started only after the size calculation, so the rate estimate excludes the scanning time.
	 */
	private Stopwatch timer = new Stopwatch();

	// Recording of processed files
	private Recorder recorder;

	// State variables
	private CopyDecision copyDecision;

	// Threads and synchronization
	private Thread copierThread;

	/**
	 * A refresh is posted only when more than UPDATE_INTERVAL ms have passed since updateProgress
	 * last ran.
	 */
	private long lastUpdateMillis = 0L;
	private final static long UPDATE_INTERVAL = 250;

	/**
	 * Called by the copier for each amount of data it moved.
	 */
	public interface ProgressMonitor {
		/**
		 * count is the number of bytes just written; throwing stops the copy of the current file.
		 */
		void progress(long count) throws OperationAbortedException;
	}

	public FileCopier(JFrame window) {
		parentWindow = window;
		dialog = new JCopyDialog(window, Msg.get("ui.copy"));
	}

	/**
	 * Runs on the copier thread once per buffer written; it adds the count before checking
	 * aborted, and posts updateProgress to the event thread because Swing components must be
	 * changed there.
	 */
	private ProgressMonitor monitor = new ProgressMonitor() {
		public void progress(long count) throws OperationAbortedException {
			processedBytes += count;
			if (aborted) {
				throw new OperationAbortedException();
			}
			if (System.currentTimeMillis() - lastUpdateMillis > UPDATE_INTERVAL) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updateProgress();
					}
				});
			}
		}
	};

	/**
	 * Copy files. Will start a background thread to accomplish this. This method
	 * will block until the operation has completed or the user tries to abort.
	 * 
	 * @param files List of all files to copy
	 * @param dest Destination folder
	 * @return a list of all files copied
	 */
	public List<File> copyFiles(final List<File> files, final AlbumObject dest) {
		copiedFiles = new ArrayList<File>();
		aborted = false;
		done = false;
		items = 0;
		processedBytes = 0L;
		totalBytes = 0L;
		timer.reset();
		// An empty list starts no thread and returns the empty list at once.
		if (!files.isEmpty()) {
			copierThread = new Thread("copier") {
				public void run() {
					// Only the first file's location picks the record, so every file in this run
					// shares the record found for files.get(0).
					recorder = Config.getConfig().isRememberCopiedFiles() ? new RealRecorder(files.get(0)) : new DummyRecorder();
					// Reset per run so an apply-to-all answer from an earlier copy does not carry
					// over.
					copyDecision = CopyDecision.UNDECIDED;
					try {
						doCopyFiles(files, dest);
					} catch (OperationAbortedException e) {
					
					} catch (final Exception ex) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								Debug.showFriendlyErrorDialog(parentWindow, ex);
							}
						});
					} finally {
						// Closing saves the record even after an abort or error, so files finished
						// before the stop stay remembered.
						try {
							recorder.close();
						} catch (IOException ex) {
							System.err.println(ex);
						}
						recorder = null;
					}
					// notify wakes copyFiles if it is still in its 1.5 s wait, so a copy finishing
					// in, say, 400 ms never shows the dialog.
					synchronized (FileCopier.this) {
						done = true;
						FileCopier.this.notify();
					}
					// Hiding the modal dialog makes the setVisible(true) call in copyFiles return.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							dialog.setVisible(false);
						}
					});
				}
			};
			// Daemon, so a running copy does not keep the JVM alive.
			copierThread.setDaemon(true);
			copierThread.start();
			synchronized (this) {
				// Don't display this operation in progress dialog unless it lasted for a while
				try {
					wait(1500);
				} catch (InterruptedException ex) {}
			}
			// setVisible(true) on the modal dialog blocks until the copier thread hides it, which
			// is how this method waits for longer copies.
			if (!done) {
				dialog.pack();
				dialog.setLocationRelativeTo(parentWindow);
				dialog.setVisible(true);
			}
		}
		return copiedFiles;
	}

	private void doCopyFiles(final List<File> files, AlbumObject ao) throws IOException, OperationAbortedException {
		File dest = ao.getFile();
		// The header with the item count is set after calculateTotalSize because that call is what
		// fills items.
		dialog.setHeader(Msg.get("ui.calculatingSize") + "...");
		totalBytes = calculateTotalSize(files);
		dialog.setHeader(Msg.get("ui.copyingItems", items, dest.getName()));

		timer.start();
		for (File f: files) {
			if (okToCopy(f)) {
				AlbumObject existingChild = ao.getChild(f.getName());
				// Only top-level entries get this name-clash check; copyDir overwrites nested
				// files without one.
				if (existingChild != null) {
					if (allowDuplicates) {
						// folders are not deleted
						if (!existingChild.isFolder() && deleteExisting) {
							// if a duplicate file is present in the database, delete that entry & file
							try {
								existingChild.delete();
							} catch (PermissionException ex) {
								// Wrapped so it escapes the method's signature; the thread's
								// generic handler then shows it as an error.
								throw new RuntimeException(ex);
							}
						}
					} else {
						throw new IOException(Msg.get("edit.objectAlreadyExists", f.getName()));
					}
				}
				if (f.isDirectory()) {
					// Refuses a folder that is the destination itself or that IO.isSubdirectoryOf
					// relates to it, since copying a folder into its own tree would recurse
					// through the new copy.
					if (f.equals(ao.getFile()) || IO.isSubdirectoryOf(ao.getFile(), f)) {
						throw new IOException(Msg.get("ui.invalidFolderCopyError", f.getName()));
					}
					// A folder is listed before its contents are copied, while a plain file is
					// listed only after its copy succeeded.
					copiedFiles.add(new File(dest, f.getName()));
					copyDir(f, dest);
				} else {
					doCopyPlainFile(f, dest);
					copiedFiles.add(new File(dest, f.getName()));
				}
			} else {
				processedBytes += f.length();
			}
		}
	}

	/**
	 * Only entries passing mileNixFilter are copied. Nested entries get no name-clash check, so
	 * existing files are overwritten. mkdir's result is ignored, so an existing folder is reused.
	 */
	private void copyDir(File src, File dest) throws IOException {
		File dir = new File(dest, src.getName());
		dir.mkdir();
		// A null listing is treated as an empty folder, so the new folder is left empty.
		File[] files = CachedFile.listFiles(src, mileNixFilter);
		if (files != null) {
			for (File f: files) {
				if (f.isDirectory()) {
					copyDir(f, dir);
				} else {
					// Nested plain files go through copyPlainFile, so each still passes the
					// already-copied check.
					copyPlainFile(f, dir);
				}
			}
		}
	}
	
	/**
	 * Returns true when the recorder has no entry for the file; otherwise uses the stored decision
	 * or asks. It runs on the copier thread.
	 */
	private boolean okToCopy(File src) {
		if (recorder.isAlreadyCopied(src)) {
			// Kept local so a single answer applies only to this file unless apply-to-all is
			// ticked.
			CopyDecision decision = copyDecision;
			if (copyDecision == CopyDecision.UNDECIDED) {
				// show modal dialog asking if user wants to copy this file.
				synchronized (this) {
					// Wakes copyFiles from its wait so the progress dialog, which owns the
					// confirmation dialog, is shown first.
					notify(); // to allow the dialog to show
				}
				JReCopyConfirmationDialog confirmDialog = new JReCopyConfirmationDialog(dialog, Msg.get("ui.copy"), src);
				confirmDialog.setVisible(true);
				// buttonPressed starts as stopButton, so closing the window counts as stop.
				// okToCopy declares no throws clause, so OperationAbortedException is unchecked.
				if (confirmDialog.buttonPressed == confirmDialog.copyButton) {
					decision = CopyDecision.COPY;
				} else if (confirmDialog.buttonPressed == confirmDialog.dontCopyButton) {
					decision = CopyDecision.SKIP;
				} else {
					// user pressed stop or closed the dialog
					throw new OperationAbortedException();
				}
				if (confirmDialog.applyToAll.isSelected()) {
					copyDecision = decision;
				}
			}
			return decision == CopyDecision.COPY;
		} else {
			return true;
		}
	}
	
	private boolean copyPlainFile(File src, File dest) throws IOException {
		if (okToCopy(src)) {
			doCopyPlainFile(src, dest);
			return true;
		} else {
			processedBytes+= src.length();
			return false;
		}
	}
	
	/**
	 * The file is recorded only after classicCopyFile returned without an exception, so failed or
	 * aborted copies are not remembered; a refresh is posted after every file regardless of the
	 * interval.
	 */
	private void doCopyPlainFile(File src, File dest) throws IOException {
		classicCopyFile(src, dest, monitor);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				updateProgress();
			}
		});
		recorder.copiedOk(src);
	}
	
	/**
	 * Only sets the flag; the copy stops at the next chunk or folder scan, and the partly written
	 * file is deleted.
	 */
	public void abort() {
		aborted = true;
	}

	public boolean isAllowDuplicates() {
		return allowDuplicates;
	}

	public void setAllowDuplicates(boolean allowDuplicates) {
		this.allowDuplicates = allowDuplicates;
	}

	public boolean isDeleleteExisting() {
		return deleteExisting;
	}

	public void setDeleteExisting(boolean b) {
		deleteExisting = b;
	}

	/**
	 * items counts each top-level entry plus each filtered nested entry, folders included: a
	 * folder holding two photos adds 3.
	 */
	private long calculateTotalSize(List<File> files) {
		long size = 0L;
		for (File f: files) {
			items++;
			if (f.isDirectory()) {
				size += calculateDirSize(f);
			} else {
				size += f.length();
			}
		}
		return size;
	}
	
	private long calculateDirSize(File dir) {
		long size = 0L;
		// Checked once per folder so cancelling during a long scan takes effect before copying
		// starts.
		if (aborted) {
			throw new OperationAbortedException();
		}
		File[] files = CachedFile.listFiles(dir, mileNixFilter);
		if (files != null) {
			for (File f: files) {
				items++;
				if (f.isDirectory()) {
					size += calculateDirSize(f);
				} else {
					size += f.length();
				}
			}
		}
		return size;
	}

	private static class MileNixFileFilter implements FileFilter {
		public boolean accept(File f) {
			// Keeps folders plus files the app supports, has an icon for, or treats as thumbnails.
			return f.isDirectory() || FileFilters.isFileSupported(f) || FileFilters.hasIcon(f) || IO.isThumbFile(f);
		}
	}

	/**
	 * Runs on the event thread. Example: 30 MB of 120 MB after 4000 ms gives 25%, an estimated
	 * total of 16000 ms and 12 seconds left.
	 */
	public void updateProgress() {
		if (totalBytes > 0L) {
			dialog.setPercentDone((int)(100 * processedBytes / totalBytes));
		}
		String timeLeftString = "";
		long elapsed = timer.getMillis();
		// No estimate during the first 3 seconds, while the rate is still unsteady.
		if (elapsed > 3000) {	// take samples first
			long totalMillis = totalBytes * elapsed / processedBytes;
			int secsLeft = (int) (totalMillis - elapsed) / 1000;
			// Clamped so the label never shows less than one second.
			if (secsLeft < 1) {
				secsLeft = 1;
			}
			timeLeftString = " - " + formatTimeLeft(secsLeft); 
		}
		dialog.lowerLabel.setText(Msg.get("progress.processingInfo2",
		    DataSizeFormatter.format(processedBytes), DataSizeFormatter.format(totalBytes)) + timeLeftString);
		lastUpdateMillis = System.currentTimeMillis();
	}

	/**
	 * Integer division truncates: 7300 s gives 2 hours, exactly 3600 s gives 60 minutes, and 90 s
	 * gives 1 minute with the singular key.
	 */
	private static String formatTimeLeft(int secsLeft) {
		int v;
		String key;
		if (secsLeft > 60 * 60) {
			// more than one hour estimated
			v = secsLeft / 3600;
			key = v > 1 ? "ui.hours" : "ui.hour";
		} else if (secsLeft > 60) {
			// more than one minute estimated
			v = secsLeft / 60;
			key = v > 1 ? "ui.minutes" : "ui.minute";
		} else {
			v = secsLeft;
			key = v > 1 ? "ui.seconds" : "ui.second";
		}
		return Msg.get("ui.timeEstimate", v, Msg.get(key));
	}

	private class JCopyDialog extends JDialog {

		JLabel upperLabel = new JLabel();
		JLabel icon = new JLabel(Icons.get("copy-files", 32));
		JProgressBar progressBar = new JProgressBar(0, 100);
		JButton abortButton = new JPlainButton(Icons.small("abort"), Icons.small("abort-1"));
		JLabel lowerLabel = new JLabel(" ");

		public JCopyDialog(JFrame owner, String title) {
			// Modal, so setVisible(true) blocks the caller until the dialog is hidden.
			super(owner, title, true);
			init();
		}

		private void init() {
			setResizable(false);
			// Closing the window counts as abort.
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					abort();
				}
			});
			abortButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
					abort();
				}
			});

			if (Platform.isMac()) {
		  	setSmallerFont(upperLabel);
		  	setSmallerFont(lowerLabel);
		  }			
			JPanel outer = new JPanel(new BorderLayout(8, 0));
			outer.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 2));
			setContentPane(outer);
			outer.add(icon, BorderLayout.WEST);
			JPanel content = new JPanel(new RiverLayout());
			outer.add(content, BorderLayout.CENTER);
			content.add("hfill", upperLabel);
			content.add("br hfill", progressBar);
			content.add("", abortButton);
			content.add("br hfill", lowerLabel);
			// A height of 1 leaves the height to pack while fixing a 400 pixel minimum width.
			setMinimumSize(new Dimension(400, 1));
		}

		public void setHeader(String s) {
			upperLabel.setText(s);
		}

		public void setPercentDone(int percent) {
			progressBar.setValue(percent);
		}
	
  	private void setSmallerFont(JComponent comp) {
  		Font f = comp.getFont();
  		comp.setFont(f.deriveFont(f.getSize2D() - 1));
  	}

	}

	interface Recorder {
		boolean isAlreadyCopied(File f);
		void copiedOk(File f);
		void close() throws IOException;
	}

	/**
	 * Used when remembering is off: nothing counts as copied, so okToCopy always approves.
	 */
	class DummyRecorder implements Recorder {
		
		public boolean isAlreadyCopied(File f) {
			return false;
		}
		public void copiedOk(File f) {
		}
		public void close() throws IOException {
		}
		
	}
	
	/**
	 * Keeps a set of file keys in a file in the parent of the DCIM folder, loaded when constructed
	 * and written back whole on close.
	 */
	class RealRecorder implements Recorder {
		private Set<String> db;
		private File dbFile;
		private static final String DB_FILE_NAME = "milenix-copied-files.db";
		
		public RealRecorder(File initialFile) {
			// Without a DCIM ancestor db stays null: nothing is reported as copied, nothing is
			// added and close writes nothing.
			File dcimFolder = getDCIMParent(initialFile);
			if (dcimFolder != null) {
				init(dcimFolder);
			}
		}
		
		public boolean isAlreadyCopied(File f) {
			return db != null && db.contains(keyOf(f));
		}

		public void copiedOk(File f) {
			if (db != null) {
				db.add(keyOf(f));
			}
		}

		public void close() throws IOException {
			if (db != null && dbFile != null) {
				ObjectOutputStream oos = null;
				try {
					oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(dbFile)));
					oos.writeObject(db);
				} finally {
					if (oos != null) {
						oos.close();
					}
				}
			}
		}
		
		private void init(File dcimFolder) {
			try {
				dbFile = new File(dcimFolder.getParentFile(), DB_FILE_NAME);
				if (dbFile.exists()) {
					FileInputStream in = new FileInputStream(dbFile);
					try {
						ObjectInputStream ois = new ObjectInputStream(in) {
							@Override
							protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
								String name = desc.getName();
								// Only HashSet and String may be resolved; any other class in the
								// stream stops reading with an InvalidClassException, which the
								// IOException handler below prints, leaving db null so recording
								// is off for this run and the file is not overwritten.
								if (!HashSet.class.getName().equals(name) && !String.class.getName().equals(name)) {
									throw new InvalidClassException(name, "Unexpected class in " + DB_FILE_NAME);
								}
								return super.resolveClass(desc);
							}
						};
						db = (Set<String>) ois.readObject();
					} finally {
						// Closing the underlying stream is enough, since the object stream only
						// wraps it.
						in.close();
					}
				} else {
					db = new HashSet<String>();
				}
			} catch (ClassNotFoundException ex) {
				throw new RuntimeException(ex);
			} catch (IOException ex) {	
				System.err.println(ex);
			}
		}

		private String keyOf(File f) {
			// Parent folder name plus file name, so DCIM/100/IMG_0001.JPG gives the key
			// "100/IMG_0001.JPG".
			return f.getParentFile().getName() + "/" + f.getName();
		}

		private File getDCIMParent(File f) {
			// Starts at the parent so the file itself is never matched; returns null when no
			// ancestor is named DCIM.
			f = f.getParentFile();
			while (f != null && !"DCIM".equals(f.getName())) {
				f = f.getParentFile();
			}
			return f;
		}
		
	}
	
	/**
	 * Modal question for an already-copied file; the caller reads buttonPressed and applyToAll
	 * after setVisible returns.
	 */
	public static class JReCopyConfirmationDialog extends JDialog implements ActionListener {

		JLabel upperLabel = new JLabel();
		JLabel icon = new JLabel(Icons.get("warning-24.svg", 48));
		WrappableJLabel message;
		JCheckBox applyToAll = new JCheckBox(Msg.get("ui.applyToAll"));
		JButton dontCopyButton = new JButton(Msg.get("ui.dontCopy"));
		JButton stopButton = new JButton(Msg.get("ui.stop"));
		JButton copyButton = new JButton(Msg.get("ui.copy"));

		File file;
		JButton buttonPressed = stopButton;
		
		public JReCopyConfirmationDialog(JDialog owner, String title, File file) {
			super(owner, title, true);
			this.file = file;
			init();
		}

		private void init() {
			setResizable(false);
			message = new WrappableJLabel(Msg.get("ui.fileAlreadyCopiedWarning", file.getName()));
			message.setPreferredWidth(340);
			if (Platform.isMac()) {
		  	setSmallerFont(message);
		  	setSmallerFont(applyToAll);
		  	setSmallerFont(dontCopyButton);
		  	setSmallerFont(stopButton);
		  	setSmallerFont(copyButton);
		  }			
			dontCopyButton.addActionListener(this);
			stopButton.addActionListener(this);
			copyButton.addActionListener(this);
			// Enter selects "don't copy".
			getRootPane().setDefaultButton(dontCopyButton);
			
			JPanel outer = new JPanel(new BorderLayout(8, 0));
			outer.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 2));
			setContentPane(outer);
			outer.add(icon, BorderLayout.WEST);
			
			JPanel messagePanel = new JPanel(new BorderLayout());
			messagePanel.setBorder(BorderFactory.createEmptyBorder(0, 12, 12, 0));
			messagePanel.add(message, BorderLayout.CENTER);
			outer.add(messagePanel, BorderLayout.CENTER);

			JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 4));
			outer.add(buttonBar, BorderLayout.SOUTH);
			buttonBar.add(applyToAll);
			buttonBar.add(Box.createHorizontalGlue());
			buttonBar.add(dontCopyButton);
			buttonBar.add(stopButton);
			buttonBar.add(copyButton);

			setMinimumSize(new Dimension(420, 1));
			pack();
			setLocationRelativeTo(getOwner());
		}

  	private void setSmallerFont(JComponent comp) {
  		Font f = comp.getFont();
  		comp.setFont(f.deriveFont(f.getSize2D() - 1));
  	}

  	public void actionPerformed(ActionEvent e) {
			// Records the pressed button and hides the dialog, which releases the caller blocked
			// in setVisible(true).
			buttonPressed = (JButton) e.getSource();
  		setVisible(false);
  	}
	}

	// ----------------------- Copier ---------------------------------
	
	private byte[] buffer = new byte[256*1024];

	/**
	 * If dest is a folder the copy goes inside it under the source's name. Data moves in chunks
	 * through the shared buffer field, so one FileCopier can run only one copy at a time.
	 */
	private void classicCopyFile(File src, File dest, ProgressMonitor monitor) throws IOException, OperationAbortedException {
		if (dest.isDirectory()) {
			dest = new File(dest, src.getName());
		}
		// Copying onto itself would truncate the source when the output stream opens.
		if (dest.equals(src)) {
			throw new IOException("Cannot copy file " + src + " onto itself");
		}
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(src));
		BufferedOutputStream out;
		try {
			out = new BufferedOutputStream(new FileOutputStream(dest));
		} catch (IOException ex) {
			// The input is closed here because the try below that would close it has not started
			// yet.
			IO.close(in);
			throw ex;
		}
		// Preserve last modified
		long lastModified = src.lastModified();
		try {
			while (true) {
				int bytesRead = in.read(buffer);
				if (bytesRead == -1) {
					break;
				}
				out.write(buffer, 0, bytesRead);
				// Reported after each write, so an abort takes effect at a chunk boundary.
				monitor.progress(bytesRead);
			}
			
			// close the output stream before setting last modified
			IO.close(out);
			// Cleared so the finally block does not close the stream a second time.
			out = null;
			
			// File.lastModified returns 0L when the time cannot be read, and then the timestamp is
			// left alone.
			if (lastModified > 0L) {
				dest.setLastModified(lastModified);
			}
		} catch (OperationAbortedException ex) {
			IO.close(out);
			out = null;
			// The partly written file is removed so an aborted or failed copy leaves no truncated
			// file behind.
			dest.delete();
			throw ex;
		} catch (IOException ex) {
			IO.close(out);
			out = null;
			dest.delete();
			throw ex;
		} finally {
			IO.close(in);
			IO.close(out);
		}
	}
}
