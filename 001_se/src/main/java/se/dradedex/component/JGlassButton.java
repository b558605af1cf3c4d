/*
 * Paints a black rounded patch at a chosen opacity under the button, then lets JButton draw its
 * icon and white text on top. The patch grows more opaque when the mouse is over the button or
 * presses it, and its opacity is halved when the button is disabled.
 */
package se.dradedex.component;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A button for laying over pictures: a translucent dark rounded patch behind a light icon, more
 * opaque under the mouse.
 */
public class JGlassButton extends JButton {

  private int borderRadius = 6;
  private float borderOpacity = 0.3f;

  public JGlassButton(Action a) {
    super(a);
    // The action's text is hidden only when the action brings an icon, so an action without one
    // still shows its name.
    setHideActionText(getIcon() != null);
    setContentAreaFilled(false);
    setBorderPainted(false);
    setFocusPainted(false);
    setFocusable(false);
    setRolloverEnabled(true);
    setOpaque(false);
    setForeground(Color.white);
  }

  /** Radius of the patch's corners. */
  public void setBorderRadius(int borderRadius) {
    this.borderRadius = borderRadius;
    repaint();
  }

  /** Opacity of the patch, 0 to 1. */
  public void setBorderOpacity(float borderOpacity) {
    this.borderOpacity = borderOpacity;
    repaint();
  }

  @Override
  protected void paintComponent(Graphics graphics) {
    Graphics2D g = (Graphics2D) graphics.create();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // With the default 0.3, rollover gives 0.45 and pressed gives 0.6; the min caps the result at
    // 1, so a base of 0.5 or more is fully opaque when pressed.
    float opacity = getModel().isPressed() ? Math.min(1f, borderOpacity * 2f)
            : getModel().isRollover() ? Math.min(1f, borderOpacity * 1.5f) : borderOpacity;
    if (!isEnabled()) {
      opacity /= 2;
    }
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
    g.setColor(Color.black);
    g.fillRoundRect(0, 0, getWidth(), getHeight(), 2 * borderRadius, 2 * borderRadius);
    // The copy carrying the composite is disposed and super paints on the original graphics, so
    // the icon and text are not dimmed with the patch.
    g.dispose();
    super.paintComponent(graphics);
  }

}
