/*
 * Applies the curve 255 * (v / 255)^(1 / gamma) to each color channel through a 256-entry table
 * built once per render.
 */
package net.milenix.filters;

import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.component.ControlPanel;

/**
 * Gamma correction: values above 1 lighten the mid tones, values below darken them.
 */
public class GammaFilterPlugin extends MileNixImageFilter {
  private double gamma = 1;

  public GammaFilterPlugin() {
    super("gamma");
  }

  public double getGamma() { return gamma; }
  public void setGamma(double gamma) { this.gamma = gamma; }

  @Override
  public BufferedImage renderImage(BufferedImage bi) {
    // Both cases leave the input image as it is.
    if (gamma == 1 || gamma <= 0)
      return bi;
    int[] lut = new int[256];
    // Gamma 2 maps 64 to about 128, lightening mid tones.
    for (int v = 0; v < 256; v++)
      lut[v] = clamp(255 * Math.pow(v / 255.0, 1 / gamma));
    return mapPixels(bi, p -> rgb(p, lut[(p >> 16) & 0xff], lut[(p >> 8) & 0xff], lut[p & 0xff]));
  }

  @Override
  protected JPanel createControls() {
    ControlPanel panel = new ControlPanel();
    // The slider holds hundredths: 20 to 500 means gamma 0.2 to 5.
    addSlider(panel, "filter.gamma", 20, 500, (int) Math.round(gamma * 100), v -> gamma = v / 100.0);
    return panel;
  }
}
