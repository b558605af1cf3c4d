/*
 * Sharpens with a 3x3 convolution that weights the centre against its four direct neighbours. It
 * reports isPostscale true and isPrescale false, and an amount of 0 or less turns it off.
 */
package net.milenix.filters;

import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

import javax.swing.JPanel;

import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.component.ControlPanel;

/**
 * Sharpens the scaled image with a 3x3 kernel whose strength is the amount.
 */
public class SharpenFilterPlugin extends MileNixImageFilter {
  private int amount = 50;

  public SharpenFilterPlugin() {
    super("sharpen");
  }

  /** 0 to 100 */
  public int getAmount() { return amount; }
  public void setAmount(int amount) { this.amount = amount; }

  @Override
  public boolean isPrescale() { return false; }

  @Override
  public boolean isPostscale() { return true; }

  @Override
  public BufferedImage renderImage(BufferedImage bi) {
    // When the amount is 0 or less, the input is returned as it is and no copy or convolution is
    // made.
    if (amount <= 0)
      return bi;
    float k = amount / 100f;
    // The centre weight 1+4k cancels the four -k weights, so the kernel sums to 1 and flat areas
    // keep their brightness. For k = 0.5 the centre is 3 and each side weight is -0.5.
    Kernel kernel = new Kernel(3, 3, new float[] {0, -k, 0, -k, 1 + 4 * k, -k, 0, -k, 0});
    BufferedImage src = mapPixels(bi, p -> p);
    // EDGE_NO_OP copies the one-pixel border from the source without filtering it, and the
    // destination is a separate image of the same size.
    return new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null).filter(src, newImage(src, src.getWidth(), src.getHeight()));
  }

  @Override
  protected JPanel createControls() {
    ControlPanel panel = new ControlPanel();
    addSlider(panel, "filter.amount", 0, 100, amount, v -> amount = v);
    return panel;
  }
}
