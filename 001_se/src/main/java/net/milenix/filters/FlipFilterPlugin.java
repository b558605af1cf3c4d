/*
 * Mirrors the image across its vertical axis, its horizontal axis or both by drawing it into a new
 * image of the same size with a negative width or height; the two check boxes set the flags and
 * redraw the preview.
 */
package net.milenix.filters;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.component.ControlPanel;

/**
 * Mirrors the image horizontally, vertically or both.
 */
public class FlipFilterPlugin extends MileNixImageFilter {
  private boolean horizontal = true;
  private boolean vertical = false;

  public FlipFilterPlugin() {
    super("flip");
  }

  public boolean isHorizontal() { return horizontal; }
  public void setHorizontal(boolean horizontal) { this.horizontal = horizontal; }
  public boolean isVertical() { return vertical; }
  public void setVertical(boolean vertical) { this.vertical = vertical; }

  @Override
  public BufferedImage renderImage(BufferedImage bi) {
    if (!horizontal && !vertical)
      return bi;
    int w = bi.getWidth(), h = bi.getHeight();
    BufferedImage out = newImage(bi, w, h);
    Graphics2D g = out.createGraphics();
    // A negative width drawn from x = w lays the columns right to left, and a negative height from
    // y = h does the same for rows; both together turn the image by half a turn.
    g.drawImage(bi, horizontal ? w : 0, vertical ? h : 0, horizontal ? -w : w, vertical ? -h : h, null);
    g.dispose();
    return out;
  }

  @Override
  protected JPanel createControls() {
    ControlPanel panel = new ControlPanel();
    addCheckBox(panel, "filter.flipHorizontal", horizontal, v -> horizontal = v);
    addCheckBox(panel, "filter.flipVertical", vertical, v -> vertical = v);
    return panel;
  }
}
