/*
 * Shows a document-modal Swing dialog that hosts a JavaFX HTMLEditor inside a JFXPanel and returns
 * the edited HTML. The dialog constructor builds the editor on the JavaFX thread and waits on a
 * latch until that is done. showEditor then blocks in setVisible until OK or Cancel hides the
 * dialog. It reads the text back on the JavaFX thread and keeps only the body content. It returns
 * null unless OK was pressed.
 */
package se.dradedex.component;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.GridPane;
import javafx.scene.web.HTMLEditor;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import se.dradedex.milenix.Msg;

/**
 * A JFX HTML editor dialog.
 */
public class JHtmlEditor {

	public static String showEditor(JComponent parent, String initialText) {
		JEditorDialog dialog = new JEditorDialog(SwingUtilities.windowForComponent(parent), initialText);
		dialog.setVisible(true);
		// getHtmlText must run on the JavaFX thread, so it is posted there as a FutureTask and
		// get() blocks this thread until the result arrives.
		FutureTask<String> textTask = new FutureTask<>(dialog.editor::getHtmlText);
		Platform.runLater(textTask);
		String htmlText;
		try {
			htmlText = textTask.get();
		}
		catch (InterruptedException | ExecutionException ex) {
			throw new RuntimeException(ex);
		}
		finally {
			// The dialog is disposed even if reading the text failed.
			dialog.dispose();
		}
		String bodyText = htmlText;
		// For example "<html><head></head><body contenteditable=\"true\">Hi</body></html>": the
		// '>' after the body attributes and the index of "</body>" bound the substring "Hi". If
		// any marker is missing, the whole HTML text is kept.
		int bodyIndex = htmlText.indexOf("<body");
		if (bodyIndex > 0) {
			int startIndex = htmlText.indexOf('>', bodyIndex);
			if (startIndex > 0) {
				int endIndex = htmlText.indexOf("</body>", startIndex);
				if (endIndex > 0) {
					bodyText = htmlText.substring(startIndex + 1, endIndex);
				}
			}
		}
		return dialog.okHit ? bodyText : null;
	}

	private static class JEditorDialog extends JSmartDialog {
		/**
		 * Set only by the OK action, so closing the dialog any other way counts as cancel.
		 */
		boolean okHit;
		JFXPanel jfxPanel = new JFXPanel();
		HTMLEditor editor;
		CountDownLatch latch;

		Action okAction = new AbstractAction(Msg.get("ok")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				okHit = true;
				setVisible(false);
			}
		};

		Action cancelAction = new AbstractAction(Msg.get("cancel")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		};

		public JEditorDialog(Window parent, String initialText) {
			super(parent, "HTML Editor", Dialog.ModalityType.DOCUMENT_MODAL);
			registerActions(okAction, cancelAction);
			// No default button is set, so Enter does not fire OK.
			getRootPane().setDefaultButton(null);
			jfxPanel.setPreferredSize(new Dimension(640, 240));
			latch = new CountDownLatch(1);
			// The finally block always releases the latch, so the constructor cannot hang if
			// building the editor throws.
			Platform.runLater(() -> {
				try {
					editor = new HTMLEditor();
					editor.setFocusTraversable(true);
					editor.setHtmlText(initialText);
					// Posted as a second task so it runs after the editor has been placed in a
					// scene. setManaged(false) also drops the hidden control from layout, so no
					// gap is left.
					Platform.runLater(() -> {
						// hide font chooser
						GridPane gp = (GridPane)editor.getChildrenUnmodifiable().get(0);
						ToolBar tb1 = (ToolBar)gp.getChildren().get(0);
						ToolBar tb2 = (ToolBar)gp.getChildren().get(1);
						Node font = tb2.getItems().get(1);
						font.setVisible(false);
						font.setManaged(false);
					});
					Scene scene = new Scene(editor);
					jfxPanel.setScene(scene);
				}
				finally {
					latch.countDown();
				}
			});
			try {
				// Blocks the calling thread until the JavaFX setup has finished. The panel is then
				// added, and pack uses its 640x240 preferred size.
				latch.await();
				add(jfxPanel);
			}
			catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			}
			pack();
		}
	}
}
