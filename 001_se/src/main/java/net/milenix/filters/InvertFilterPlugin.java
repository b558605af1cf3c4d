/*
 * XOR with 0x00ffffff turns each color byte v into 255 - v and leaves the alpha byte alone:
 * 0xff102030 becomes 0xffefdfcf.
 */
package net.milenix.filters;

import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import net.milenix.filterManager.MileNixImageFilter;

/**
 * Makes a negative of the image; alpha stays.
 */
public class InvertFilterPlugin extends MileNixImageFilter {

  public InvertFilterPlugin() {
    super("invert");
  }

  @Override
  public BufferedImage renderImage(BufferedImage bi) {
    return mapPixels(bi, p -> p ^ 0x00ffffff);
  }

  @Override
  protected JPanel createControls() {
    return hintPanel("filter.invertHint");
  }
}
