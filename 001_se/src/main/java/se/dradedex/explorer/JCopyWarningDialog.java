package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import se.dradedex.milenix.Msg;

/**
 * Modal question shown when an added file has the name of an object already in the folder:
 * replace it, keep the existing one, or cancel the whole add (closing the dialog counts as
 * cancel). The pressed button is left in buttonPressed.
 */
public class JCopyWarningDialog extends JDialog implements ActionListener {

	public JButton replaceButton = new JButton(Msg.get("ui.replace"));
	public JButton dontReplaceButton = new JButton(Msg.get("ui.dontReplace"));
	public JButton cancelButton = new JButton(Msg.get("cancel"));
	public JCheckBox applyToAll = new JCheckBox(Msg.get("ui.applyToAll"));
	/** The button that closed the dialog, null when it was closed otherwise */
	public JButton buttonPressed;

	public JCopyWarningDialog(Frame owner, String title, File file) {
		super(owner, title, true);
		JPanel content = new JPanel(new BorderLayout(12, 12));
		content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		JLabel icon = new JLabel(UIManager.getIcon("OptionPane.warningIcon"));
		icon.setVerticalAlignment(JLabel.TOP);
		content.add(icon, BorderLayout.WEST);
		String modified = DateFormat.getDateTimeInstance().format(new Date(file.lastModified()));
		content.add(new JLabel("<html>" + Msg.get("ui.fileExistsReplace", file.getName())
				+ "<br><br>" + file.getParent() + "<br>" + modified + "</html>"), BorderLayout.CENTER);
		JPanel south = new JPanel(new BorderLayout());
		south.add(applyToAll, BorderLayout.WEST);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		for (JButton b : new JButton[] { replaceButton, dontReplaceButton, cancelButton }) {
			b.addActionListener(this);
			buttons.add(b);
		}
		south.add(buttons, BorderLayout.EAST);
		content.add(south, BorderLayout.SOUTH);
		setContentPane(content);
		getRootPane().setDefaultButton(dontReplaceButton);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(owner);
	}

	public void actionPerformed(ActionEvent e) {
		buttonPressed = (JButton)e.getSource();
		dispose();
	}
}
