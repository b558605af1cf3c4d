package se.dradedex.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

/**
 * Image copying and scaling.
 */
public class GraphicsUtilities {

    /** A copy of the image that can be drawn on without touching the original. */
    public static BufferedImage duplicate(BufferedImage image) {
        // Custom and palette images become full colour, so anything drawn on the copy keeps its colours.
        int type = image.getType();
        if (type == BufferedImage.TYPE_CUSTOM || type == BufferedImage.TYPE_BYTE_INDEXED || type == BufferedImage.TYPE_BYTE_BINARY) {
            type = image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        }
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), type);
        Graphics2D g = copy.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return copy;
    }

    /**
     * Scales an image to the given size with the given interpolation hint. With progressiveBilinear
     * set, a reduction by more than half is done in steps that halve the size each time, which
     * with bilinear interpolation looks nearly as good as area averaging at a fraction of its cost.
     */
    public static BufferedImage getFasterScaledInstance(BufferedImage img, int targetWidth, int targetHeight, Object hint,
            boolean progressiveBilinear) {
        targetWidth = Math.max(1, targetWidth);
        targetHeight = Math.max(1, targetHeight);
        int type = img.getTransparency() == Transparency.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
        BufferedImage ret = img;
        int w, h;
        if (progressiveBilinear) {
            w = img.getWidth();
            h = img.getHeight();
        } else {
            w = targetWidth;
            h = targetHeight;
        }
        do {
            if (progressiveBilinear && w > targetWidth) {
                w = Math.max(w / 2, targetWidth);
            } else {
                w = targetWidth;
            }
            if (progressiveBilinear && h > targetHeight) {
                h = Math.max(h / 2, targetHeight);
            } else {
                h = targetHeight;
            }
            BufferedImage tmp = new BufferedImage(w, h, type);
            Graphics2D g2 = tmp.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
            g2.drawImage(ret, 0, 0, w, h, null);
            g2.dispose();
            ret = tmp;
        } while (w != targetWidth || h != targetHeight);
        return ret;
    }
}
