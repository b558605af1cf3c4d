/*
 * Removes red eyes in circles clicked on the preview: each click appends a circle at the click
 * with the current size, and rendering copies the image and, inside each circle, sets the red of
 * strongly red pixels to the mean of green and blue. The preview outlines the circles, and the
 * reset button empties the list.
 */
package net.milenix.filters;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.component.ControlPanel;
import se.dradedex.milenix.Msg;

/**
 * Removes red eyes inside circles clicked on the image: strongly red pixels there get the mean of
 * their green and blue.
 */
public class RedEyeFilterPlugin extends MileNixImageFilter {
  /** Triples of center x, center y and radius, as fractions of the image width and height */
  private double[] eyes = new double[0];
  /**
   * A click stores size / 100 as the radius: size 3 on a 1000-pixel-wide image gives 30 pixels.
   */
  private int size = 3;

  public RedEyeFilterPlugin() {
    super("redEye");
  }

  public double[] getEyes() { return eyes; }
  public void setEyes(double[] eyes) { this.eyes = eyes; }
  /** Radius of the next eye in percent of the image width */
  public int getSize() { return size; }
  public void setSize(int size) { this.size = size; }

  @Override
  public BufferedImage renderImage(BufferedImage bi) {
    // Fewer than three values make no circle; the loop's test also skips a trailing partial
    // triple.
    if (eyes.length < 3)
      return bi;
    int w = bi.getWidth(), h = bi.getHeight();
    BufferedImage out = newImage(bi, w, h);
    out.createGraphics().drawImage(bi, 0, 0, null);
    for (int i = 0; i + 2 < eyes.length; i += 3) {
      // The radius scales by the width on both axes, so circles stay round whatever the aspect.
      double cx = eyes[i] * w, cy = eyes[i + 1] * h, r = eyes[i + 2] * w;
      for (int y = Math.max(0, (int) (cy - r)); y < Math.min(h, cy + r); y++)
        for (int x = Math.max(0, (int) (cx - r)); x < Math.min(w, cx + r); x++) {
          if ((x - cx) * (x - cx) + (y - cy) * (y - cy) > r * r)
            continue;
          int p = out.getRGB(x, y);
          int red = (p >> 16) & 0xff, green = (p >> 8) & 0xff, blue = p & 0xff;
          // A pixel counts as red when red exceeds 60 and 1.4 times the mean of green and blue:
          // with 200, 40, 60 the mean is 50, 200 > 70, so red becomes 50.
          if (red > 60 && red > 1.4 * (green + blue) / 2)
            out.setRGB(x, y, rgb(p, (green + blue) / 2, green, blue));
        }
    }
    return out;
  }

  @Override
  protected BufferedImage renderPreview(BufferedImage bi) {
    BufferedImage out = renderImage(bi);
    // The same object means there are no eyes; returning early keeps outlines off the caller's
    // image.
    if (out == bi)
      return bi;
    Graphics2D g = out.createGraphics();
    g.setColor(Color.WHITE);
    for (int i = 0; i + 2 < eyes.length; i += 3) {
      double r = eyes[i + 2] * out.getWidth();
      g.draw(new Ellipse2D.Double(eyes[i] * out.getWidth() - r, eyes[i + 1] * out.getHeight() - r, 2 * r, 2 * r));
    }
    g.dispose();
    return out;
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    Point2D.Double p = toRelative(e);
    double[] more = Arrays.copyOf(eyes, eyes.length + 3);
    more[eyes.length] = p.x;
    more[eyes.length + 1] = p.y;
    more[eyes.length + 2] = size / 100.0;
    eyes = more;
    update();
  }

  @Override
  protected JPanel createControls() {
    ControlPanel panel = hintPanel("filter.redEyeHint");
    addSlider(panel, "filter.size", 1, 10, size, v -> size = v);
    JButton clear = new JButton(Msg.get("filter.reset"));
    clear.addActionListener(e -> {
      eyes = new double[0];
      update();
    });
    panel.add("br", clear);
    return panel;
  }
}
