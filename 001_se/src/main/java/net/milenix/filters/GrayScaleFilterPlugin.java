/*
 * Replaces red, green and blue by the luma 0.299 R + 0.587 G + 0.114 B, keeping alpha; there are
 * no settings, so the controls only show a hint.
 */
package net.milenix.filters;

import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import net.milenix.filterManager.MileNixImageFilter;

/**
 * Turns the image into shades of gray by its luminance.
 */
public class GrayScaleFilterPlugin extends MileNixImageFilter {

  public GrayScaleFilterPlugin() {
    super("grayScale");
  }

  @Override
  public BufferedImage renderImage(BufferedImage bi) {
    return mapPixels(bi, p -> {
      int y = clamp(0.299 * ((p >> 16) & 0xff) + 0.587 * ((p >> 8) & 0xff) + 0.114 * (p & 0xff));
      return rgb(p, y, y, y);
    });
  }

  @Override
  protected JPanel createControls() {
    return hintPanel("filter.grayScaleHint");
  }
}
