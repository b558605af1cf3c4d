package se.dradedex.component;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * A button drawn as on a web page: a rounded patch of its background color, lighter under the
 * mouse and darker when pressed, with a hand cursor.
 */
public class JSiteButton extends JButton {

  /**
   * showText false shows only the icon, with the action's name as tooltip.
   */
  public JSiteButton(Action a, boolean showText) {
    super(a);
    if (!showText) {
      setHideActionText(true);
      if (getToolTipText() == null && a.getValue(Action.NAME) != null) {
        setToolTipText(a.getValue(Action.NAME).toString());
      }
    }
    setContentAreaFilled(false);
    setBorderPainted(false);
    setFocusPainted(false);
    setRolloverEnabled(true);
    setOpaque(false);
    setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
  }

  /** An icon-only button's tooltip follows its action's name. */
  @Override
  protected void actionPropertyChanged(Action action, String propertyName) {
    super.actionPropertyChanged(action, propertyName);
    if (getHideActionText() && Action.NAME.equals(propertyName) && action.getValue(Action.SHORT_DESCRIPTION) == null) {
      setToolTipText(String.valueOf(action.getValue(Action.NAME)));
    }
  }

  @Override
  protected void paintComponent(Graphics graphics) {
    Graphics2D g = (Graphics2D) graphics.create();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    if (getModel().isPressed()) {
      g.setColor(getBackground().darker());
    } else if (getModel().isRollover() && isEnabled()) {
      g.setColor(getBackground().brighter());
    } else {
      g.setColor(getBackground());
    }
    g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
    g.dispose();
    super.paintComponent(graphics);
  }

}
