/*
 * Checks every named scaler, with and without acceleration, on images made by halves(): a red left
 * half and a blue or fully transparent right half. Each scaler must return exactly the requested
 * size, keep each half's colour on its side and keep alpha. It must also accept a plain toolkit
 * Image, and turn a 0×0 request into a single pixel.
 */
package se.dradedex.milenix.scaling;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** Every scaling method gives exactly the asked size, keeps colours, transparency and direction. */
public class ImageScalerTest {

    /**
     * 400×300 image: the left half is red; the right half is blue, or for ARGB blue with alpha 0,
     * so the transparency check has a fully transparent region.
     */
    static BufferedImage halves(int type) {
        BufferedImage bi = new BufferedImage(400, 300, type);
        Graphics2D g = bi.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 200, 300);
        g.setColor(type == BufferedImage.TYPE_INT_ARGB ? new Color(0, 0, 255, 0) : Color.BLUE);
        g.fillRect(200, 0, 200, 300);
        g.dispose();
        return bi;
    }

    @Test
    void scalers() {
        assertEquals(3, ImageScaler.getScalerNames().length);
        // An unknown name returns the same scaler class as "ScaleSmooth".
        assertEquals(ImageScaler.getScaler("ScaleSmooth", false).getClass(), ImageScaler.getScaler("bogus", false).getClass());
        for (String name : ImageScaler.getScalerNames()) {
            for (boolean accelerated : new boolean[] { false, true }) {
                ImageScaler s = ImageScaler.getScaler(name, accelerated);
                String what = name + " " + accelerated;
                BufferedImage down = s.scale(halves(BufferedImage.TYPE_INT_RGB), 37, 29);
                assertEquals(37, down.getWidth(), what);
                assertEquals(29, down.getHeight(), what);
                assertEquals(Transparency.OPAQUE, down.getTransparency(), what);
                // At 37 pixels wide, x=2 lies in the red half and x=34 in the blue half; masking
                // with 0xffffff drops alpha from the comparison.
                assertEquals(0xff0000, down.getRGB(2, 14) & 0xffffff, what);
                assertEquals(0x0000ff, down.getRGB(34, 14) & 0xffffff, what);

                BufferedImage alpha = s.scale(halves(BufferedImage.TYPE_INT_ARGB), 40, 30);
                // The unsigned shift >>> 24 leaves just the alpha byte, so opaque reads 255 rather
                // than -1.
                assertEquals(0xff, alpha.getRGB(2, 2) >>> 24, what);
                assertEquals(0, alpha.getRGB(37, 2) >>> 24, what + ": transparent stays transparent");

                // getScaledInstance returns a toolkit Image rather than a BufferedImage, so the
                // scaler must handle a general Image; it is then stretched to 800×10, and x=790
                // must still be blue.
                Image toolkitImage = halves(BufferedImage.TYPE_INT_RGB).getScaledInstance(100, 75, Image.SCALE_FAST);
                BufferedImage up = s.scale(toolkitImage, 800, 10);
                assertEquals(800, up.getWidth(), what);
                assertEquals(10, up.getHeight(), what);
                assertEquals(0x0000ff, up.getRGB(790, 5) & 0xffffff, what);

                // Asking for 0×0 must give a 1×1 result, so the product of width and height is 1.
                BufferedImage none = s.scale(halves(BufferedImage.TYPE_INT_RGB), 0, 0);
                assertEquals(1, none.getWidth() * none.getHeight(), what);
            }
        }
    }
}
