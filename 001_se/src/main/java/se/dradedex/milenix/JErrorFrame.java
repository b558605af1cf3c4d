/*
 * Shows a startup-failure window holding an apology and the throwable's full stack trace, with a
 * button that copies the text to the clipboard. The trace is captured by printing it through a
 * PrintWriter into an anonymous OutputStream, whose bytes collect in a ByteArrayOutputStream.
 * toString decodes them with the platform charset. The constructor makes the window visible
 * itself.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class JErrorFrame extends JFrame {
	private JTextArea textArea = new JTextArea(30, 60);

	Action copyToClipboardAction = new AbstractAction(Msg.get("ui.copyToClipboard")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(new StringSelection(textArea.getText()), null);
		}
	};

	public JErrorFrame(Throwable t) {
		super("Error initializing mileNix");
		textArea.setEditable(false);
		JScrollPane scroller = new JScrollPane(textArea);
		setLayout(new BorderLayout());
		add(scroller);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.add(new JButton(copyToClipboardAction));
		add(buttonPanel, BorderLayout.SOUTH);

		OutputStream output = new OutputStream() {
			private ByteArrayOutputStream string = new ByteArrayOutputStream();

			@Override
			public void write(int b) throws IOException {
				this.string.write(b);
			}

			@Override
			public String toString() {
				return this.string.toString();
			}
		};
		PrintWriter out = new PrintWriter(output);
		// Closing the PrintWriter flushes its buffered text into the stream; without it, part of
		// the trace could be missing when toString is called below.
		t.printStackTrace(out);
		out.close();

		textArea.append("We're sorry. mileNix is unable to start. Please pass this error report to support@help-desk.example\n"
			+ "Thank you for your patience.\n\n");
		textArea.append(output.toString());
		pack();
		// A null reference centers the window on the screen.
		setLocationRelativeTo(null);
		// mileNix could not start, so closing this window ends the whole JVM.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setVisible(true);
	}
}
