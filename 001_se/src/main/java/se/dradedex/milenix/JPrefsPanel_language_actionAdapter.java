package se.dradedex.milenix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes the language combo box's actions to the preferences window.
 */
class JPrefsPanel_language_actionAdapter implements ActionListener {
    private final JPreferencesWindow adaptee;

    JPrefsPanel_language_actionAdapter(JPreferencesWindow adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.language_actionPerformed(e);
    }
}
