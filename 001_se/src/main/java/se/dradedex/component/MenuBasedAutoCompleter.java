package se.dradedex.component;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * Shows suggestions for a text component in a popup list under the caret. Subclasses fill the
 * list in updateListData and insert the chosen suggestion in acceptedListItem. While the popup
 * shows, Up/Down move in the list, Enter or a click accepts and Escape closes it.
 */
public abstract class MenuBasedAutoCompleter {

  protected final JTextComponent textComp;
  protected final JList<String> list = new JList<>();
  private final JScrollPane scroll = new JScrollPane(list);
  private Popup popup;
  private boolean accepting;

  public MenuBasedAutoCompleter(JTextComponent comp) {
    textComp = comp;
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setFocusable(false);
    list.setVisibleRowCount(8);
    scroll.getVerticalScrollBar().setFocusable(false);

    list.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        accept();
      }
    });

    comp.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        if (popup == null) {
          if (e.getKeyCode() == KeyEvent.VK_DOWN && textComp.isEnabled()) {
            showPopup();
          }
          return;
        }
        int size = list.getModel().getSize();
        switch (e.getKeyCode()) {
          case KeyEvent.VK_DOWN:
            select(Math.min(size - 1, list.getSelectedIndex() + 1));
            break;
          case KeyEvent.VK_UP:
            select(Math.max(0, list.getSelectedIndex() - 1));
            break;
          case KeyEvent.VK_ENTER:
          case KeyEvent.VK_TAB:
            accept();
            break;
          case KeyEvent.VK_ESCAPE:
            hidePopup();
            break;
          default:
            return;
        }
        e.consume();
      }
    });

    comp.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        hidePopup();
      }
    });

    comp.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        changed();
      }

      public void removeUpdate(DocumentEvent e) {
        changed();
      }

      public void changedUpdate(DocumentEvent e) {
      }
    });
  }

  private void changed() {
    if (!accepting && textComp.isFocusOwner()) {
      SwingUtilities.invokeLater(this::showPopup);
    }
  }

  private void select(int index) {
    list.setSelectedIndex(index);
    list.ensureIndexIsVisible(index);
  }

  private void accept() {
    String selected = list.getSelectedValue();
    hidePopup();
    accepting = true;
    try {
      acceptedListItem(selected);
    } finally {
      accepting = false;
    }
  }

  private void hidePopup() {
    if (popup != null) {
      popup.hide();
      popup = null;
    }
  }

  /**
   * Refreshes the list and shows it under the caret, or hides the popup when the list is empty.
   */
  protected void showPopup() {
    hidePopup();
    if (!textComp.isShowing() || !textComp.isEditable() || !updateListData() || list.getModel().getSize() == 0) {
      return;
    }
    select(0);
    Rectangle r;
    try {
      r = textComp.modelToView(textComp.getCaretPosition());
    } catch (BadLocationException ex) {
      return;
    }
    Dimension d = list.getPreferredScrollableViewportSize();
    scroll.setPreferredSize(new Dimension(Math.max(150, d.width + scroll.getVerticalScrollBar().getPreferredSize().width + 4), d.height + 4));
    Point p = new Point(r != null ? r.x : 0, textComp.getHeight());
    javax.swing.SwingUtilities.convertPointToScreen(p, textComp);
    popup = PopupFactory.getSharedInstance().getPopup(textComp, scroll, p.x, p.y);
    popup.show();
  }

  /**
   * Fills list with the suggestions for the text at the caret. Returns false when there is
   * nothing to suggest here.
   */
  protected abstract boolean updateListData();

  /**
   * Puts the chosen suggestion into the text. selected is null when nothing was selected.
   */
  protected abstract void acceptedListItem(String selected);

}
