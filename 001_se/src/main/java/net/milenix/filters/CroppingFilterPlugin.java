/*
 * Crops to a rectangle the user drags on the preview, stored as fractions of the width and height
 * so one crop fits any resolution. A press sets the anchor, each drag rebuilds the rectangle and
 * redraws, and the release ends the drag. The preview shows the whole image with the cut-off part
 * darkened, while rendering and the reported size use the same pixel rectangle from area.
 */
package net.milenix.filters;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.component.ControlPanel;
import se.dradedex.milenix.ModifiesSize;
import se.dradedex.milenix.Msg;

/**
 * Crops to a rectangle dragged on the image, kept as fractions of the image size.
 */
public class CroppingFilterPlugin extends MileNixImageFilter implements ModifiesSize {
  private double left = 0, top = 0, right = 1, bottom = 1;
  /**
   * Fractional press position of the current drag; null when no press started one, and then drags
   * change nothing.
   */
  private transient Point2D.Double anchor;

  public CroppingFilterPlugin() {
    super("crop");
  }

  public double getLeft() { return left; }
  public void setLeft(double left) { this.left = left; }
  public double getTop() { return top; }
  public void setTop(double top) { this.top = top; }
  public double getRight() { return right; }
  public void setRight(double right) { this.right = right; }
  public double getBottom() { return bottom; }
  public void setBottom(double bottom) { this.bottom = bottom; }

  /**
   * Rounds the fractions to pixels, keeps at least one pixel each way and clips to the image: with
   * w = 400, left 0.25 and right 0.75 give x 100 and width 200; equal left and right still give
   * width 1.
   */
  private Rectangle area(int w, int h) {
    int x = (int) Math.round(left * w), y = (int) Math.round(top * h);
    int x2 = (int) Math.round(right * w), y2 = (int) Math.round(bottom * h);
    return new Rectangle(x, y, Math.max(1, x2 - x), Math.max(1, y2 - y)).intersection(new Rectangle(w, h));
  }

  @Override
  public BufferedImage renderImage(BufferedImage bi) {
    Rectangle r = area(bi.getWidth(), bi.getHeight());
    // After clipping, a full-size area can only start at 0,0, so the input is returned unchanged.
    if (r.width == bi.getWidth() && r.height == bi.getHeight())
      return bi;
    BufferedImage out = newImage(bi, r.width, r.height);
    Graphics2D g = out.createGraphics();
    // Drawing shifted back by the area's corner leaves just that area inside the smaller image.
    g.drawImage(bi, -r.x, -r.y, null);
    g.dispose();
    return out;
  }

  @Override
  public Dimension getModifiedSize(Dimension size, Map<String, Object> vars) {
    Rectangle r = area(size.width, size.height);
    return new Dimension(r.width, r.height);
  }

  /** The whole image with the area outside the crop darkened */
  @Override
  protected BufferedImage renderPreview(BufferedImage bi) {
    BufferedImage out = newImage(bi, bi.getWidth(), bi.getHeight());
    Rectangle r = area(bi.getWidth(), bi.getHeight());
    Graphics2D g = out.createGraphics();
    g.drawImage(bi, 0, 0, null);
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
    g.setColor(Color.BLACK);
    // Darkens the band above the crop, the band below, then the strips left and right of it on the
    // crop's rows only, so no pixel is darkened twice.
    g.fillRect(0, 0, out.getWidth(), r.y);
    g.fillRect(0, r.y + r.height, out.getWidth(), out.getHeight() - r.y - r.height);
    g.fillRect(0, r.y, r.x, r.height);
    g.fillRect(r.x + r.width, r.y, out.getWidth() - r.x - r.width, r.height);
    g.setComposite(AlphaComposite.SrcOver);
    g.setColor(Color.WHITE);
    g.setStroke(new BasicStroke(1));
    // Width and height less one keep the one-pixel outline inside the crop.
    g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
    g.dispose();
    return out;
  }

  @Override
  public void mousePressed(MouseEvent e) {
    anchor = toRelative(e);
  }

  @Override
  public void mouseDragged(MouseEvent e) {
    if (anchor == null)
      return;
    Point2D.Double p = toRelative(e);
    // Min and max give the same rectangle whichever way the drag goes; toRelative has already
    // clamped both points into 0 to 1.
    left = Math.min(anchor.x, p.x);
    right = Math.max(anchor.x, p.x);
    top = Math.min(anchor.y, p.y);
    bottom = Math.max(anchor.y, p.y);
    update();
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    // A click without a drag leaves the earlier crop.
    anchor = null;
  }

  @Override
  protected JPanel createControls() {
    ControlPanel panel = hintPanel("filter.cropHint");
    JButton reset = new JButton(Msg.get("filter.reset"));
    reset.addActionListener(e -> {
      left = top = 0;
      right = bottom = 1;
      update();
    });
    panel.add("br", reset);
    return panel;
  }
}
