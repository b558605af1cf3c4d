/*
 * Builds a dialog holding an FTP port field and three FTP option checkboxes, kept as
 * package-visible fields; the dialog itself neither stores nor checks their values. jbInit sets
 * the texts, lays out the widgets and wires three ways to close the dialog: Escape, an OK click,
 * and Enter through the default button. Each of these only hides the window, so the same instance
 * and what was typed into it survive between showings.
 */
package se.dradedex.milenix;

import java.awt.Container;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.JComponentHolder;

public class JAdvancedAccountSettingsDialog extends JDialog implements JComponentHolder {
	JLabel ftpPortLabel = new JLabel();
	/**
	 * Four columns wide, which is room for a port number; nothing here checks the range.
	 */
	JTextField ftpPort = new JSmartTextField(4);
	JCheckBox passiveMode = new JCheckBox();
	JCheckBox showServerRootDirectory = new JCheckBox();
	JCheckBox ftpForceUTF8 = new JCheckBox();
	JButton okButton = new JButton(Msg.get("ok"));

	/**
	 * Bound to Escape in jbInit; like the OK button, it hides the dialog rather than disposing it.
	 */
	Action closeAction = new AbstractAction("close") {
		public void actionPerformed(ActionEvent e) {
			setVisible(false);
		}
	};

	public JAdvancedAccountSettingsDialog(JPublishWizard parent, boolean modal) throws HeadlessException {
		super(parent, modal);
		try {
			// A failure while building the UI is printed and swallowed, so the constructor still
			// returns a dialog, possibly half built.
			jbInit();
			// Placement comes after jbInit because the pack call there gives the dialog the size
			// that centering uses.
			setLocationRelativeTo(parent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
		setTitle(Msg.get("ui.advancedPanel"));

		// Escape as close shortcut
		JComponent pane = (JComponent) getLayeredPane();
		KeyStroke ks = KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0);
		// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child has focus.
		pane.registerKeyboardAction(closeAction, "close", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);

		ftpPortLabel.setText(Msg.get("ui.portToolTip"));
		showServerRootDirectory.setText(Msg.get("ui.showServerRootDirectory"));
		passiveMode.setText(Msg.get("ui.passiveMode"));
		passiveMode.setToolTipText(Msg.get("ui.passiveModeToolTip"));
		ftpForceUTF8.setText(Msg.get("ui.ftpForceUTF8"));
		ftpForceUTF8.setToolTipText(Msg.get("ui.ftpForceUTF8ToolTip"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		// Enter anywhere in the dialog clicks OK, which hides it.
		getRootPane().setDefaultButton(okButton);
		Container c = getContentPane();
		c.setLayout(new RiverLayout());
		c.add("br", ftpPortLabel);
		c.add("tab", ftpPort);
		c.add("br", passiveMode);
		c.add("br", ftpForceUTF8);
		c.add("br", showServerRootDirectory);
		c.add("p center", okButton);
		pack();
	}
	
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
	}
}
