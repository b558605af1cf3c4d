package se.dradedex.component;

import java.awt.Cursor;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A flat button: no border and no filled background, only its icon and text, with a hand cursor.
 */
public class JPlainButton extends JButton {

  public JPlainButton(Action a) {
    this(a, true);
  }

  /**
   * showText false shows the icon only and puts the action's name in the tooltip.
   */
  public JPlainButton(Action a, boolean showText) {
    super(a);
    if (!showText) {
      setHideActionText(true);
      if (getToolTipText() == null && a.getValue(Action.NAME) != null) {
        setToolTipText((String) a.getValue(Action.NAME));
      }
    }
    init();
  }

  /**
   * icon normally and rolloverIcon under the mouse.
   */
  public JPlainButton(Icon icon, Icon rolloverIcon) {
    super(icon);
    setRolloverIcon(rolloverIcon);
    setRolloverEnabled(true);
    init();
  }

  /**
   * horizontalTextPosition is where the text stands relative to the icon (SwingConstants).
   */
  public JPlainButton(Icon icon, int horizontalTextPosition) {
    super(icon);
    setHorizontalTextPosition(horizontalTextPosition);
    init();
  }

  private void init() {
    setBorderPainted(false);
    setContentAreaFilled(false);
    setFocusPainted(false);
    setOpaque(false);
    setMargin(new Insets(1, 1, 1, 1));
    setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
  }

}
