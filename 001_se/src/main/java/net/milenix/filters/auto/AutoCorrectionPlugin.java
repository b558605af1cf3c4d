/*
 * Counts a 256-bin histogram per channel, then walks in from each end until more than half a
 * percent of the pixels are passed. That gives a low and high cut per channel. A lookup table
 * stretches low..high linearly onto 0..255, and mapPixels applies it.
 */
package net.milenix.filters.auto;

import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import net.milenix.filterManager.MileNixImageFilter;

/**
 * Auto levels: stretches each color channel so that its darkest and brightest half percent of
 * the pixels reach black and white.
 */
public class AutoCorrectionPlugin extends MileNixImageFilter {
  private static final double CLIP = 0.005;

  public AutoCorrectionPlugin() {
    super("autoCorrection");
  }

  @Override
  public BufferedImage renderImage(BufferedImage bi) {
    int w = bi.getWidth(), h = bi.getHeight();
    int[][] hist = new int[3][256];
    // One row buffer is reused for every scanline, so the whole image is never held as an array.
    int[] row = new int[w];
    for (int y = 0; y < h; y++) {
      bi.getRGB(0, y, w, 1, row, 0, w);
      for (int p : row) {
        hist[0][(p >> 16) & 0xff]++;
        hist[1][(p >> 8) & 0xff]++;
        hist[2][p & 0xff]++;
      }
    }
    int[][] lut = new int[3][256];
    // For a 1000x800 image, 4000 pixels may be clipped at each end of each channel.
    long clip = (long) (CLIP * w * h);
    for (int c = 0; c < 3; c++) {
      int low = 0, high = 255;
      // low stops at the first value where the running count from black exceeds clip, and it is
      // capped at 255. high does the same down from white, with a floor of 0.
      for (long sum = 0; low < 255 && (sum += hist[c][low]) <= clip; low++);
      for (long sum = 0; high > 0 && (sum += hist[c][high]) <= clip; high--);
      for (int v = 0; v < 256; v++)
        lut[c][v] = high > low ? clamp((v - low) * 255.0 / (high - low)) : v;
    }
    return mapPixels(bi, p -> rgb(p, lut[0][(p >> 16) & 0xff], lut[1][(p >> 8) & 0xff], lut[2][p & 0xff]));
  }

  @Override
  protected JPanel createControls() {
    return hintPanel("filter.autoCorrectionHint");
  }
}
