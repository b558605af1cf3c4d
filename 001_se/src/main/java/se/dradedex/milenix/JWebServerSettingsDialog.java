/*
 * Dialog for web server sharing settings: port, host name, auto-start, port mapping and a logging
 * section with three mutually exclusive log types. The dialog neither loads nor stores values; its
 * fields are package-visible so callers fill and read them directly. OK sets okPressed and hides
 * the dialog, while Cancel only hides it, so callers check isOkPressed once a modal
 * setVisible(true) returns. Each showing clears okPressed and re-syncs which logging fields are
 * enabled.
 */
package se.dradedex.milenix;

import java.awt.Container;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.JComponentHolder;

public class JWebServerSettingsDialog extends JDialog implements JComponentHolder {

    JLabel portLabel = new JLabel(Msg.getString("share.port"));
    JTextField port = new JSmartTextField(5);
    JLabel hostNameLabel = new JLabel(Msg.getString("share.hostName"));
    JTextField hostName = new JSmartTextField(15);
    JCheckBox autoStart = new JCheckBox(Msg.getString("share.autoStart"));
    JCheckBox doPortMapping = new JCheckBox(Msg.getString("share.doPortMapping"));
    // Logging
    ControlPanel logging = new ControlPanel(Msg.getString("share.loggingBorder"));
    ButtonGroup logType = new ButtonGroup();
    JRadioButton noLogging = new JRadioButton(Msg.getString("share.noLogging"));
    JRadioButton consoleLogging = new JRadioButton(Msg.getString("share.consoleLogging"));
    JRadioButton fileLogging = new JRadioButton(Msg.getString("share.fileLogging"));
    /**
     * Shared by the three radio buttons and also called from setVisible with a null event, so it
     * reads state only from the buttons.
     */
    ActionListener logTypeListener;
    JLabel logDateFormatLabel = new JLabel(Msg.getString("share.logDateFormat"));
    JTextField logDateFormat = new JSmartTextField();
    JLabel logFileNameLabel = new JLabel(Msg.getString("share.logFileName"));
    JTextField logFileName = new JSmartTextField();
    // Buttons
    JButton okButton = new JButton(Msg.getString("ok"));
    JButton cancelButton = new JButton(Msg.getString("cancel"));

    /**
     * Cleared on each showing; true only if OK closed the dialog that time.
     */
    private boolean okPressed;


    public JWebServerSettingsDialog(Frame parent, boolean modal) throws HeadlessException {
        super(parent, modal);
        // Errors while building the UI are printed rather than thrown to the caller.
        try {
            jbInit();
            setLocationRelativeTo(parent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isOkPressed() {
        return okPressed;
    }

    private void jbInit() throws Exception {
        setTitle(Msg.getString("share.settingsTitle"));
        // Action commands let the chosen type be read as a string from the group's selected model.
        noLogging.setActionCommand("no");
        consoleLogging.setActionCommand("console");
        fileLogging.setActionCommand("file");
        logType.add(noLogging);
        logType.add(consoleLogging);
        logType.add(fileLogging);
        logTypeListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Date format applies to console and file logging, and file name only to file
                // logging; with no button selected, the date format stays enabled and the file
                // name disabled.
                logDateFormat.setEnabled(!noLogging.isSelected());
                logDateFormatLabel.setEnabled(!noLogging.isSelected());
                logFileName.setEnabled(fileLogging.isSelected());
                logFileNameLabel.setEnabled(fileLogging.isSelected());
            }
        };
        noLogging.addActionListener(logTypeListener);
        consoleLogging.addActionListener(logTypeListener);
        fileLogging.addActionListener(logTypeListener);
        hostNameLabel.setToolTipText(Msg.getString("share.hostNameToolTip"));
        hostName.setToolTipText(Msg.getString("share.hostNameToolTip"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okPressed = true;
                setVisible(false);
            }
        });
        // Enter confirms the dialog the same way as pressing OK.
        getRootPane().setDefaultButton(okButton);
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        Container c = this.getContentPane();
        // In RiverLayout, br starts a new line, p a new paragraph, tab aligns to a tab stop and
        // hfill stretches horizontally.
        c.setLayout(new RiverLayout());
        c.add("br hfill",portLabel);
        c.add("tab",port);
        c.add("br hfill",hostNameLabel);
        c.add("tab",hostName);
        c.add("br hfill",autoStart);
        c.add("br hfill",doPortMapping);
        logging.add("hfill", noLogging);
        logging.add("br hfill", consoleLogging);
        logging.add("br hfill", fileLogging);
        logging.add("p", logDateFormatLabel);
        logging.add("tab hfill",logDateFormat);
        logging.add("br", logFileNameLabel);
        logging.add("tab hfill", logFileName);
        c.add("p hfill",logging);
        c.add("p center", okButton);
        c.add(cancelButton);
        pack();
    }
    
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // The listener runs first so field enablement matches the radio buttons callers set
            // beforehand; okPressed is cleared before super.setVisible, since a modal dialog
            // blocks there until it is closed.
            logTypeListener.actionPerformed(null);
            okPressed = false;
        }
        super.setVisible(visible);
    }
}
