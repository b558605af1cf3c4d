package se.dradedex.component;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;

import se.dradedex.milenix.Msg;

/**
 * A text area with a right-click menu for cut, copy, paste and select all, and optionally an
 * item that edits the text in the HTML editor.
 */
public class JSmartTextArea extends JTextArea {

  private final Action editHTMLAction = new AbstractAction(Msg.get("ui.editHTML")) {
    public void actionPerformed(ActionEvent e) {
      String html = JHtmlEditor.showEditor(JSmartTextArea.this, getText());
      if (html != null && isEditable()) {
        setText(html.trim());
      }
    }
  };

  public JSmartTextArea() {
    this(null, 0, 0);
  }

  public JSmartTextArea(int rows, int columns) {
    this(null, rows, columns);
  }

  public JSmartTextArea(String text) {
    this(text, 0, 0);
  }

  private JSmartTextArea(String text, int rows, int columns) {
    super(text, rows, columns);
    setComponentPopupMenu(JSmartTextField.createEditMenu(this));
  }

  /**
   * Adds (or removes) the HTML editing item to the right-click menu. Returns this, so it can
   * follow the constructor.
   */
  public JSmartTextArea setAllowHTMLEditing(boolean allow) {
    JPopupMenu menu = getComponentPopupMenu();
    // The edit menu has five entries; the HTML item and its separator follow them.
    if (allow && menu.getComponentCount() == 5) {
      menu.addSeparator();
      menu.add(editHTMLAction);
    } else if (!allow && menu.getComponentCount() > 5) {
      menu.remove(6);
      menu.remove(5);
    }
    return this;
  }


}
