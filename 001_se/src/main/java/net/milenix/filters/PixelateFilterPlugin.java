/*
 * Runs after scaling and walks the image in square blocks from the top left, averaging each
 * block's four channels and writing the mean back over the block in one pixel array, which is then
 * copied into a new image.
 */
package net.milenix.filters;

import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.component.ControlPanel;

/**
 * Replaces square blocks of the scaled image by their mean color.
 */
public class PixelateFilterPlugin extends MileNixImageFilter {
  private int blockSize = 10;

  public PixelateFilterPlugin() {
    super("pixelate");
  }

  /** In pixels of the scaled image */
  public int getBlockSize() { return blockSize; }
  public void setBlockSize(int blockSize) { this.blockSize = blockSize; }

  @Override
  public boolean isPrescale() { return false; }

  @Override
  public boolean isPostscale() { return true; }

  @Override
  public BufferedImage renderImage(BufferedImage bi) {
    if (blockSize <= 1)
      return bi;
    int w = bi.getWidth(), h = bi.getHeight();
    int[] px = bi.getRGB(0, 0, w, h, null, 0, w);
    for (int by = 0; by < h; by += blockSize)
      for (int bx = 0; bx < w; bx += blockSize) {
        // Blocks at the right and bottom edges are cut short: with w = 25 and blockSize 10 the
        // last block column spans x 20 to 24, and n counts only those pixels.
        int x2 = Math.min(w, bx + blockSize), y2 = Math.min(h, by + blockSize);
        // Long sums keep large blocks from overflowing.
        long a = 0, r = 0, g = 0, b = 0, n = (long) (x2 - bx) * (y2 - by);
        for (int y = by; y < y2; y++)
          for (int x = bx; x < x2; x++) {
            int p = px[y * w + x];
            a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
          }
        int mean = (int) (a / n) << 24 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
        // Overwriting px in place does not disturb later blocks, since blocks never overlap.
        for (int y = by; y < y2; y++)
          java.util.Arrays.fill(px, y * w + bx, y * w + x2, mean);
      }
    BufferedImage out = newImage(bi, w, h);
    out.setRGB(0, 0, w, h, px, 0, w);
    return out;
  }

  @Override
  protected JPanel createControls() {
    ControlPanel panel = new ControlPanel();
    addSlider(panel, "filter.blockSize", 2, 50, blockSize, v -> blockSize = v);
    return panel;
  }
}
