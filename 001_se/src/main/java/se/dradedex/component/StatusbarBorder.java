package se.dradedex.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

import se.dradedex.milenix.MileNixColor;

/**
 * The border of a status bar: a dividing line along the top with a light line under it, and a
 * little room around the contents.
 */
public class StatusbarBorder implements Border {

  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    g.setColor(MileNixColor.border);
    g.drawLine(x, y, x + width - 1, y);
    g.setColor(new Color(255, 255, 255, 90));
    g.drawLine(x, y + 1, x + width - 1, y + 1);
  }

  @Override
  public Insets getBorderInsets(Component c) {
    return new Insets(3, 4, 2, 4);
  }

  @Override
  public boolean isBorderOpaque() {
    return false;
  }

}
