/*
 * Rotates the image about its centre by the angle and scales it up by a factor from the angle and
 * aspect ratio. It draws the result into a new image of the same size. The preview reuses that
 * render and lays a grid over it. The slider works in tenths of a degree from -45 to 45.
 */
package net.milenix.filters;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.component.ControlPanel;

/**
 * Rotates by a small angle and enlarges just enough that no empty corners show; the size stays.
 */
public class StraightenFilterPlugin extends MileNixImageFilter {
  private double angle = 0;

  public StraightenFilterPlugin() {
    super("straighten");
  }

  /** Degrees, clockwise */
  public double getAngle() { return angle; }
  public void setAngle(double angle) { this.angle = angle; }

  @Override
  public BufferedImage renderImage(BufferedImage bi) {
    // An exact zero returns the input instance itself, and renderPreview checks for that identity.
    if (angle == 0)
      return bi;
    int w = bi.getWidth(), h = bi.getHeight();
    // The absolute value makes a negative angle need the same scale as the positive one.
    double a = Math.toRadians(Math.abs(angle));
    // The smallest scale at which the rotated image still covers the whole frame
    double scale = Math.cos(a) + Math.max(w / (double) h, h / (double) w) * Math.sin(a);
    BufferedImage out = newImage(bi, w, h);
    Graphics2D g = out.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    // Transforms apply to the drawn image in reverse order. The image is scaled, then rotated,
    // then moved to the frame centre. Drawing at -w/2,-h/2 puts its centre on the origin.
    g.translate(w / 2.0, h / 2.0);
    g.rotate(Math.toRadians(angle));
    g.scale(scale, scale);
    g.drawImage(bi, -w / 2, -h / 2, null);
    g.dispose();
    return out;
  }

  /** Adds a grid to line the image up against */
  @Override
  protected BufferedImage renderPreview(BufferedImage bi) {
    BufferedImage out = renderImage(bi);
    // If no rotation happened, the input is copied first so the grid is not drawn on the caller's
    // image.
    if (out == bi) {
      out = newImage(bi, bi.getWidth(), bi.getHeight());
      out.createGraphics().drawImage(bi, 0, 0, null);
    }
    Graphics2D g = out.createGraphics();
    g.setColor(new Color(255, 255, 255, 110));
    // Draws seven lines each way, at eighths of the width and height.
    for (int i = 1; i < 8; i++) {
      g.drawLine(out.getWidth() * i / 8, 0, out.getWidth() * i / 8, out.getHeight());
      g.drawLine(0, out.getHeight() * i / 8, out.getWidth(), out.getHeight() * i / 8);
    }
    g.dispose();
    return out;
  }

  @Override
  protected JPanel createControls() {
    ControlPanel panel = new ControlPanel();
    // The slider stores tenths of a degree, so slider value 125 means 12.5 degrees.
    addSlider(panel, "filter.angle", -450, 450, (int) Math.round(angle * 10), v -> angle = v / 10.0);
    return panel;
  }
}
