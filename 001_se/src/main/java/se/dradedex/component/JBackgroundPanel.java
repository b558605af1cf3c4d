/*
 * Paints the normal panel background, then the image scaled down to fit inside both the panel
 * insets and the image border insets, centred. The border is then painted around the drawn image.
 * Each setter triggers a repaint.
 */
package se.dradedex.component;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * A panel showing an image behind its components, scaled to fit inside it (never enlarged) and
 * centered. An image border keeps space around the image and is drawn around it.
 */
public class JBackgroundPanel extends JPanel {

  private Image backgroundImage;
  private Border imageBorder;

  /** null shows no image. */
  public void setBackgroundImage(Image image) {
    backgroundImage = image;
    repaint();
  }

  public void setImageBorder(Border border) {
    imageBorder = border;
    repaint();
  }

  @Override
  protected void paintComponent(Graphics graphics) {
    super.paintComponent(graphics);
    if (backgroundImage == null) {
      return;
    }
    // The panel is passed as image observer. An image that is not yet loaded reports a size of 0
    // or less and is skipped.
    int iw = backgroundImage.getWidth(this);
    int ih = backgroundImage.getHeight(this);
    if (iw <= 0 || ih <= 0) {
      return;
    }
    Insets in = getInsets();
    Insets bi = imageBorder != null ? imageBorder.getBorderInsets(this) : new Insets(0, 0, 0, 0);
    // The available area leaves room for the panel insets and for the image border on every side.
    int aw = getWidth() - in.left - in.right - bi.left - bi.right;
    int ah = getHeight() - in.top - in.bottom - bi.top - bi.bottom;
    if (aw <= 0 || ah <= 0) {
      return;
    }
    // The scale is capped at 1. A 600x300 image in a 300x200 area gets min(0.5, 0.667) = 0.5, so
    // it is drawn at 300x150 with y offset 25.
    double scale = Math.min(1.0, Math.min((double) aw / iw, (double) ah / ih));
    int w = (int) Math.round(iw * scale);
    int h = (int) Math.round(ih * scale);
    int x = in.left + bi.left + (aw - w) / 2;
    int y = in.top + bi.top + (ah - h) / 2;
    // A copy of the graphics keeps the interpolation hint from leaking to later painting, and it
    // is disposed at the end.
    Graphics2D g = (Graphics2D) graphics.create();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.drawImage(backgroundImage, x, y, w, h, this);
    if (imageBorder != null) {
      // The border rectangle is the drawn image grown by the border insets on each side.
      imageBorder.paintBorder(this, g, x - bi.left, y - bi.top, w + bi.left + bi.right, h + bi.top + bi.bottom);
    }
    g.dispose();
  }

}
