/*
 * Builds a fixed-size about dialog whose constructor fills every label once, from messages, the
 * frame's licence manager, system properties and the configured program folder. It then stacks the
 * labels, centred, in a RiverLayout above a single close button. Enter and Escape run the same
 * close action, which also disposes the dialog, so each showing needs a new instance.
 */
package se.dradedex.milenix;

import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.text.DateFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

import se.dradedex.component.RiverLayout;
import se.dradedex.util.annotations.Text;

/**
 * The about box: program, version, licence state (licensed user, or the trial days left) and the
 * Java it runs on.
 */
public class JAboutWindow extends JDialog {
    JLabel product = new JLabel();
    JLabel version = new JLabel();
    JLabel license = new JLabel();
    JLabel support = new JLabel();
    JLabel java = new JLabel();
    JLabel folder = new JLabel();

    /**
     * The annotation gives the key of the button's text, which takes effect once the constructor
     * has called Msg.maintainTranslated.
     */
    @Text("ok")
    Action closeAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            setVisible(false);
            dispose();
        }
    };

    public JAboutWindow(MileNixFrame parent) {
        super(parent, Msg.get("ui.about"));
        Msg.maintainTranslated(this);
        product.setText(Msg.get("ui.windowTitle"));
        product.setFont(product.getFont().deriveFont(Font.BOLD, 18f));
        version.setText(Msg.get("about.version", AlbumBean.getDisplayVersion(), AlbumBean.getInternalVersion()));
        LicenseManager mgr = parent.context.getLicenseManager();
        if (mgr.isLicenseValid()) {
            // The user name is read through a cast to LicenseManagerImpl, so a valid licence from
            // any other LicenseManager class would throw ClassCastException here.
            license.setText(Msg.get("about.licensedTo", ((LicenseManagerImpl) mgr).getUserName()));
            // The support label stays empty when a valid licence has no support end date, and also
            // when there is no valid licence.
            if (mgr.getSupportExpires() != null)
                support.setText(Msg.get("about.supportExpires", DateFormat.getDateInstance().format(mgr.getSupportExpires())));
        } else {
            // Without a valid licence the line is the unlicensed text in upper case, a full stop,
            // then the trial message holding the number of days left.
            license.setText(Msg.get("ui.unlicensed").toUpperCase() + ". " + Msg.get("ui.trialDaysLeft", mgr.getTrialDaysLeft()));
        }
        java.setText("Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + "), "
                + System.getProperty("os.name") + " " + System.getProperty("os.arch"));
        folder.setText(Msg.get("ui.programDirectoryMenu") + ": " + Config.getConfig().progDir.getAbsolutePath());

        Container c = getContentPane();
        c.setLayout(new RiverLayout());
        ((JComponent) c).setBorder(BorderFactory.createEmptyBorder(12, 16, 8, 16));
        // In these RiverLayout constraints "p" starts a new row after a gap and "br" starts one
        // directly below, so the support line sits just under the licence and the folder just
        // under the Java line.
        c.add("center", product);
        c.add("p center", version);
        c.add("p center", license);
        c.add("br center", support);
        c.add("p center", java);
        c.add("br center", folder);
        JButton close = new JButton(closeAction);
        c.add("p center", close);
        getRootPane().setDefaultButton(close);
        // Escape runs the close action anywhere in the window, while the default button makes
        // Enter press Close.
        getRootPane().registerKeyboardAction(closeAction, KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Packing comes after all the texts are set, so the fixed window is sized to fit them; a
        // later text change would not resize it.
        setResizable(false);
        pack();
    }
}
