package net.milenix.filters;

import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.component.ControlPanel;

/**
 * Softens the scaled image: two passes of a box blur of the radius, across and down, which comes
 * close to a gaussian blur.
 */
public class BlurFilterPlugin extends MileNixImageFilter {
  private int radius = 3;

  public BlurFilterPlugin() {
    super("blur");
  }

  /** In pixels of the scaled image */
  public int getRadius() { return radius; }
  public void setRadius(int radius) { this.radius = radius; }

  @Override
  public boolean isPrescale() { return false; }

  @Override
  public boolean isPostscale() { return true; }

  @Override
  public BufferedImage renderImage(BufferedImage bi) {
    if (radius <= 0)
      return bi;
    int w = bi.getWidth(), h = bi.getHeight();
    int[] px = bi.getRGB(0, 0, w, h, null, 0, w);
    int[] tmp = new int[px.length];
    for (int pass = 0; pass < 2; pass++) {
      blur(px, tmp, w, h, 1, w);   // along the rows
      blur(tmp, px, h, w, w, 1);   // along the columns
    }
    BufferedImage out = newImage(bi, w, h);
    out.setRGB(0, 0, w, h, px, 0, w);
    return out;
  }

  /**
   * Box blurs lines of length len, with step between pixels of a line and lineStep between
   * lines; edge pixels repeat.
   */
  private void blur(int[] in, int[] out, int len, int lines, int step, int lineStep) {
    int n = 2 * radius + 1;
    for (int l = 0; l < lines; l++) {
      int start = l * lineStep;
      int[] sum = new int[4];
      for (int i = -radius; i <= radius; i++)
        add(sum, in[start + Math.max(0, Math.min(len - 1, i)) * step], 1);
      for (int i = 0; i < len; i++) {
        out[start + i * step] = (sum[0] / n) << 24 | (sum[1] / n) << 16 | (sum[2] / n) << 8 | sum[3] / n;
        add(sum, in[start + Math.min(len - 1, i + radius + 1) * step], 1);
        add(sum, in[start + Math.max(0, i - radius) * step], -1);
      }
    }
  }

  private static void add(int[] sum, int p, int sign) {
    sum[0] += sign * (p >>> 24);
    sum[1] += sign * ((p >> 16) & 0xff);
    sum[2] += sign * ((p >> 8) & 0xff);
    sum[3] += sign * (p & 0xff);
  }

  @Override
  protected JPanel createControls() {
    ControlPanel panel = new ControlPanel();
    addSlider(panel, "filter.radius", 1, 20, radius, v -> radius = v);
    return panel;
  }
}
