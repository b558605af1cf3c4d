/*
 * Sizes itself from its text and font. It paints the text vertically centered at the left, then a
 * one-pixel line at mid-height running from 6 pixels past the text to the right inner edge. A null
 * or empty text counts as none, leaving only the line.
 */
package se.dradedex.component;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.UIManager;

import se.dradedex.milenix.MileNixColor;

/**
 * A horizontal separator line, optionally headed by a text at its left end.
 */
public class JSmartSeparator extends JComponent {

  private String text;

  public JSmartSeparator() {
    this("");
  }

  public JSmartSeparator(String text) {
    this.text = text;
    setFont(UIManager.getFont("Label.font"));
    setForeground(UIManager.getColor("Label.foreground"));
  }

  public void setText(String text) {
    this.text = text;
    // The preferred width depends on the text, so layout has to run again.
    revalidate();
    repaint();
  }

  private boolean hasText() {
    return text != null && !text.isEmpty();
  }

  @Override
  public Dimension getPreferredSize() {
    if (isPreferredSizeSet()) {
      return super.getPreferredSize();
    }
    Insets in = getInsets();
    FontMetrics fm = getFontMetrics(getFont());
    // For example, text 50 pixels wide gives 70 by the font's height. Without text the size is 20
    // by 4, in both cases plus insets.
    int w = hasText() ? fm.stringWidth(text) + 20 : 20;
    int h = hasText() ? fm.getHeight() : 4;
    return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
  }

  @Override
  public Dimension getMaximumSize() {
    // Width is unbounded so the line can stretch across a row, while height stays at the preferred
    // height.
    return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
  }

  @Override
  protected void paintComponent(Graphics graphics) {
    Graphics2D g = (Graphics2D) graphics.create();
    Insets in = getInsets();
    int x = in.left;
    int h = getHeight() - in.top - in.bottom;
    int lineY = in.top + h / 2;
    if (hasText()) {
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      FontMetrics fm = g.getFontMetrics(getFont());
      g.setFont(getFont());
      g.setColor(getForeground());
      // The baseline sits the font's ascent below the top of a font-height box centered in the
      // inner area.
      g.drawString(text, x, in.top + (h - fm.getHeight()) / 2 + fm.getAscent());
      x += fm.stringWidth(text) + 6;
    }
    g.setColor(MileNixColor.sublimeBorder);
    g.drawLine(x, lineY, getWidth() - in.right - 1, lineY);
    g.dispose();
  }

}
