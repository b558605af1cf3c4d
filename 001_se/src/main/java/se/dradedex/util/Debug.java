package se.dradedex.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.Msg;

/**
 * Error dialogs and logging.
 */
public class Debug {

    /** Logs an informational message to the program log. */
    public static void log(String s) {
        MileNix.logger.info(s);
    }

    /** Logs an error message to the program log. */
    public static void logErr(String s) {
        MileNix.logger.severe(s);
    }

    /** Logs an exception with its stack trace to the program log. */
    public static void logErr(Throwable t) {
        MileNix.logger.log(Level.SEVERE, t.toString(), t);
    }

    /**
     * Shows the exception's class and message. When a settings component held the bad value, it
     * gets the focus afterwards.
     */
    public static void showErrorDialog(Component parent, Throwable t) {
        t.printStackTrace(System.err);
        String message = t.getLocalizedMessage() != null ? t.getClass().getSimpleName() + ": " + t.getLocalizedMessage() : t.toString();
        show(parent, wrap(message), Msg.get("error.message"));
        if (t instanceof BeanBinderException && ((BeanBinderException) t).getComponent() != null) {
            JComponent comp = ((BeanBinderException) t).getComponent();
            comp.requestFocusInWindow();
        }
    }

    /**
     * Shows only the message, as written for the user, with no technical detail. Exceptions
     * without a message fall back to their cause's message, then to the class name.
     */
    public static void showFriendlyErrorDialog(Component parent, Throwable t) {
        t.printStackTrace(System.err);
        Throwable m = t;
        while (m.getLocalizedMessage() == null && m.getCause() != null) {
            m = m.getCause();
        }
        String message = m.getLocalizedMessage() != null ? m.getLocalizedMessage() : m.getClass().getSimpleName();
        show(parent, wrap(message), Msg.get("error.message"));
    }

    /** Shows the full stack trace in a scrollable text area. */
    public static void showStackTraceDialog(Component parent, Throwable t) {
        t.printStackTrace(System.err);
        show(parent, textPane(stackTrace(t), false), Msg.get("error.message"));
    }

    /**
     * Shows the message (e.g. of a script error with its line) in a text area the user can select
     * and copy from, with a button that copies it all to the clipboard.
     */
    public static void showCopyableError(Component parent, Throwable t, String title) {
        t.printStackTrace(System.err);
        String message = t.getLocalizedMessage() != null ? t.getLocalizedMessage() : stackTrace(t);
        show(parent, textPane(message, true), title);
    }

    private static JComponent textPane(final String text, boolean copyButton) {
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        area.setCaretPosition(0);
        JScrollPane scroller = new JScrollPane(area);
        Dimension d = scroller.getPreferredSize();
        scroller.setPreferredSize(new Dimension(Math.min(d.width + 20, 700), Math.min(d.height + 10, 400)));
        JPanel panel = new JPanel(new BorderLayout(0, 6));
        panel.add(scroller);
        if (copyButton) {
            JButton copy = new JButton(Msg.get("ui.copyToClipboard"));
            copy.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null));
            JPanel buttons = new JPanel(new BorderLayout());
            buttons.add(copy, BorderLayout.EAST);
            panel.add(buttons, BorderLayout.SOUTH);
        }
        return panel;
    }

    private static void show(final Component parent, final Object message, final String title) {
        if (GraphicsEnvironment.isHeadless()) {
            // Made from the command line: the error is in the log and on standard error.
            MileNix.logger.severe(title + ": " + (message instanceof String ? message : ""));
            return;
        }
        Runnable r = () -> JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    // Long single-line messages are broken at spaces so the dialog stays a readable width.
    private static String wrap(String s) {
        StringBuilder buf = new StringBuilder();
        int col = 0;
        for (String word : s.split(" ")) {
            if (col > 0 && col + word.length() > 90) {
                buf.append('\n');
                col = 0;
            } else if (col > 0) {
                buf.append(' ');
                col++;
            }
            buf.append(word);
            int nl = word.lastIndexOf('\n');
            col = nl >= 0 ? word.length() - nl - 1 : col + word.length();
        }
        return buf.toString();
    }

    private static String stackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
