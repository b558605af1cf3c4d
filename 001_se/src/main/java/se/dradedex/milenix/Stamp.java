package se.dradedex.milenix;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Presses a small image (e.g. the play mark of videos) onto the centre of another image.
 */
public class Stamp {

    public static void press(BufferedImage target, Image stamp) {
        press(target, stamp, 1f);
    }

    /**
     * @param opacity 0 (invisible) to 1 (opaque)
     */
    public static void press(BufferedImage target, Image stamp, float opacity) {
        int w = stamp.getWidth(null);
        int h = stamp.getHeight(null);
        if (w <= 0 || h <= 0) {
            return;
        }
        // A stamp larger than the target is shrunk to fit, keeping its proportions.
        double scale = Math.min(1.0, Math.min((double) target.getWidth() / w, (double) target.getHeight() / h));
        int sw = (int) Math.round(w * scale);
        int sh = (int) Math.round(h * scale);
        Graphics2D g = target.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
            g.drawImage(stamp, (target.getWidth() - sw) / 2, (target.getHeight() - sh) / 2, sw, sh, null);
        } finally {
            g.dispose();
        }
    }
}
