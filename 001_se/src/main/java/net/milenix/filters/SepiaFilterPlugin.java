/*
 * Mixes each pixel with a sepia-toned version of itself, weighted by intensity. At 0 the colors
 * are unchanged and at 100 the pixel is pure sepia.
 */
package net.milenix.filters;

import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.component.ControlPanel;

/**
 * Brown old-photo toning, blended with the original by its intensity.
 */
public class SepiaFilterPlugin extends MileNixImageFilter {
  private int intensity = 100;

  public SepiaFilterPlugin() {
    super("sepia");
  }

  /** 0 to 100 percent */
  public int getIntensity() { return intensity; }
  public void setIntensity(int intensity) { this.intensity = intensity; }

  @Override
  public BufferedImage renderImage(BufferedImage bi) {
    // k is the blend weight. At intensity 50, k is 0.5, so a gray pixel 100,100,100 has sepia red
    // 1.351*100 = 135.1 and gets red 100 + 35.1*0.5 = 117.55.
    double k = intensity / 100.0;
    return mapPixels(bi, p -> {
      int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
      // The sepia rows can go above 255 (white gives red 351), which is why each blended channel
      // goes through clamp.
      double sr = 0.393 * r + 0.769 * g + 0.189 * b;
      double sg = 0.349 * r + 0.686 * g + 0.168 * b;
      double sb = 0.272 * r + 0.534 * g + 0.131 * b;
      return rgb(p, clamp(r + (sr - r) * k), clamp(g + (sg - g) * k), clamp(b + (sb - b) * k));
    });
  }

  @Override
  protected JPanel createControls() {
    ControlPanel panel = new ControlPanel();
    addSlider(panel, "filter.intensity", 0, 100, intensity, v -> intensity = v);
    return panel;
  }
}
