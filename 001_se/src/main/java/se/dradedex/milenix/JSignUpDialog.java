/*
 * Gathers and checks the sign-up input in a modal dialog, so the caller's setVisible(true) returns
 * only once one of the two actions has hidden it. The sign-up action runs validateInput. On the
 * first problem it warns and keeps the dialog open; otherwise it writes the trimmed name and email
 * back into their fields and sets signupOk. Cancel clears signupOk, and the caller then reads
 * isSignupOk and the fields.
 */
package se.dradedex.milenix;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.annotations.Text;

/**
 * Asks for a new account's user name, email address and password. The caller signs in with them
 * when isSignupOk; the account service takes them at that sign-in.
 */
public class JSignUpDialog extends JDialog {
    @Text("ui.userName")
    JLabel userNameLabel = new JLabel();
    JTextField userName = new JSmartTextField(20);
    @Text("ui.email")
    JLabel emailLabel = new JLabel();
    JTextField email = new JSmartTextField(20);
    @Text("ui.password")
    JLabel passwordLabel = new JLabel();
    JPasswordField password = new JPasswordField(20);
    @Text("ui.confirmPassword")
    JLabel confirmLabel = new JLabel();
    JPasswordField confirm = new JPasswordField(20);
    /**
     * Starts false and changes only through the two actions, so closing with the window's close
     * box keeps whatever value the last action left.
     */
    private boolean signupOk = false;

    @Text("ui.signUp")
    Action signUpAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Only the first rule broken is reported. For example, "ab" fails the user name rule,
            // which needs 3 to 32 letters, digits or dashes and no dash first, while "abc" passes.
            String error = validateInput();
            if (error != null) {
                JOptionPane.showMessageDialog(JSignUpDialog.this, error, getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Trimming here means the caller reads exactly the values the checks accepted: " bob "
            // is validated and handed on as "bob".
            userName.setText(userName.getText().trim());
            email.setText(email.getText().trim());
            signupOk = true;
            setVisible(false);
        }
    };

    @Text("cancel")
    Action cancelAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            signupOk = false;
            setVisible(false);
        }
    };

    public JSignUpDialog(Frame owner) {
        super(owner, Msg.get("ui.signUpTitle"), true);
        Msg.maintainTranslated(this);
        Container c = getContentPane();
        c.setLayout(new RiverLayout());
        c.add("p", userNameLabel);
        c.add("tab hfill", userName);
        c.add("br", emailLabel);
        c.add("tab hfill", email);
        c.add("br", passwordLabel);
        c.add("tab hfill", password);
        c.add("br", confirmLabel);
        c.add("tab hfill", confirm);
        JButton signUp = new JButton(signUpAction);
        // Cancel is added before the sign-up button, so it sits to its left; Enter triggers
        // sign-up through the default button.
        c.add("p right", new JButton(cancelAction));
        c.add(signUp);
        getRootPane().setDefaultButton(signUp);
        pack();
        setLocationRelativeTo(owner);
    }

    /** Returns the problem with the input, or null when it is fine */
    private String validateInput() {
        // The user name becomes the account's address, so only letters, digits and dashes go.
        if (!userName.getText().trim().matches("[A-Za-z0-9][A-Za-z0-9-]{2,31}"))
            return Msg.get("ui.invalidUserName");
        if (!email.getText().trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return Msg.get("ui.invalidEmail");
        // Counts the characters as typed, without trimming, so six spaces pass this check.
        if (password.getPassword().length < 6)
            return Msg.get("ui.passwordTooShort");
        if (!Arrays.equals(password.getPassword(), confirm.getPassword()))
            return Msg.get("ui.passwordsDiffer");
        return null;
    }

    public boolean isSignupOk() {
        return signupOk;
    }
}
