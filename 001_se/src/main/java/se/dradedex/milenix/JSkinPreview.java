package se.dradedex.milenix;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

/**
 * The main window's glass pane while a skin or style list is open: the preview picture of the
 * skin or style, or a text when it has none, on a dark frame in the window's middle. It takes no
 * mouse events, so the list stays usable.
 */
public class JSkinPreview extends JComponent {
    private Image image;
    private String text;

    public JSkinPreview() {
        setOpaque(false);
    }

    public void setImage(File f) {
        try {
            image = ImageIO.read(f);
            text = image == null ? f.getName() : null;
        } catch (IOException ex) {
            image = null;
            text = ex.getMessage();
        }
        repaint();
    }

    public void setText(String text) {
        this.text = text;
        image = null;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        Dimension d;
        if (image != null) {
            // At most half the window in each direction, never enlarged
            double scale = Math.min(1, Math.min(getWidth() / 2.0 / image.getWidth(null), getHeight() / 2.0 / image.getHeight(null)));
            d = new Dimension((int) (image.getWidth(null) * scale), (int) (image.getHeight(null) * scale));
        } else if (text != null) {
            g2.setFont(getFont() != null ? getFont().deriveFont(Font.BOLD, 14f) : new Font(Font.SANS_SERIF, Font.BOLD, 14));
            FontMetrics fm = g2.getFontMetrics();
            d = new Dimension(fm.stringWidth(text), fm.getHeight());
        } else {
            g2.dispose();
            return;
        }
        int x = (getWidth() - d.width) / 2, y = (getHeight() - d.height) / 2;
        g2.setColor(new Color(0, 0, 0, 180));
        g2.fillRoundRect(x - 12, y - 12, d.width + 24, d.height + 24, 16, 16);
        if (image != null) {
            g2.drawImage(image, x, y, d.width, d.height, null);
        } else {
            g2.setColor(Color.WHITE);
            g2.drawString(text, x, y + g2.getFontMetrics().getAscent());
        }
        g2.dispose();
    }
}
