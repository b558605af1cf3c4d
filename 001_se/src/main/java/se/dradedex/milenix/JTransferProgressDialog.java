/*
 * A Swing dialog that acts as a transfer listener and shows the current directory, the current
 * file, a progress bar and an estimated time left. Start, progress and finish events all flow into
 * updateProgressBar. On the first event it opens the dialog from a daemon thread and then
 * refreshes the labels. Opening the dialog through setVisible(true) resets every text, restarts
 * the stopwatch and centres it over the owner. The shared abort flag is set by the abort button or
 * by closing the window, and each later event is asked to abort. In HIRES mode, per-file progress
 * and byte counts are not shown, but start and finish events still update the display.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.DecimalFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.event.ByteProgressEvent;
import se.dradedex.milenix.event.FileProgressEvent;
import se.dradedex.milenix.event.ProgressEvent;
import se.dradedex.milenix.event.TransferListener;
import se.dradedex.util.Stopwatch;

public class JTransferProgressDialog extends JDialog implements TransferListener {
	JPanel panel1 = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel mainPanel = new JPanel();
	JPanel ButtonPanel = new JPanel();
	JButton abortButton = new JButton();
	FlowLayout flowLayout1 = new FlowLayout();
	JLabel directory = new JLabel();
	/**
	 * The spinner is shown and hidden together with the dialog in setVisible.
	 */
	JProgressSpinner progressSpinner = new JProgressSpinner(18, true);
	JProgressBar progressBar = new JProgressBar();
	JLabel file = new JLabel();
	JLabel timeLeft = new JLabel();

	/**
	 * The stopwatch restarts each time the dialog is shown, and its elapsed milliseconds drive the
	 * time-left estimate.
	 */
	Stopwatch timer = new Stopwatch();

	/**
	 * Set by the abort button or by closing the window, and cleared only when the dialog is shown
	 * again; while it is set, events are told to abort and the dialog is not reopened.
	 */
	boolean abort = false;

	/**
	 * Holds the message of the latest progress event, so bytesTransferred can append a byte count
	 * to it.
	 */
	String lastMsg = "";
	/**
	 * The thread that opened the dialog; for a modal dialog it stays alive inside setVisible until
	 * the dialog is hidden, so no second opener is started meanwhile.
	 */
	private Thread showThread;
	private DecimalFormat twoDec = new DecimalFormat("0.00");

	enum Type {
		NORMAL, HIRES
	};
	/**
	 * NORMAL shows per-file progress, byte counts and the comparing-files text; HIRES skips all
	 * three.
	 */
	private Type type = Type.NORMAL;

	public Type getDialogType() {
		return type;
	}

	public void setDialogType(Type type) {
		this.type = type;
	}

	public JTransferProgressDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		// If layout setup fails, the stack trace is printed and the dialog is still constructed.
		try {
			jbInit();
			pack();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public JTransferProgressDialog(Dialog owner, String title, boolean modal) {
		super(owner, title, modal);
		try {
			jbInit();
			pack();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	void jbInit() throws Exception {
		panel1.setLayout(borderLayout1);
		abortButton.setText(Msg.get("abort"));
		abortButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				abortButton_actionPerformed(e);
			}
		});
		ButtonPanel.setLayout(flowLayout1);
		mainPanel.setLayout(new RiverLayout());
		directory.setText(Msg.get("upload.processingInfo"));
		file.setText(Msg.get("upload.fileLabel"));
		timeLeft.setText(Msg.get("upload.estimatedTimeLeftInfo"));
		progressBar.setString(Msg.get("upload.countLabel"));
		panel1.setPreferredSize(new Dimension(300, 151));
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				this_windowClosing(e);
			}
		});
		getContentPane().add(panel1);
		panel1.add(mainPanel, "Center");
		mainPanel.add("br", directory);
		mainPanel.add("br", file);
		mainPanel.add("br hfill", progressBar);
		mainPanel.add("br", timeLeft);
		mainPanel.add(progressSpinner);
		panel1.add(ButtonPanel, "South");
		ButtonPanel.add(abortButton, null);
	}

	private static String twoDigits(int x) {
		if (x < 10) {
			return "0" + x;
		} else {
			return "" + x;
		}
	}

	/**
	 * Converts seconds to h:mm:ss with unpadded hours, for example 3725 gives 1:02:05.
	 */
	public static String timerFormat(int secs) {
		int hours = secs / 3600;
		int minutes = (secs % 3600) / 60;
		int seconds = secs % 60;
		return "" + hours + ":" + twoDigits(minutes) + ":" + twoDigits(seconds);
	}

	public void fileProcessingProgress(ProgressEvent e) {
		if (type == Type.NORMAL) {
			updateProgressBar(e);
		}
	}

	public void updateProgressBar(ProgressEvent e) {
		// Opening the dialog from another thread keeps a modal setVisible from blocking the caller
		// that is delivering progress events.
		if (!isVisible() && !abort && (showThread == null || !showThread.isAlive())) { // Show the dialog from a separate daemon thread
			showThread = new Thread() {
				{
					setDaemon(true);
				}

				public void run() {
					setVisible(true);
				}
			};
			showThread.start();
		}
		// Aborting is signalled back to the event's producer on the next event after the flag is
		// set.
		if (abort) {
			e.abortProcessing();
		}
		directory.setText(Msg.get("upload.processingInfo") + " " + e.directory);
		file.setText(e.msg);
		lastMsg = e.msg;
		// Byte values are scaled by 100 so that long totals fit the bar's int range. For example,
		// 250,000,000 becomes 2,500,000.
		long scale = (e instanceof FileProgressEvent) ? 1 : 100;
		progressBar.setMaximum((int) (e.total / scale));
		progressBar.setValue((int) (e.processed / scale));
		if (e instanceof ByteProgressEvent) {
			progressBar.setString(Msg.get("publish.progressInfo", formatAsMB(e.processed), formatAsMB(e.total)));
		} else if (e instanceof FileProgressEvent) {
			progressBar.setString(Msg.get("upload.processingInfo2", e.processed, e.total));
		}
		long elapsed = timer.getMillis();
		// The total time is projected linearly from the share already done. For example, 25 of 100
		// after 10,000 ms gives a total of 40,000 ms and 30 seconds left. The guard avoids
		// dividing by zero and skips totals that have been overshot.
		if (e.processed > 0 && e.processed <= e.total) {
			long totalMillis = (e.total * elapsed) / e.processed;
			int secsLeft = (int) ((totalMillis - elapsed) / 1000);
			timeLeft.setText(Msg.get("upload.estimatedTimeLeftInfo") + " " + timerFormat(secsLeft));
		}
	}

	public void fileProcessingStarted(ProgressEvent e) {
		updateProgressBar(e);
	}

	public void fileProcessingFinished(ProgressEvent e) {
		updateProgressBar(e);
	}

	public void errorOccured(Throwable t, File f) {
		// Errors are ignored
	}

	public void bytesTransferred(long count) {
		if (type == Type.NORMAL) {
			file.setText(lastMsg + " " + count + " " + Msg.get("upload.bytesInfo"));
		}
	}

	public void byteRead(int bytes) {
		// Ignored; progress is shown through bytesTransferred
	}

	/**
	 * Hides and disposes the dialog, but leaves abort set so the next event aborts processing
	 * instead of reopening the dialog.
	 */
	void abortButton_actionPerformed(ActionEvent e) {
		abort = true;
		setVisible(false);
		dispose();
	}

	/**
	 * Blanks every text, zeroes the bar and restarts the stopwatch; it is called on each show, so
	 * the estimate counts from when the dialog appears.
	 */
	public void reset() {
		file.setText(" ");
		directory.setText(" ");
		progressBar.setString(" ");
		timeLeft.setText(" ");
		progressBar.setValue(0);
		timer.reset();
		timer.start();
	}

	public void setVisible(boolean show) {
		progressSpinner.setVisible(show);
		if (show) {
			reset();
			// Centres the dialog on its owner. For example, an owner of 800x600 at (100,50) and a
			// dialog of 300x151 give a location of (350,274).
			Dimension parentSize = getOwner().getSize();
			Dimension mySize = getSize();
			Point loc = getOwner().getLocation();
			setLocation(loc.x + (parentSize.width - mySize.width) / 2, loc.y + (parentSize.height - mySize.height) / 2);
			if (type == Type.NORMAL) {
				directory.setText(Msg.get("upload.comparingFilesInfo"));
			}
			progressBar.setStringPainted(true);
			// Clears any earlier abort so that a reopened dialog does not stop the new transfer.
			abort = false;
		}
		super.setVisible(show);
	}

	/**
	 * Closing the window only raises the flag; the dialog itself is not disposed here.
	 */
	void this_windowClosing(WindowEvent e) {
		abort = true;
	}

	/**
	 * Converts bytes to mebibytes with two decimals, for example 1,572,864 gives "1.50".
	 */
	protected String formatAsMB(long bytes) {
		return twoDec.format((double) bytes / 1024d / 1024d);
	}

}
