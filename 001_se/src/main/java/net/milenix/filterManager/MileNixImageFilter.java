package net.milenix.filterManager;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntUnaryOperator;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

import se.dradedex.component.ControlPanel;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;

/**
 * An edit-mode tool or effect. Filters are JavaBeans: a FilterList keeps them in an object's
 * properties through XMLEncoder, so every setting is a bean property, stored resolution
 * independent (fractions of the image size where a position is needed). While a filter is being
 * edited the image panel hands it mouse and key events in coordinates of the previewed image;
 * Enter applies the filter and Escape cancels it.
 */
public abstract class MileNixImageFilter extends MouseAdapter implements KeyListener, Serializable {
  private static final long serialVersionUID = 1L;

  /** Name, icon and tool tip of a filter, as the edit-mode tool bar shows them */
  public static class FilterProperties {
    private final String shortName;
    private final Icon icon;
    private final String description;

    public FilterProperties(String shortName, Icon icon, String description) {
      this.shortName = shortName;
      this.icon = icon;
      this.description = description;
    }
    public String getShortName() { return shortName; }
    public Icon getIcon() { return icon; }
    public String getDescription() { return description; }
  }

  private final String key;
  private transient FilterProperties properties;
  transient FilterManager manager;

  /**
   * @param key names the texts "filter.key" and "filter.keyToolTip" and the small icon "key"
   */
  protected MileNixImageFilter(String key) {
    this.key = key;
  }

  public FilterProperties getProperties() {
    if (properties == null)
      properties = new FilterProperties(Msg.get("filter." + key), Icons.small(key), Msg.get("filter." + key + "ToolTip"));
    return properties;
  }

  public String getName() {
    return getProperties().getShortName();
  }

  /** Runs on the full image, before it is scaled to the output size */
  public boolean isPrescale() {
    return true;
  }

  /** Runs on the scaled image; a filter that is both runs in the prescale stage */
  public boolean isPostscale() {
    return false;
  }

  /** Returns the filtered image; must not change this filter, as albums render in parallel */
  public abstract BufferedImage renderImage(BufferedImage bi);

  /** The image shown while the filter is edited; tools with a selection draw it here */
  protected BufferedImage renderPreview(BufferedImage bi) {
    return renderImage(bi);
  }

  /** The controls shown in edit mode while this filter is edited, or null */
  protected abstract JPanel createControls();

  /** Releases what the editing session holds */
  public void dispose() {
    manager = null;
  }

  /** Redraws the preview after a setting changed */
  protected void update() {
    if (manager != null)
      manager.preview();
  }

  /** Position of a mouse event as fractions of the previewed image */
  protected Point2D.Double toRelative(MouseEvent e) {
    Point2D.Double p = new Point2D.Double(0, 0);
    if (manager != null && manager.previewWidth > 0 && manager.previewHeight > 0)
      p.setLocation(Math.max(0, Math.min(1, e.getX() / (double) manager.previewWidth)),
                    Math.max(0, Math.min(1, e.getY() / (double) manager.previewHeight)));
    return p;
  }

  public void keyPressed(KeyEvent e) {
    if (manager == null)
      return;
    if (e.getKeyCode() == KeyEvent.VK_ENTER)
      manager.apply();
    else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
      manager.cancel();
  }

  public void keyTyped(KeyEvent e) { /* KeyListener contract; handled in keyPressed */ }

  public void keyReleased(KeyEvent e) { /* KeyListener contract; handled in keyPressed */ }

  // Helpers for the filters' own work

  /** A writable copy type for src: RGB, or ARGB when src has alpha */
  protected static BufferedImage newImage(BufferedImage src, int w, int h) {
    return new BufferedImage(Math.max(1, w), Math.max(1, h),
            src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
  }

  /** Applies op to every ARGB pixel, row by row, into a new image */
  protected static BufferedImage mapPixels(BufferedImage src, IntUnaryOperator op) {
    int w = src.getWidth(), h = src.getHeight();
    BufferedImage out = newImage(src, w, h);
    int[] row = new int[w];
    for (int y = 0; y < h; y++) {
      src.getRGB(0, y, w, 1, row, 0, w);
      for (int x = 0; x < w; x++)
        row[x] = op.applyAsInt(row[x]);
      out.setRGB(0, y, w, 1, row, 0, w);
    }
    return out;
  }

  protected static int clamp(double v) {
    return v < 0 ? 0 : v > 255 ? 255 : (int) (v + 0.5);
  }

  protected static int rgb(int argb, int r, int g, int b) {
    return (argb & 0xff000000) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
  }

  /** A labelled slider that sets a value and redraws the preview */
  protected JSlider addSlider(JPanel panel, String textKey, int min, int max, int value, IntConsumer setter) {
    JSlider slider = new JSlider(min, max, Math.max(min, Math.min(max, value)));
    slider.addChangeListener(e -> {
      setter.accept(slider.getValue());
      update();
    });
    panel.add("br", new JLabel(Msg.get(textKey)));
    panel.add("br hfill", slider);
    return slider;
  }

  protected JCheckBox addCheckBox(JPanel panel, String textKey, boolean value, Consumer<Boolean> setter) {
    JCheckBox box = new JCheckBox(Msg.get(textKey), value);
    box.addActionListener(e -> {
      setter.accept(box.isSelected());
      update();
    });
    panel.add("br", box);
    return box;
  }

  /** A control panel holding the filter's hint text */
  protected static ControlPanel hintPanel(String textKey) {
    ControlPanel panel = new ControlPanel();
    panel.add("br hfill", new JLabel("<html>" + Msg.get(textKey) + "</html>"));
    return panel;
  }
}
