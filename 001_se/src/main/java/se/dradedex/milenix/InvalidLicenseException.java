package se.dradedex.milenix;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Thrown when an album may not be made because there is no valid licence. Unchecked, so it passes
 * through makeAlbum to the window that started it, which shows it with showDialog.
 */
public class InvalidLicenseException extends RuntimeException {

    public InvalidLicenseException(String message) {
        super(message);
    }

    /** Text shown to the user. */
    protected String getUserMessage() {
        return Msg.get("ui.licenseInfo");
    }

    public void showDialog(JFrame parent) {
        JOptionPane.showMessageDialog(parent, getUserMessage(), Msg.get("ui.unlicensed"), JOptionPane.WARNING_MESSAGE);
    }
}
