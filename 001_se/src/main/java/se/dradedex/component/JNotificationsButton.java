/*
 * Draws a red rounded badge holding the count in the top right corner, over the normal toolbar
 * button. setNotifications stores the count and enables the button only when it is above zero; the
 * badge is skipped while the count is zero or less.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Action;

/**
 * The toolbar button that brings back earlier notifications, with a red badge counting them. It
 * is disabled while there are none.
 */
public class JNotificationsButton extends JToolBarButton {

  private int notifications;

  public JNotificationsButton(Action a) {
    super(a, false);
    setEnabled(false);
  }

  public void setNotifications(int count) {
    notifications = count;
    setEnabled(count > 0);
    repaint();
  }

  @Override
  protected void paintComponent(Graphics graphics) {
    super.paintComponent(graphics);
    if (notifications <= 0) {
      return;
    }
    Graphics2D g = (Graphics2D) graphics.create();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setFont(getFont().deriveFont(Font.BOLD, 9f));
    FontMetrics fm = g.getFontMetrics();
    // Counts over 99 show as "99+" to keep the badge narrow.
    String text = notifications > 99 ? "99+" : String.valueOf(notifications);
    int h = fm.getHeight();
    // The width is at least the font height, so one digit gives a circle and longer text a pill
    // with 3 pixels on each side.
    int w = Math.max(h, fm.stringWidth(text) + 6);
    int x = getWidth() - w - 1;
    g.setColor(new Color(220, 40, 40));
    g.fillRoundRect(x, 1, w, h, h, h);
    g.setColor(Color.white);
    // The text is centered across the badge, with its baseline one ascent below the badge top at y
    // 1.
    g.drawString(text, x + (w - fm.stringWidth(text)) / 2, 1 + fm.getAscent());
    g.dispose();
  }

}
