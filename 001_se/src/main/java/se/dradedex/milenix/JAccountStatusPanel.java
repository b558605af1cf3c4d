package se.dradedex.milenix;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.dradedex.util.annotations.Text;

/**
 * The status bar's account part: who is signed in, with a sign-out button. It shows only while a
 * user is signed in.
 */
public class JAccountStatusPanel extends JPanel {
    private final MileNixContext context;
    private final JLabel userLabel = new JLabel(Icons.small("user"));

    @Text("ui.signOut")
    Action signOutAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The frame's own action also turns its tool bar button back to sign-in.
            context.getFrame().actions.signOutAction.actionPerformed(e);
        }
    };

    /** Shows the signed-in state anew, e.g. after an upload changed the account's state. */
    Action updateAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            update();
        }
    };

    public JAccountStatusPanel(MileNixContext context) {
        super(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        this.context = context;
        setOpaque(false);
        Msg.maintainTranslated(this);
        JButton signOut = new JButton(signOutAction);
        signOut.setBorderPainted(false);
        signOut.setContentAreaFilled(false);
        signOut.setFocusable(false);
        add(userLabel);
        add(signOut);
        SignInManager.getInstance().addPropertyChangeListener("signIn", evt -> SwingUtilities.invokeLater(this::update));
        update();
    }

    private void update() {
        SignInManager sm = SignInManager.getInstance();
        boolean signedIn = sm.isSignedIn();
        userLabel.setText(signedIn ? Msg.get("ui.signedInAs", sm.getUserName()) : "");
        setVisible(signedIn);
        revalidate();
    }
}
