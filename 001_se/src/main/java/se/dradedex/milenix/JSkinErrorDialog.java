/*
 * Builds an application-modal error dialog from a Throwable, all in the constructor. The top holds
 * an HTML header with the skin name, the script file and line when the throwable is a
 * ScriptException, and the escaped message. Below are a read-only text area with the skin name and
 * the full stack trace, and buttons to open the file, copy the details or close. The skin name is
 * empty when the context has no engine. Close disposes the dialog, so each error needs a new
 * instance.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import se.dradedex.util.Debug;
import se.dradedex.util.ScriptException;
import se.dradedex.util.annotations.Text;

/**
 * Tells that the current skin failed while its scripts or templates ran: the skin, the file and
 * line when known, the message and the details, which can be copied for the skin's author.
 */
public class JSkinErrorDialog extends JDialog {
    /**
     * Null unless the throwable is a ScriptException that names a file; the open-file button is
     * added only when this is non-null and the file exists.
     */
    private final File file;
    private final JTextArea details = new JTextArea();

    @Text("ui.openFile")
    Action openFileAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                BrowserLauncher.openLocal(file);
            } catch (Exception ex) {
                Debug.showErrorDialog(JSkinErrorDialog.this, ex);
            }
        }
    };

    @Text("ui.copy")
    Action copyAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            StringSelection text = new StringSelection(details.getText());
            // The same StringSelection serves as both the clipboard contents and their owner.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(text, text);
        }
    };

    @Text("close")
    Action closeAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            setVisible(false);
            dispose();
        }
    };

    public JSkinErrorDialog(Window owner, MileNixContext context, Throwable ex) {
        super(owner, Msg.get("ui.scriptingError"), ModalityType.APPLICATION_MODAL);
        Msg.maintainTranslated(this);
        file = ex instanceof ScriptException ? ((ScriptException) ex).getFile() : null;
        String skin = context.getEngine() != null ? context.getEngine().getSkin() : "";
        StringBuilder head = new StringBuilder("<html>").append(Msg.get("ui.skinError", skin));
        if (file != null) {
            head.append("<br>").append(file.getName());
            // The cast holds because file is non-null only for a ScriptException. Line numbers of
            // 0 or below count as unknown and are left out.
            if (((ScriptException) ex).getLineNumber() > 0)
                head.append(" : ").append(((ScriptException) ex).getLineNumber());
        }
        // A null message shows as "null". Escaping keeps text like "<div>" from being read as
        // markup by the HTML label.
        head.append("<br><b>").append(escape(String.valueOf(ex.getMessage()))).append("</b></html>");
        JLabel headLabel = new JLabel(head.toString());
        headLabel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        details.setText("Skin: " + skin + "\n" + trace);
        details.setEditable(false);
        // Scrolls the view to the start, so the skin name and the top of the trace show first.
        details.setCaretPosition(0);
        JScrollPane scroller = new JScrollPane(details);
        scroller.setPreferredSize(new Dimension(560, 220));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        if (file != null && file.exists())
            buttons.add(new JButton(openFileAction));
        buttons.add(new JButton(copyAction));
        JButton close = new JButton(closeAction);
        buttons.add(close);
        getRootPane().setDefaultButton(close);

        getContentPane().add(headLabel, BorderLayout.NORTH);
        getContentPane().add(scroller, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        // Falls back to the main frame when the owner is null or hidden, so the dialog is not
        // placed against a window that isn't shown.
        setLocationRelativeTo(owner != null && owner.isVisible() ? owner : context.getFrame());
    }

    private static String escape(String s) {
        // Replaces & first; done later, it would also turn the & of each "&lt;" and "&gt;" into
        // "&amp;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
