package se.dradedex.milenix;

import java.awt.Toolkit;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text field document that refuses the characters that are not allowed in file names on any of
 * the supported systems, so a typed name can always be used to rename a file.
 */
public class FileNameDocument extends PlainDocument {

    private static final String ILLEGAL = "/\\:*?\"<>|";

    @Override
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (str == null) {
            return;
        }
        StringBuilder sb = new StringBuilder(str.length());
        for (char c : str.toCharArray()) {
            if (ILLEGAL.indexOf(c) == -1 && !Character.isISOControl(c)) {
                sb.append(c);
            }
        }
        if (sb.length() < str.length()) {
            Toolkit.getDefaultToolkit().beep();
        }
        super.insertString(offs, sb.toString(), a);
    }
}
