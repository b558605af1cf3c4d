package net.milenix.filterManager;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.image.BufferedImage;

import net.milenix.filters.*;

import org.junit.jupiter.api.Test;

public class FilterRendererTest {

    /** Left half red, right half white. */
    static BufferedImage halves() {
        BufferedImage bi = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 20, 20);
        g.setColor(Color.WHITE);
        g.fillRect(20, 0, 20, 20);
        g.dispose();
        return bi;
    }

    static int[] rgb(BufferedImage bi, int x) {
        int p = bi.getRGB(x, 5);
        return new int[] { p >> 16 & 0xff, p >> 8 & 0xff, p & 0xff };
    }

    @Test
    void filterFamiliesStagesAndTheUndoPosition() {
        CroppingFilterPlugin crop = new CroppingFilterPlugin();
        crop.setLeft(0.25);
        FilterList list = new FilterList();
        list.getFilters().add(crop);
        list.getFilters().add(new FlipFilterPlugin());
        list.getFilters().add(new GrayScaleFilterPlugin());
        list.getFilters().add(new BlurFilterPlugin());
        list.setPosition(4);
        FilterRenderer fr = new FilterRenderer();
        fr.setFilterList(FilterList.clone(list)); // as kept in the properties, XML encoded

        // Geometry: the crop keeps columns 10..39, the flip puts white on the left
        assertEquals(new Dimension(30, 20), fr.getPrescaleFilteredSize(new Dimension(40, 20)));
        BufferedImage pre = fr.applyPrescaleFilters(halves());
        assertEquals(30, pre.getWidth());
        assertArrayEquals(new int[] { 255, 255, 255 }, rgb(pre, 0));
        // Colour: red became grey
        int[] grey = rgb(pre, 29);
        assertTrue(grey[0] == grey[1] && grey[1] == grey[2] && grey[0] > 0 && grey[0] < 255);
        // Convolution runs after scaling only: the sharp edge at column 20 is softened
        BufferedImage post = fr.applyPostscaleFilters(halves());
        assertTrue(rgb(post, 19)[1] > 0 && rgb(post, 19)[1] < 255);
        assertArrayEquals(new int[] { 255, 0, 0 }, rgb(post, 2));

        // Undone filters (at or past the position) are not applied
        fr.getFilterList().setPosition(1);
        BufferedImage cropped = fr.renderImage(halves());
        assertEquals(30, cropped.getWidth());
        assertArrayEquals(new int[] { 255, 0, 0 }, rgb(cropped, 0));
        assertNotNull(fr.getFilterList().findExisting(new CroppingFilterPlugin()));
        assertNull(fr.getFilterList().findExisting(new FlipFilterPlugin()));
        fr.getFilterList().dropUndone();
        assertEquals(1, fr.getFilterList().getFilters().size());
    }
}
