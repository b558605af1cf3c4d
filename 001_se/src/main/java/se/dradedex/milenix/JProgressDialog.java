/*
 * Shows album-making progress as the engine's listener. The callbacks copy what they need from the
 * event and change the widgets only through invokeLater, so Swing is touched on the event thread.
 * The abort flag is set by the Abort button or by closing the window, and every later callback
 * passes it on with abortProcessing. updateStateAndSetVisible(true) puts the labels, bar, button
 * and timer into the running state, and setDialogToFinishedState turns the button into Close.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import se.dradedex.component.RiverLayout;
import se.dradedex.util.Stopwatch;

/**
 * Shows the progress of making an album. As the engine's listener it asks the engine to stop at
 * the next object once abort is set, by the Abort button or by closing the window.
 */
public class JProgressDialog extends JDialog implements AlbumBeanListener {
    /**
     * The labels start as a single space so each keeps a line's height while empty.
     */
    JLabel directory = new JLabel(" ");
    JLabel file = new JLabel(" ");
    JProgressBar progressBar = new JProgressBar();
    JLabel timeLeft = new JLabel(" ");
    JLabel errors = new JLabel(" ");
    JButton button = new JButton();
    Stopwatch timer = new Stopwatch();
    /**
     * Once true, every callback asks the engine to abort and showProgress stops changing the
     * labels.
     */
    boolean abort = false;
    /**
     * Decides whether closing the window aborts the run or only hides the dialog.
     */
    private boolean finished = false;
    private int errorCount = 0;

    Action abortAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            abort = true;
            file.setText(Msg.get("ui.aborting"));
            // This setEnabled belongs to the action itself, so the Abort button greys out and
            // can't be pressed twice.
            setEnabled(false);
        }
    };

    Action closeAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            setVisible(false);
        }
    };

    public JProgressDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        JPanel main = new JPanel(new RiverLayout());
        main.setPreferredSize(new Dimension(380, 150));
        main.add("br hfill", directory);
        main.add("br hfill", file);
        main.add("br hfill", progressBar);
        main.add("br", timeLeft);
        main.add("br", errors);
        JPanel buttons = new JPanel(new FlowLayout());
        buttons.add(button);
        getContentPane().add(main, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Closing is left to the window listener below, so closing during a run aborts instead of
        // hiding the dialog.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                (finished ? closeAction : abortAction).actionPerformed(null);
            }
        });
        progressBar.setStringPainted(true);
        pack();
    }

    /**
     * Sets the dialog to its running state and shows it, centered on its owner, or hides it. A
     * modal dialog blocks here until it is hidden.
     */
    public void updateStateAndSetVisible(boolean visible) {
        if (visible) {
            finished = false;
            errorCount = 0;
            directory.setText(Msg.get("ui.generatingAlbumInfo"));
            file.setText(" ");
            timeLeft.setText(" ");
            errors.setText(" ");
            progressBar.setValue(0);
            progressBar.setString("");
            // Re-enables the action, which an earlier abort left disabled.
            abortAction.setEnabled(true);
            abortAction.putValue(Action.NAME, Msg.get("abort"));
            button.setAction(abortAction);
            timer.reset();
            timer.start();
            setLocationRelativeTo(getOwner());
        }
        // For a modal dialog this call returns only when the dialog is hidden again.
        setVisible(visible);
    }

    /** Shows that the album is made; the button then closes the dialog */
    public void setDialogToFinishedState() {
        finished = true;
        directory.setText(Msg.get("ui.albumFinished"));
        file.setText(" ");
        // The timer's milliseconds become whole seconds; 125400 ms shows as 125 seconds.
        timeLeft.setText(Msg.get("ui.elapsedTime", JTransferProgressDialog.timerFormat((int) (timer.getMillis() / 1000))));
        // The bar is filled whatever count was reported last.
        progressBar.setValue(progressBar.getMaximum());
        closeAction.putValue(Action.NAME, Msg.get("close"));
        button.setAction(closeAction);
        // Enter now presses Close.
        getRootPane().setDefaultButton(button);
    }

    public void imageProcessingStarted(AlbumBeanEvent e) {
        if (abort)
            e.abortProcessing();
        showProgress(e);
    }

    public void imageProcessingFinished(AlbumBeanEvent e) {
        if (abort)
            e.abortProcessing();
        showProgress(e);
    }

    public void errorOccured(Throwable t, File f) {
        // The count is raised inside the queued task, so it only changes on the event thread.
        SwingUtilities.invokeLater(() -> errors.setText(Msg.get("ui.errorCount", ++errorCount)));
    }

    private void showProgress(AlbumBeanEvent e) {
        // Event fields are copied before queuing, so the display shows the values of this callback
        // even if the event object changes before the task runs.
        final String dir = e.directory, msg = e.msg;
        final int processed = e.processedFiles, total = e.totalFiles;
        SwingUtilities.invokeLater(() -> {
            // Once aborting, the "aborting" text is not overwritten by late progress.
            if (abort)
                return;
            directory.setText(Msg.get("ui.processingFolder", dir));
            file.setText(msg != null ? msg : " ");
            // The maximum is at least 1, so a total of 0 never gives the bar a zero range.
            progressBar.setMaximum(Math.max(1, total));
            progressBar.setValue(processed);
            progressBar.setString(Msg.get("progress.processingInfo2", processed, total));
            // Example: 10 of 40 files done after 30000 ms gives 40 * 30000 / 10 - 30000 = 90000
            // ms, shown as 90 seconds left; nothing is shown before the first file or when the
            // count runs past the total.
            long elapsed = timer.getMillis();
            // Linear estimate from the files done so far
            if (processed > 0 && processed <= total)
                timeLeft.setText(Msg.get("upload.estimatedTimeLeftInfo") + " "
                        + JTransferProgressDialog.timerFormat((int) ((total * elapsed / processed - elapsed) / 1000)));
        });
    }
}
