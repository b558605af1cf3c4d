package se.dradedex.component;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

import se.dradedex.milenix.MileNixColor;

/**
 * A one pixel line along the top edge only, e.g. under a section title.
 */
public class NorthLineBorder implements Border {

  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    g.setColor(MileNixColor.sublimeBorder);
    g.drawLine(x, y, x + width - 1, y);
  }

  @Override
  public Insets getBorderInsets(Component c) {
    return new Insets(1, 0, 0, 0);
  }

  @Override
  public boolean isBorderOpaque() {
    return false;
  }

}
