/*
 * Gives one of three looks chosen by style. Poster cuts each channel to four levels. Emboss and
 * sketch first turn the image into luminance gray, then compare each pixel's neighbours, with
 * indices clamped at the borders. The combo box index is stored directly as the style.
 */
package net.milenix.filters.arty;

import java.awt.image.BufferedImage;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.component.ControlPanel;
import se.dradedex.milenix.Msg;

/**
 * Artistic looks: a poster with few tones, an embossed relief or a pencil sketch.
 */
public class ArtyPlugin extends MileNixImageFilter {
  /**
   * These values equal the combo box indices, which setSelectedIndex and getSelectedIndex use
   * directly.
   */
  public static final int POSTER = 0, EMBOSS = 1, SKETCH = 2;
  private int style = POSTER;

  public ArtyPlugin() {
    super("arty");
  }

  public int getStyle() { return style; }
  public void setStyle(int style) { this.style = style; }

  @Override
  public BufferedImage renderImage(BufferedImage bi) {
    if (style == POSTER)
      return mapPixels(bi, p -> rgb(p, level((p >> 16) & 0xff), level((p >> 8) & 0xff), level(p & 0xff)));
    int w = bi.getWidth(), h = bi.getHeight();
    // All pixels are read into one row-major array, indexed y*w+x.
    int[] px = bi.getRGB(0, 0, w, h, null, 0, w);
    int[] gray = new int[px.length];
    for (int i = 0; i < px.length; i++)
      gray[i] = (int) (0.299 * ((px[i] >> 16) & 0xff) + 0.587 * ((px[i] >> 8) & 0xff) + 0.114 * (px[i] & 0xff));
    int[] res = new int[px.length];
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) {
        int i = y * w + x;
        // Neighbour coordinates are clamped, so border pixels use themselves in place of a missing
        // neighbour.
        int l = gray[y * w + Math.max(0, x - 1)], r = gray[y * w + Math.min(w - 1, x + 1)];
        int u = gray[Math.max(0, y - 1) * w + x], d = gray[Math.min(h - 1, y + 1) * w + x];
        // Emboss doubles the lower-right minus upper-left difference around 128: flat gives 128
        // and a difference of 20 gives 168. Sketch takes 255 minus twice the gradient length: flat
        // gives 255, and differences of 30 and 40 give 155.
        int v = style == EMBOSS
                ? clamp(128 + (gray[Math.min(h - 1, y + 1) * w + Math.min(w - 1, x + 1)] - gray[Math.max(0, y - 1) * w + Math.max(0, x - 1)]) * 2)
                : clamp(255 - 2 * Math.sqrt((r - l) * (r - l) + (d - u) * (d - u)));
        res[i] = rgb(px[i], v, v, v);
      }
    BufferedImage out = newImage(bi, w, h);
    out.setRGB(0, 0, w, h, res, 0, w);
    return out;
  }

  /** Four tones per channel */
  private static int level(int v) {
    // v/64 gives 0 to 3, which maps to 0, 85, 170 or 255. For example, 100 becomes 85 and 200
    // becomes 255.
    return Math.min(255, (v / 64) * 85);
  }

  @Override
  protected JPanel createControls() {
    ControlPanel panel = new ControlPanel();
    JComboBox<String> styles = new JComboBox<>(new String[] {
      Msg.get("filter.artyPoster"), Msg.get("filter.artyEmboss"), Msg.get("filter.artySketch")});
    styles.setSelectedIndex(style);
    styles.addActionListener(e -> {
      style = styles.getSelectedIndex();
      update();
    });
    panel.add("br", new JLabel(Msg.get("filter.artyStyle")));
    panel.add("tab", styles);
    return panel;
  }
}
