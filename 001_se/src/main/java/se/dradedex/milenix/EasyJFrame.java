package se.dradedex.milenix;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * A frame with quick message boxes. The style of a box is a sum of flags: the buttons (BUTTON_OK,
 * BUTTON_CANCEL, BUTTON_YES, BUTTON_NO; none gives OK) and the kind (ICON_WARNING, ICON_ERROR;
 * none gives information, or a question when Yes is offered). messageBox returns the flag of the
 * button pressed, or 0 when the box is closed without one. For example
 * messageBox(text, 28, title) (warning, Yes and No) returns 4 for Yes.
 */
public class EasyJFrame extends JFrame {

    private static final int BUTTON_OK = 1;
    private static final int BUTTON_CANCEL = 2;
    private static final int BUTTON_YES = 4;
    private static final int BUTTON_NO = 8;
    private static final int ICON_WARNING = 16;
    private static final int ICON_ERROR = 32;

    public int messageBox(String message) {
        return messageBox(message, BUTTON_OK);
    }

    public int messageBox(String message, int style) {
        return messageBox(message, style, getTitle());
    }

    public int messageBox(String message, int style, String title) {
        int[] flags = { BUTTON_YES, BUTTON_NO, BUTTON_OK, BUTTON_CANCEL };
        // Yes and No in the look and feel's words, OK and Cancel in the program's.
        String[] texts = { UIManager.getString("OptionPane.yesButtonText"), UIManager.getString("OptionPane.noButtonText"),
                Msg.get("ok"), Msg.get("cancel") };
        int count = 0;
        for (int flag : flags) {
            if ((style & flag) != 0) {
                count++;
            }
        }
        if (count == 0) {
            style |= BUTTON_OK;
            count = 1;
        }
        int[] buttonFlags = new int[count];
        Object[] options = new Object[count];
        int i = 0;
        for (int k = 0; k < flags.length; k++) {
            if ((style & flags[k]) != 0) {
                buttonFlags[i] = flags[k];
                options[i++] = texts[k];
            }
        }
        int type = (style & ICON_ERROR) != 0 ? JOptionPane.ERROR_MESSAGE
                : (style & ICON_WARNING) != 0 ? JOptionPane.WARNING_MESSAGE
                : (style & BUTTON_YES) != 0 ? JOptionPane.QUESTION_MESSAGE : JOptionPane.INFORMATION_MESSAGE;
        int answer = JOptionPane.showOptionDialog(isShowing() ? this : null, message, title,
                JOptionPane.DEFAULT_OPTION, type, null, options, options[0]);
        return answer >= 0 ? buttonFlags[answer] : 0;
    }
}
