/*
 * Shifts each channel's distance from the mid value 128 by contrast, adds brightness, then moves
 * each channel toward or away from the pixel's luma by saturation, keeping alpha. The three
 * sliders write the bean properties and redraw the preview through the base class.
 */
package net.milenix.filters;

import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.component.ControlPanel;

/**
 * Brightness, contrast and saturation, each from -100 to 100 with 0 leaving the image as it is.
 */
public class ColorAdjustmentFilterPlugin extends MileNixImageFilter {
  private int brightness = 0, contrast = 0, saturation = 0;

  public ColorAdjustmentFilterPlugin() {
    super("colorAdjustment");
  }

  public int getBrightness() { return brightness; }
  public void setBrightness(int brightness) { this.brightness = brightness; }
  public int getContrast() { return contrast; }
  public void setContrast(int contrast) { this.contrast = contrast; }
  public int getSaturation() { return saturation; }
  public void setSaturation(int saturation) { this.saturation = saturation; }

  @Override
  public BufferedImage renderImage(BufferedImage bi) {
    // Positive contrast stretches by up to 3 times and negative shrinks down to 0, where every
    // channel becomes 128: contrast 50 gives c = 2, so a red of 160 becomes (160 - 128) * 2 + 128
    // = 192.
    double c = contrast >= 0 ? 1 + contrast / 50.0 : 1 + contrast / 100.0;
    double b = brightness * 1.28;
    // Saturation -100 gives s = 0 and a gray image; 100 gives s = 2, doubling each channel's
    // distance from gray.
    double s = 1 + saturation / 100.0;
    return mapPixels(bi, p -> {
      double r = (((p >> 16) & 0xff) - 128) * c + 128 + b;
      double g = (((p >> 8) & 0xff) - 128) * c + 128 + b;
      double bl = ((p & 0xff) - 128) * c + 128 + b;
      double gray = 0.299 * r + 0.587 * g + 0.114 * bl;
      return rgb(p, clamp(gray + (r - gray) * s), clamp(gray + (g - gray) * s), clamp(gray + (bl - gray) * s));
    });
  }

  @Override
  protected JPanel createControls() {
    ControlPanel panel = new ControlPanel();
    addSlider(panel, "filter.brightness", -100, 100, brightness, v -> brightness = v);
    addSlider(panel, "filter.contrast", -100, 100, contrast, v -> contrast = v);
    addSlider(panel, "filter.saturation", -100, 100, saturation, v -> saturation = v);
    return panel;
  }
}
