/*
 * Wraps another icon so that it is painted moved right and down by the left and top insets, and
 * reports a size grown by all four insets, which leaves empty space around it.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;

/**
 * An icon with empty space around another icon.
 */
public class MarginIcon implements Icon {

  private final Insets margin;
  private final Icon icon;

  public MarginIcon(Insets margin, Icon icon) {
    this.margin = margin;
    this.icon = icon;
  }

  /**
   * The same margin on all four sides.
   */
  public MarginIcon(int margin, Icon icon) {
    this(new Insets(margin, margin, margin, margin), icon);
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    icon.paintIcon(c, g, x + margin.left, y + margin.top);
  }

  @Override
  public int getIconWidth() {
    // Example: a 16-pixel-wide icon with left 2 and right 3 reports a width of 21.
    return icon.getIconWidth() + margin.left + margin.right;
  }

  @Override
  public int getIconHeight() {
    return icon.getIconHeight() + margin.top + margin.bottom;
  }

}
