/*
 * Cross-fades a rotating set of award images inside a Swing component. A daemon thread, started
 * and stopped as the component is shown or hidden, repaints about every 40 ms. Each paint draws
 * the current image with opacity alpha and the next one with 1 - alpha, then lowers alpha by 0.05.
 * Once alpha drops below zero the thread waits 2.5 s, resets alpha and advances to the next image.
 */
package se.dradedex.milenix;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class JAwardsBadge extends JComponent {
  private volatile float alpha = 1;

  private Awards awards = new Awards();

  private static class Awards {
    String[] awards = { "aboutcom.png", "brothersoft.png", "chipde.png",
        "downloadcom.png", "macupdate.png", "trustpilot.png" };
    int currentAward = 0;

    private int requestCount = 1;

    public Awards() {
      // The starting index comes from epoch seconds modulo the image count, so 14 seconds with six
      // images starts at index 2.
      currentAward = (int) (System.currentTimeMillis() / 1000 % awards.length);
    }

    public ImageIcon getCurrentAward() {
      // Before the first advance there is no outgoing image, so the first cycle only fades the
      // next image in.
      if (requestCount == 1)
        return null;

      return new ImageIcon(getClass().getResource(
          "images/awards/" + awards[currentAward]));
    }

    public ImageIcon getNextAward() {
      int i = currentAward + 1;
      if (i >= awards.length)
        i = 0;
      return new ImageIcon(getClass().getResource(
          "images/awards/" + awards[i]));
    }

    public void nextAward() {
      requestCount++;
      currentAward++;
      if (currentAward >= awards.length)
        currentAward = 0;
    }
  }

  private Thread animator;

  public JAwardsBadge() {
    this.addHierarchyListener(new HierarchyListener() {
      public void hierarchyChanged(HierarchyEvent e) {
        if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0)
          animate(isShowing());
      }
    });
  }

  public synchronized void paintComponent(Graphics graphics) {
    Graphics2D g = (Graphics2D) graphics;

    // AlphaComposite rejects values outside 0 to 1, and alpha ends below zero, for example 1 minus
    // 21 steps of 0.05.
    float clampedAlpha = alpha;
    if (clampedAlpha < 0.0f)
      clampedAlpha = 0.0f;
    else if (clampedAlpha > 1.0f)
      clampedAlpha = 1.0f;

    ImageIcon award = awards.getCurrentAward();
    if (award != null) {
      g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
          clampedAlpha));
      g.drawImage(award.getImage(), (getWidth() - award.getIconWidth()) / 2,
          (getHeight() - award.getIconHeight()) / 2, null);
    }

    award = awards.getNextAward();
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
        1.0f - clampedAlpha));
    g.drawImage(award.getImage(), (getWidth() - award.getIconWidth()) / 2,
        (getHeight() - award.getIconHeight()) / 2, null);

    alpha -= 0.05f;
  }

  private void animate(boolean animate) {
    if (animate) {
      animator = new Thread("Splash animator") {
        public void run() {
          try {
            while (true) {
              if (alpha < 0.0f) {
                sleep(2500);
                // This is the same monitor paintComponent holds, so a paint never sees the reset
                // alpha paired with the old images.
                synchronized (JAwardsBadge.this) {
                  alpha = 1.0f;
                  awards.nextAward();
                }
              } else {
                sleep(40);
                repaint();
              }
            }
          } catch (InterruptedException ignore) {
          }
        }
      };
      // As a daemon the animation never keeps the JVM alive.
      animator.setDaemon(true);
      animator.start();
    } else if (animator != null)
      animator.interrupt();
  }
}
