package se.dradedex.component;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * A transparent panel (BorderLayout) that fades its contents in when shown and out when hidden.
 */
public class JFadePanel extends JPanel {

  private static final float STEP = 0.15f;

  private float alpha = 1f;
  private boolean fadingOut;
  private final Timer timer = new Timer(30, e -> fadeStep());

  public JFadePanel() {
    super(new BorderLayout());
    setOpaque(false);
  }

  /** A fading panel holding comp in its center. */
  public JFadePanel(JComponent comp) {
    this();
    add(comp, BorderLayout.CENTER);
  }

  private void fadeStep() {
    alpha += fadingOut ? -STEP : STEP;
    if (alpha >= 1f) {
      alpha = 1f;
      timer.stop();
    } else if (alpha <= 0f) {
      alpha = 0f;
      timer.stop();
      fadingOut = false;
      super.setVisible(false);
      alpha = 1f;
    }
    repaint();
  }

  /**
   * Showing starts a fade in; hiding fades out first and hides at the end. Off screen the change
   * is immediate.
   */
  @Override
  public void setVisible(boolean visible) {
    if (!isShowing() && !(visible && getParent() != null && getParent().isShowing())) {
      timer.stop();
      alpha = 1f;
      super.setVisible(visible);
      return;
    }
    if (visible) {
      if (!isVisible() || fadingOut) {
        alpha = isVisible() ? alpha : 0f;
        fadingOut = false;
        super.setVisible(true);
        timer.start();
      }
    } else if (isVisible() && !fadingOut) {
      fadingOut = true;
      timer.start();
    }
  }

  @Override
  public void paint(Graphics g) {
    if (alpha >= 1f) {
      super.paint(g);
      return;
    }
    Graphics2D g2 = (Graphics2D) g.create();
    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
    super.paint(g2);
    g2.dispose();
  }

}
