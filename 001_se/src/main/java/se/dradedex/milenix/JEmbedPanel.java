/*
 * Generates embed code for the album from width and height fields and shows it in a read-only text
 * area with a copy button. Each time the panel becomes showing, it loads engine values into its
 * fields, disables copying and starts an update. An update runs on a SwingWorker: the background
 * part pushes the main window's UI to the engine, binds this panel's fields to the engine and
 * calls makeEmbedCode. done() then fills and selects the code area on the event thread. The update
 * action stays disabled while a worker runs, and the close action cancels one that is unfinished.
 */
package se.dradedex.milenix;

import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.ShareIcons;
import se.dradedex.tags.ElementException;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.Debug;

/**
 * A panel that displays the embed code options and which generates the embed
 * code using the album engine
 */
@SuppressWarnings("serial")
public class JEmbedPanel extends ControlPanel {
	MileNixContext context;
	MileNixFrame window;
	JLabel embedInfo = new JLabel(Msg.get("ui.embedInfo"));
	JLabel albumWidthLabel = new JLabel(Msg.get("ui.albumWidth"));
	JTextField albumWidth = new JSmartTextField(4);
	JLabel albumHeightLabel = new JLabel(Msg.get("ui.albumHeight"));
	JTextField albumHeight = new JSmartTextField(4);
	JLabel embedCodeLabel = new JLabel(Msg.get("ui.embedCode"));
	JProgressSpinner spinner = new JProgressSpinner();
	JTextArea codeArea = new JSmartTextArea(8, 50);
	/**
	 * Keeps the latest worker so closeAction can cancel it.
	 */
	SwingWorker codeWorker;

	Action copyToClipboardAction = new AbstractAction(Msg.get("ui.copyToClipboard")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(new StringSelection(codeArea.getText()), null);
		}
	};

	Action closeAction = new AbstractAction(Msg.get("close")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			// cancel(true) interrupts the worker thread. done() still runs, re-enables updating
			// and then returns early because isCancelled is true.
			if (codeWorker != null && !codeWorker.isDone()) {
				codeWorker.cancel(true);
			}
			setVisible(false);
		}
	};

	Action updateAction = new AbstractAction(Msg.get("edit.update")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The spinner and the disabled update action mark a run in progress; done() resets
			// both first, whatever the outcome.
			spinner.workStarted();
			updateAction.setEnabled(false);
			codeWorker = new SwingWorker<String, Object>() {
				@Override
				protected String doInBackground() throws Exception {
					// These calls run on the worker thread, not the event thread.
					window.ui2Engine();
					AlbumBean engine = context.getEngine();
					BeanBinder.setProperties(engine, JEmbedPanel.this);
					return engine.makeEmbedCode();
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void done() {
					try {
						spinner.workDone();
						updateAction.setEnabled(true);
						if (isCancelled())
							return;
						// get() rethrows any exception from doInBackground wrapped in an
						// ExecutionException.
						String code = get();
						codeArea.setText(code);
						codeArea.selectAll();
						copyToClipboardAction.setEnabled(true);
					} catch (InterruptedException ex) {
						// Ignored
					} catch (ExecutionException ex) {
						try {
							// Rethrows the cause to dispatch on its type. An ElementException gets
							// a full stack-trace dialog. Anything else is unwrapped to its
							// innermost cause, so a RuntimeException wrapping an IOException shows
							// the IOException.
							throw ex.getCause();
						} catch (ElementException elex) {
							Debug.showStackTraceDialog(window, ex.getCause());
						} catch (Throwable e) {
							Throwable t = e;
							while (t.getCause() != null) {
								t = t.getCause();
							}
							Debug.showErrorDialog(window, t);
						}
					}
				}
			};
			codeWorker.execute();
		}
	};

	public JEmbedPanel(MileNixContext context) throws HeadlessException {
		super(Msg.get("ui.embedAlbum"));
		this.context = context;
		this.window = context.getFrame();
		init();
	}

	private void init() {
		TitledBorder border = getTitledBorder();
		border.setTitleFont(border.getTitleFont().deriveFont(16.0f));
		setOpaque(false);
		embedInfo.setIcon(ShareIcons.embed);
		// Null traversal keys make the text area inherit the default focus keys, so Tab moves
		// focus out instead of staying inside the area.
		codeArea.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		codeArea.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
		codeArea.setEditable(false);
		codeArea.setLineWrap(true);
		codeArea.setWrapStyleWord(true);
		add("p", embedInfo);
		add("p", albumWidthLabel);
		add("", albumWidth);
		add("tab", albumHeightLabel);
		add("", albumHeight);
		add("tab", new JButton(updateAction));
		add("", spinner);
		add("p", embedCodeLabel);
		add("br hfill vfill", new JScrollPane(codeArea));
		add("p right", new JButton(copyToClipboardAction));
		addHierarchyListener(new HierarchyListener() {
			@Override
			public void hierarchyChanged(HierarchyEvent e) {
				// Load UI and generate the code when the panel becomes shown.
				if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
					spinner.setHidden(true);
					AlbumBean engine = context.getEngine();
					BeanBinder.getProperties(engine, JEmbedPanel.this);
					// Copying stays disabled until done() delivers fresh code.
					copyToClipboardAction.setEnabled(false);
					if (updateAction.isEnabled())
						updateAction.actionPerformed(null);
				}
			}
		});
	}
}
