package se.dradedex.component;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * A button that opens a menu of actions below itself, marked with a small down arrow. Subclasses
 * may fill the menu anew each time in onShowMenu. With an empty menu the button performs its own
 * action.
 */
public class JMenuButton extends JButton {

  static final int ARROW_ZONE = 14;

  protected final JPopupMenu menu = new JPopupMenu();

  public JMenuButton() {
    init();
  }

  public JMenuButton(Action a) {
    super(a);
    init();
  }

  private void init() {
    setFocusable(false);
    Insets m = getMargin();
    if (m != null) {
      setMargin(new Insets(m.top, m.left, m.bottom, m.right + ARROW_ZONE));
    }
  }

  /**
   * Adds a menu item for each action.
   */
  public void addActions(Action... actions) {
    for (Action a : actions) {
      menu.add(a);
    }
  }

  /**
   * Called before the menu opens.
   */
  protected void onShowMenu() {
    // The menu keeps what addActions put in it.
  }

  @Override
  protected void fireActionPerformed(ActionEvent event) {
    onShowMenu();
    if (menu.getComponentCount() > 0) {
      menu.show(this, 0, getHeight());
    } else {
      super.fireActionPerformed(event);
    }
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    paintArrow(this, g, getWidth() - ARROW_ZONE + 3, getHeight() / 2 - 2);
  }

  /**
   * A small down-pointing triangle with its top left corner at x, y.
   */
  static void paintArrow(JButton b, Graphics graphics, int x, int y) {
    Graphics2D g = (Graphics2D) graphics.create();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    Color c = b.getForeground();
    g.setColor(b.isEnabled() ? c : new Color(c.getRed(), c.getGreen(), c.getBlue(), 90));
    g.fillPolygon(new int[] { x, x + 7, x + 3 }, new int[] { y, y, y + 4 }, 3);
    g.dispose();
  }

}
