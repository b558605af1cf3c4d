package se.dradedex.component;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import se.dradedex.milenix.Msg;

/**
 * A text field with a right-click menu for cut, copy, paste and select all.
 */
public class JSmartTextField extends JTextField {

  public JSmartTextField() {
    this(null, 0);
  }

  public JSmartTextField(int columns) {
    this(null, columns);
  }

  public JSmartTextField(String text) {
    this(text, 0);
  }

  private JSmartTextField(String text, int columns) {
    super(text, columns);
    setComponentPopupMenu(createEditMenu(this));
  }

  /**
   * The right-click menu, for adding entries of its own.
   */
  public JPopupMenu getPopupMenu() {
    return getComponentPopupMenu();
  }

  /**
   * The edit menu shared by the smart text components. Items that cannot act (cut in a read-only
   * field, paste into a disabled one) are disabled each time the menu opens.
   */
  static JPopupMenu createEditMenu(final JTextComponent comp) {
    final JMenuItem cut = new JMenuItem(new AbstractAction(Msg.get("ui.cut")) {
      public void actionPerformed(ActionEvent e) {
        comp.cut();
      }
    });
    final JMenuItem copy = new JMenuItem(new AbstractAction(Msg.get("ui.copy")) {
      public void actionPerformed(ActionEvent e) {
        comp.copy();
      }
    });
    final JMenuItem paste = new JMenuItem(new AbstractAction(Msg.get("ui.paste")) {
      public void actionPerformed(ActionEvent e) {
        comp.paste();
      }
    });
    JPopupMenu menu = new JPopupMenu() {
      @Override
      public void show(Component invoker, int x, int y) {
        boolean selection = comp.getSelectionStart() != comp.getSelectionEnd();
        cut.setEnabled(selection && comp.isEditable() && comp.isEnabled());
        copy.setEnabled(selection);
        paste.setEnabled(comp.isEditable() && comp.isEnabled());
        super.show(invoker, x, y);
      }
    };
    menu.add(cut);
    menu.add(copy);
    menu.add(paste);
    menu.addSeparator();
    menu.add(new AbstractAction(Msg.get("ui.selectAll")) {
      public void actionPerformed(ActionEvent e) {
        comp.requestFocusInWindow();
        comp.selectAll();
      }
    });
    return menu;
  }

}
