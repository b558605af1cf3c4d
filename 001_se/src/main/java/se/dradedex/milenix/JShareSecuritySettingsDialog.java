/*
 * Dialog that collects an optional user name and password for sharing. A checkbox enables or
 * disables both fields, and OK only hides the dialog, so the entered values stay in the fields.
 */
package se.dradedex.milenix;

import java.awt.Container;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.JComponentHolder;

public class JShareSecuritySettingsDialog extends JDialog implements JComponentHolder {
	JCheckBox passwordProtect;
	Action passwordProtectAction;
	JLabel userNameLabel = new JLabel(Msg.getString("ui.userName"));
	JLabel passwordLabel = new JLabel(Msg.getString("ui.password"));
	JTextField userName = new JSmartTextField(12);
	JTextField password = new JPasswordField();
	JButton okButton = new JButton(Msg.getString("ok"));
	
	/**
	 * Errors while building the components are printed rather than rethrown, so a dialog can still
	 * be returned if setup fails partway.
	 */
	public JShareSecuritySettingsDialog(Frame parent, boolean modal)  throws HeadlessException{
		super(parent, modal);
		try {
			jbInit();
			setLocationRelativeTo(parent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
		setTitle(Msg.getString("share.securitySettingsTitle"));
		// Enables both fields only while the checkbox is ticked. The event argument is never read.
		passwordProtectAction = new AbstractAction(Msg.getString("share.passwordProtect")) { 
			public void actionPerformed(ActionEvent e) {
				userName.setEnabled(passwordProtect.isSelected());
				password.setEnabled(passwordProtect.isSelected());
			}
		};
		passwordProtect = new JCheckBox(passwordProtectAction);
		
		okButton.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		getRootPane().setDefaultButton(okButton);
		
		Container c = getContentPane();
		c.setLayout(new RiverLayout());
		
		c.add("br", passwordProtect);
		c.add("p", userNameLabel);
		c.add("tab hfill", userName);
		c.add("br", passwordLabel);
		c.add("tab hfill", password);
		
		c.add("p center", okButton);
		
		pack();
		// Run once by hand with a null event so the fields start out matching the checkbox's
		// initial unchecked state, which leaves them disabled.
		passwordProtectAction.actionPerformed(null);
	}
}
