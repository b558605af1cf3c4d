/*
 * Paints a rounded panel outline whose look depends on the platform and the look and feel. The
 * no-argument constructor picks the corner arc and the default line color; the color-taking
 * constructors run it first and then override the colors. Under a look and feel named Dark, only a
 * filled shape in the panel color is drawn, with no outline.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.Border;

import se.dradedex.util.Platform;

/**
 * Draws a rounded border around a component.
 * 
 */
public class CurvedLineBorder implements Border {

  private int roundness;
  private Color lineColor;
  private Color backgroundColor = null;
  
  public CurvedLineBorder() {
    if (Platform.isMac()) {
      // Mac uses an arc of 11 and a faint line (alpha 25 of 255), or light gray under Dark; other
      // platforms use an arc of 8 and alpha 60.
      roundness = 11;
      if ("Dark".equals(UIManager.getLookAndFeel().getName())) {
        lineColor = new Color(200, 200, 200);
      } else {
        lineColor = new Color(0, 0, 0, 25);
      }
    } else {
      roundness = 8; 
      lineColor = new Color(0, 0, 0, 60);
    }

  }

  public CurvedLineBorder(Color lineColor) {
    this();
    this.lineColor = lineColor;
  }
  
  public CurvedLineBorder(Color lineColor, Color backgroundColor) {
    this();
    this.lineColor = lineColor;
    this.backgroundColor = backgroundColor;
  }


  @Override
  public void paintBorder(Component c, Graphics graphics, int x, int y, int w, int h) {
    Graphics2D g = (Graphics2D) graphics;
   

    if ("Dark".equals(UIManager.getLookAndFeel().getName())) {
      g.setColor(UIManager.getColor("panelColor"));
      // w - 1 and h - 1 keep the shape inside the area: with x = 0 and w = 100, the right edge
      // lands on pixel 99.
      g.fillRoundRect(x, y, w - 1, h - 1, roundness, roundness);
    } else {
      if (Platform.isMac()) {
        if (backgroundColor != null) {
          g.setColor(backgroundColor);
        } else {
          // Without a background color, Mac fills with nearly transparent black, then adds inner
          // shading lines before the outline.
          g.setColor(new Color(0, 0, 0, 7));
        }
        g.fillRoundRect(x, y, w - 1, h - 1, roundness, roundness);
        g.setColor(new Color(0, 0, 0, 9));
        g.drawRoundRect(x, y + 1, w - 1, h - 2, roundness - 1, roundness - 1);
        g.drawRoundRect(x, y + 1, w - 1, h - 2, roundness - 1, roundness - 1);
        g.drawRoundRect(x, y + 2, w - 1, h - 3, roundness - 1, roundness - 1);
        g.drawRoundRect(x + 1, y + 1, w - 3, h - 3, roundness - 1, roundness - 1);
        g.setColor(new Color(0, 0, 0, 25));
        g.drawLine(x + 6, y, w - 8, y);
        g.drawLine(x + 4, y, w - 4, y);
      } else if (backgroundColor != null) {
        g.setColor(backgroundColor);
        g.fillRoundRect(x, y, w - 1, h - 1, roundness, roundness);
      }
      g.setColor(lineColor);
      g.drawRoundRect(x, y, w - 1, h - 1, roundness, roundness);
    }
  }

  @Override
  public Insets getBorderInsets(Component c) {
    return Platform.isMac() ? new Insets(1, 1, 1, 1) : new Insets(1, 1, 1, 1);
  }

  @Override
  public boolean isBorderOpaque() {
    // The rounded corners leave the area outside the arcs unpainted, so what lies behind must show
    // through.
    return false;
  }

  /**
   * @return the backgroundColor
   */
  public Color getBackgroundColor() {
    return backgroundColor;
  }

  /**
   * @param backgroundColor the backgroundColor to set
   */
  public void setBackgroundColor(Color backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

}
