/*
 * Stand-in for the vendor's sign-in/account service. Its dialog signs in any non-empty user name
 * and password; no server is asked. Keeps the signed-in state for the session and fires "signIn".
 */
package se.dradedex.milenix;

import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public final class SignInManager {

    private static final SignInManager instance = new SignInManager();

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    /** The dialog's fields; callers may fill them before running signInAction. */
    public final JTextField userName = new JTextField(20);
    public final JPasswordField password = new JPasswordField(20);
    private boolean signedIn;
    private String signedInUser;
    private String signedInPassword;
    private Runnable onConfirmedSignIn;

    /** Signs in with the fields' user name and password. */
    public final Action signInAction = new AbstractAction("Sign in") {
        @Override
        public void actionPerformed(ActionEvent e) {
            String user = userName.getText().trim();
            String pass = new String(password.getPassword());
            if (user.isEmpty() || pass.isEmpty()) {
                JOptionPane.showMessageDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                        "Please enter a user name and a password.", "Sign in", JOptionPane.WARNING_MESSAGE);
                return;
            }
            boolean was = signedIn;
            signedInUser = user;
            signedInPassword = pass;
            signedIn = true;
            SignInManager.this.changeSupport.firePropertyChange("signIn", was, true);
            Runnable then = onConfirmedSignIn;
            onConfirmedSignIn = null;
            if (then != null) {
                then.run();
            }
        }
    };

    private SignInManager() {
    }

    public static SignInManager getInstance() {
        return instance;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    /** Name of the signed-in user, null when signed out. */
    public String getUserName() {
        return signedInUser;
    }

    /** Password of the signed-in user, null when signed out. */
    public String getPassword() {
        return signedInPassword;
    }

    /** Runs once after the next successful sign-in. */
    public void setOnConfirmedSignIn(Runnable onConfirmedSignIn) {
        this.onConfirmedSignIn = onConfirmedSignIn;
    }

    /** Asks for user name and password and signs in with them. */
    public void showDialog() {
        JPanel panel = new JPanel(new GridLayout(0, 2, 6, 6));
        panel.add(new JLabel("User name"));
        panel.add(userName);
        panel.add(new JLabel("Password"));
        panel.add(password);
        int answer = JOptionPane.showConfirmDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                panel, "Sign in", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (answer == JOptionPane.OK_OPTION) {
            signInAction.actionPerformed(null);
        } else {
            onConfirmedSignIn = null;
        }
    }

    public void doSignOut() {
        boolean was = signedIn;
        signedIn = false;
        signedInUser = null;
        signedInPassword = null;
        password.setText("");
        changeSupport.firePropertyChange("signIn", was, false);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }
}
