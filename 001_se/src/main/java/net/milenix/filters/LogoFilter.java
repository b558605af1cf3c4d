package net.milenix.filters;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import se.dradedex.milenix.JAFilter;

/**
 * Draws a logo onto images, centred and sized relative to the image, with a given opacity. The
 * video overlay is the play mark the engine puts on the thumbnails of videos.
 */
public class LogoFilter implements JAFilter {

    private final Image logo;
    /** Logo width as a part of the smaller image side */
    private final double relativeSize;
    private final float opacity;

    public LogoFilter(Image logo, double relativeSize, float opacity) {
        this.logo = logo;
        this.relativeSize = relativeSize;
        this.opacity = opacity;
    }

    /**
     * A filter drawing a play mark (a white triangle in a dark translucent circle), used on the
     * thumbnails of videos.
     */
    public static LogoFilter getVideoOverlay() {
        int size = 256;
        BufferedImage mark = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = mark.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0, 0, 0, 110));
        g.fill(new Ellipse2D.Double(8, 8, size - 16, size - 16));
        g.setColor(new Color(255, 255, 255, 230));
        g.setStroke(new BasicStroke(10));
        g.draw(new Ellipse2D.Double(8, 8, size - 16, size - 16));
        Path2D.Double triangle = new Path2D.Double();
        triangle.moveTo(size * 0.40, size * 0.30);
        triangle.lineTo(size * 0.72, size * 0.50);
        triangle.lineTo(size * 0.40, size * 0.70);
        triangle.closePath();
        g.fill(triangle);
        g.dispose();
        return new LogoFilter(mark, 0.4, 0.9f);
    }

    @Override
    public BufferedImage filter(BufferedImage image, Map vars) {
        int side = (int) Math.round(Math.min(image.getWidth(), image.getHeight()) * relativeSize);
        int lw = logo.getWidth(null), lh = logo.getHeight(null);
        if (side <= 0 || lw <= 0 || lh <= 0) {
            return image;
        }
        int w = side, h = (int) Math.round((double) side * lh / lw);
        // Images without alpha or of a custom type get a copy that can be drawn on
        BufferedImage target = image;
        if (image.getType() == BufferedImage.TYPE_CUSTOM) {
            target = new BufferedImage(image.getWidth(), image.getHeight(),
                    image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D gc = target.createGraphics();
            gc.drawImage(image, 0, 0, null);
            gc.dispose();
        }
        Graphics2D g = target.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
            g.drawImage(logo, (target.getWidth() - w) / 2, (target.getHeight() - h) / 2, w, h, null);
        } finally {
            g.dispose();
        }
        return target;
    }
}
