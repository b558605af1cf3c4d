package se.dradedex.milenix.scaling;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

import se.dradedex.util.GraphicsUtilities;

/**
 * Ways of scaling pictures, chosen by name in the album settings:
 * <ul>
 * <li>ScaleFast: one bilinear step, quick but grainy when shrinking a lot;</li>
 * <li>ScaleMedium: bilinear steps that halve the size each time;</li>
 * <li>ScaleSmooth: the best quality; area averaging, or with accelerated scaling bicubic steps
 * that halve the size each time, which the graphics pipeline can speed up.</li>
 * </ul>
 * Unknown names get ScaleSmooth.
 */
public abstract class ImageScaler {

    private static final String[] NAMES = { "ScaleFast", "ScaleMedium", "ScaleSmooth" };

    /** The names of the scaling methods, fastest first. */
    public static String[] getScalerNames() {
        return NAMES.clone();
    }

    public static ImageScaler getScaler(String method, boolean accelerated) {
        if ("ScaleFast".equals(method)) {
            return new StepScaler(RenderingHints.VALUE_INTERPOLATION_BILINEAR, false);
        }
        if ("ScaleMedium".equals(method)) {
            return new StepScaler(RenderingHints.VALUE_INTERPOLATION_BILINEAR, true);
        }
        return accelerated ? new StepScaler(RenderingHints.VALUE_INTERPOLATION_BICUBIC, true) : new AreaAveragingScaler();
    }

    /** The image scaled to exactly width × height. */
    public abstract BufferedImage scale(Image image, int width, int height);

    static BufferedImage toBufferedImage(Image image) {
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        }
        BufferedImage bi = new BufferedImage(Math.max(1, image.getWidth(null)), Math.max(1, image.getHeight(null)), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return bi;
    }

    private static class StepScaler extends ImageScaler {

        private final Object interpolation;
        private final boolean progressive;

        StepScaler(Object interpolation, boolean progressive) {
            this.interpolation = interpolation;
            this.progressive = progressive;
        }

        @Override
        public BufferedImage scale(Image image, int width, int height) {
            return GraphicsUtilities.getFasterScaledInstance(toBufferedImage(image), width, height, interpolation, progressive);
        }
    }

    private static class AreaAveragingScaler extends ImageScaler {

        @Override
        public BufferedImage scale(Image image, int width, int height) {
            width = Math.max(1, width);
            height = Math.max(1, height);
            BufferedImage source = toBufferedImage(image);
            Image scaled = source.getScaledInstance(width, height, Image.SCALE_AREA_AVERAGING);
            int type = source.getTransparency() == Transparency.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
            BufferedImage result = new BufferedImage(width, height, type);
            Graphics2D g = result.createGraphics();
            g.drawImage(scaled, 0, 0, null);
            g.dispose();
            scaled.flush();
            return result;
        }
    }
}
