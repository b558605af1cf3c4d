/*
 * Draws one line of bold text with a translucent drop shadow, centred on a point held as fractions
 * of the image size. A click moves that point. The text field, size slider and colour button each
 * change a field and call update(). It reports isPostscale true and isPrescale false.
 */
package net.milenix.filters;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.component.ControlPanel;
import se.dradedex.milenix.Msg;

/**
 * Writes a line of text on the scaled image, centered where the image was clicked.
 */
public class TextFilterPlugin extends MileNixImageFilter {
  /**
   * An empty default means renderImage returns the input unchanged until something is typed.
   */
  private String text = "";
  /**
   * The text starts horizontally centred and 90 percent of the way down.
   */
  private double x = 0.5, y = 0.9;
  private int size = 6;
  private Color color = Color.WHITE;

  public TextFilterPlugin() {
    super("text");
  }

  public String getText() { return text; }
  /**
   * Null becomes an empty string, so the trim in renderImage always has a string to work on.
   */
  public void setText(String text) { this.text = text == null ? "" : text; }
  /** Center of the text as fractions of the image width and height */
  public double getX() { return x; }
  public void setX(double x) { this.x = x; }
  public double getY() { return y; }
  public void setY(double y) { this.y = y; }
  /** Text height in percent of the image height */
  public int getSize() { return size; }
  public void setSize(int size) { this.size = size; }
  public Color getColor() { return color; }
  public void setColor(Color color) { this.color = color; }

  @Override
  public boolean isPrescale() { return false; }

  @Override
  public boolean isPostscale() { return true; }

  @Override
  public BufferedImage renderImage(BufferedImage bi) {
    // Text that is only whitespace is skipped as well.
    if (text.trim().isEmpty())
      return bi;
    int w = bi.getWidth(), h = bi.getHeight();
    BufferedImage out = newImage(bi, w, h);
    Graphics2D g = out.createGraphics();
    g.drawImage(bi, 0, 0, null);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    // Font size is h*size/100 with a floor of 6. For h = 600 and size 6 it is 36; for h = 80,
    // integer division gives 4, so 6 is used.
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(6, h * size / 100)));
    FontMetrics fm = g.getFontMetrics();
    // Half the string width is subtracted to centre the text on x. Half of ascent minus descent
    // moves the baseline so the glyphs sit around y.
    int tx = (int) (x * w) - fm.stringWidth(text) / 2;
    int ty = (int) (y * h) + (fm.getAscent() - fm.getDescent()) / 2;
    // The shadow offset is one twentieth of the line height and at least 1 pixel; a height of 40
    // gives 2.
    int shadow = Math.max(1, fm.getHeight() / 20);
    // The shadow is drawn first so the coloured text covers it.
    g.setColor(new Color(0, 0, 0, 140));
    g.drawString(text, tx + shadow, ty + shadow);
    g.setColor(color);
    g.drawString(text, tx, ty);
    g.dispose();
    return out;
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    // The clicked point becomes the new text centre, and update() re-renders with it.
    Point2D.Double p = toRelative(e);
    x = p.x;
    y = p.y;
    update();
  }

  @Override
  protected JPanel createControls() {
    ControlPanel panel = hintPanel("filter.textHint");
    JTextField field = new JTextField(text, 16);
    // Every insert, remove or attribute change copies the whole field, so each keystroke
    // re-renders.
    field.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) { changed(); }
      public void removeUpdate(DocumentEvent e) { changed(); }
      public void changedUpdate(DocumentEvent e) { changed(); }
      private void changed() {
        text = field.getText();
        update();
      }
    });
    panel.add("br", new JLabel(Msg.get("filter.text")));
    panel.add("br hfill", field);
    // The text height can be set from 2 to 30 percent of the image height.
    addSlider(panel, "filter.size", 2, 30, size, v -> size = v);
    JButton colorButton = new JButton(Msg.get("filter.color"));
    colorButton.addActionListener(e -> {
      Color c = JColorChooser.showDialog(panel, Msg.get("filter.color"), color);
      // showDialog returns null when cancelled, and then the colour stays as it was.
      if (c != null) {
        color = c;
        update();
      }
    });
    panel.add("br", colorButton);
    return panel;
  }
}
