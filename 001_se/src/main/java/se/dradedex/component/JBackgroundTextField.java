package se.dradedex.component;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.UIManager;

/**
 * A text field that shows a grey background text while it is empty, e.g. the value that applies
 * when nothing is typed, or what to type.
 */
public class JBackgroundTextField extends JSmartTextField {

  private String backgroundText = "";

  public JBackgroundTextField(int columns) {
    super(columns);
  }

  public void setBackgroundText(String backgroundText) {
    this.backgroundText = backgroundText != null ? backgroundText : "";
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (getDocument().getLength() == 0 && !backgroundText.isEmpty()) {
      Graphics2D g2 = (Graphics2D) g.create();
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g2.setFont(getFont());
      Color c = UIManager.getColor("textInactiveText");
      g2.setColor(c != null ? c : Color.gray);
      Insets in = getInsets();
      int y = (getHeight() - g2.getFontMetrics().getHeight()) / 2 + g2.getFontMetrics().getAscent();
      g2.drawString(backgroundText, in.left, y);
      g2.dispose();
    }
  }

}
