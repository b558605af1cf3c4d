package se.dradedex.component;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

/**
 * A split button: clicking the main part performs the action, clicking the arrow at the right end
 * opens a menu of related choices.
 */
public class JPopupButton extends JButton {

  private final JPopupMenu popup = new JPopupMenu();
  private boolean arrowPressed;

  public JPopupButton(Action a) {
    super(a);
    Insets m = getMargin();
    if (m != null) {
      setMargin(new Insets(m.top, m.left, m.bottom, m.right + JMenuButton.ARROW_ZONE));
    }
    addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        arrowPressed = e.getX() >= getWidth() - JMenuButton.ARROW_ZONE - 4;
      }
    });
  }

  /**
   * Adds a menu item for the action to the arrow's menu.
   */
  public JMenuItem add(Action a) {
    return popup.add(a);
  }

  public JPopupMenu getPopup() {
    return popup;
  }

  @Override
  protected void fireActionPerformed(ActionEvent event) {
    if (arrowPressed && popup.getComponentCount() > 0) {
      arrowPressed = false;
      popup.show(this, 0, getHeight());
    } else {
      super.fireActionPerformed(event);
    }
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    int x = getWidth() - JMenuButton.ARROW_ZONE - 4;
    g.setColor(UIManager.getColor("Separator.foreground"));
    g.drawLine(x, 5, x, getHeight() - 6);
    JMenuButton.paintArrow(this, g, x + 5, getHeight() / 2 - 2);
  }

}
