package net.milenix.filterManager;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import net.milenix.filters.BlurFilterPlugin;
import net.milenix.filters.CroppingFilterPlugin;
import net.milenix.filters.FlipFilterPlugin;
import net.milenix.filters.GrayScaleFilterPlugin;

import org.junit.jupiter.api.Test;

import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumImage;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectFactory;
import se.dradedex.milenix.AlbumObjectProperties;

public class FilterRendererTest {

    /** Left half red, right half white. */
    static BufferedImage halves(int w, int h) {
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, w / 2, h);
        g.setColor(Color.WHITE);
        g.fillRect(w / 2, 0, w - w / 2, h);
        g.dispose();
        return bi;
    }

    static int[] rgb(BufferedImage bi, int x, int y) {
        int p = bi.getRGB(x, y);
        return new int[] { p >> 16 & 0xff, p >> 8 & 0xff, p & 0xff };
    }

    @Test
    void filterFamiliesAndTheUndoPosition() {
        CroppingFilterPlugin crop = new CroppingFilterPlugin();
        crop.setLeft(0.25);
        crop.setRight(1);
        FlipFilterPlugin flip = new FlipFilterPlugin();
        GrayScaleFilterPlugin gray = new GrayScaleFilterPlugin();
        BlurFilterPlugin blur = new BlurFilterPlugin();
        FilterList list = new FilterList();
        list.getFilters().add(crop);
        list.getFilters().add(flip);
        list.getFilters().add(gray);
        list.getFilters().add(blur);
        list.setPosition(4);
        FilterRenderer fr = new FilterRenderer();
        fr.setFilterList(list);

        // Geometry: the crop keeps columns 10..39 of 40, the flip puts white on the left
        assertEquals(new Dimension(30, 20), fr.getPrescaleFilteredSize(new Dimension(40, 20)));
        BufferedImage pre = fr.applyPrescaleFilters(halves(40, 20));
        assertEquals(30, pre.getWidth());
        assertArrayEquals(new int[] { 255, 255, 255 }, rgb(pre, 0, 5));
        // Colour: red became grey
        int[] grey = rgb(pre, 29, 5);
        assertTrue(grey[0] == grey[1] && grey[1] == grey[2] && grey[0] < 255 && grey[0] > 0);
        // Convolution runs after scaling only: the sharp edge at column 20 gets softened
        assertEquals(pre.getRGB(19, 5), fr.applyPrescaleFilters(halves(40, 20)).getRGB(19, 5));
        BufferedImage post = fr.applyPostscaleFilters(halves(40, 20));
        int[] edge = rgb(post, 19, 5);
        assertTrue(edge[1] > 0 && edge[1] < 255, "blurred edge");
        assertArrayEquals(new int[] { 255, 0, 0 }, rgb(post, 2, 5));

        // Undone filters (at or past the position) are not applied
        list.setPosition(1);
        BufferedImage onlyCropped = fr.renderImage(halves(40, 20));
        assertEquals(30, onlyCropped.getWidth());
        assertArrayEquals(new int[] { 255, 0, 0 }, rgb(onlyCropped, 0, 5));
        assertSame(list.findExisting(new CroppingFilterPlugin()), crop);
        assertNull(list.findExisting(new FlipFilterPlugin()));
        list.dropUndone();
        assertEquals(1, list.getFilters().size());
        list.setPosition(0);
        assertFalse(fr.filterListHasPrescaleFilters());
    }

    @Test
    void storedFiltersAreAppliedWhenMaking() throws Exception {
        File dir = Files.createTempDirectory("fr").toFile();
        File pic = new File(dir, "p.png");
        ImageIO.write(halves(40, 20), "png", pic);
        AlbumBean engine = new AlbumBean();
        engine.setDirectory(dir.getAbsolutePath());
        AlbumObject ao = new AlbumObjectFactory(engine).createInstance(dir).getChild("p.png");
        CroppingFilterPlugin crop = new CroppingFilterPlugin();
        crop.setRight(0.5);
        FilterList list = new FilterList();
        list.getFilters().add(crop);
        list.getFilters().add(new FlipFilterPlugin());
        list.setPosition(1);
        AlbumObjectProperties props = ao.getProperties();
        props.putHidden("filterList", list);
        props.store(false);

        // The list survives the properties file (XML encoded), position and settings included
        BufferedImage made = new AlbumImage(pic, engine).applyFilters(1).getBufferedImage();
        assertEquals(20, made.getWidth());
        assertArrayEquals(new int[] { 255, 0, 0 }, rgb(made, 19, 5));
    }
}
