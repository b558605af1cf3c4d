/*
 * Checks album making end to end. A full make through MileNixConsole scales pictures, makes
 * thumbnails and a video thumbnail, and writes pages, RSS, JSON and skin resources. A smart make
 * then redoes only the changed picture, or every image once image settings change. A listener can
 * abort AlbumBean.makeAlbum part way. The pictures are plain colour JPEGs made by jpeg, which
 * other tests reuse; the video needs the ffmpeg program on the PATH.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Make album (all, smart after a change, cancel) through the command-line mode and the engine. */
public class MakeAlbumTest {

    @TempDir
    File tmp;

    /**
     * Writes a w by h JPEG filled with one colour.
     */
    static void jpeg(File f, Color c, int w, int h) throws Exception {
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = bi.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ImageIO.write(bi, "jpg", f);
    }

    /**
     * Constructing MileNixConsole makes the album; "smart" asks it to redo only what changed.
     */
    static void make(File pics, File out, boolean smart) throws Exception {
        Properties p = new Properties();
        p.setProperty("directory", pics.getPath());
        p.setProperty("outputDirectory", out.getPath());
        if (smart) p.setProperty("smart", "true");
        new MileNixConsole(p);
    }

    @Test
    void makeAllThenSmartRemakesOnlyWhatChanged() throws Exception {
        File pics = new File(tmp, "pics"), out = new File(tmp, "out");
        pics.mkdirs();
        jpeg(new File(pics, "a.jpg"), Color.RED, 1600, 1200);
        jpeg(new File(pics, "b.jpg"), Color.BLUE, 1600, 1200);
        // ffmpeg's lavfi test source writes one second of 160x120 video at 10 frames per second as
        // c.mp4. inheritIO shows its errors in the build output.
        Process ff = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=size=160x120:rate=10", "-t", "1", "-pix_fmt", "yuv420p",
                new File(pics, "c.mp4").getPath()).inheritIO().start();
        assertEquals(0, ff.waitFor());

        make(pics, out, false);
        String index = Files.readString(new File(out, "index.html").toPath());
        for (String s : new String[] { "slides/a.html", "thumbs/b.jpg", "slides/c.html" })
            assertTrue(index.contains(s), s);
        BufferedImage slide = ImageIO.read(new File(out, "slides/a.jpg"));
        // The default slide size is smaller than the 1600-pixel source but not empty.
        assertTrue(slide.getWidth() < 1600 && slide.getWidth() > 0, "scaled image");
        assertTrue(ImageIO.read(new File(out, "thumbs/a.jpg")).getWidth() < slide.getWidth());
        assertNotNull(ImageIO.read(new File(out, "thumbs/c.jpg")), "video thumbnail");
        assertTrue(new File(out, "c.mp4").length() > 0, "video");
        assertTrue(Files.readString(new File(out, "album.rss").toPath()).contains("thumbs/b.jpg"));
        // The album data counts the one video.
        assertTrue(Files.readString(new File(out, "data1.json").toPath()).contains("\"videos\":1"));
        assertTrue(new File(out, "res/styles.css").isFile());

        File thumbA = new File(out, "thumbs/a.jpg"), thumbB = new File(out, "thumbs/b.jpg");
        long a = thumbA.lastModified(), b = thumbB.lastModified();
        // Waiting over a second gives the rewritten b.jpg a later modification time even where
        // file times have one-second resolution.
        Thread.sleep(1100);
        jpeg(new File(pics, "b.jpg"), Color.GREEN, 1600, 1200);
        make(pics, out, true);
        assertEquals(a, thumbA.lastModified(), "unchanged picture is not remade");
        assertNotEquals(b, thumbB.lastModified(), "changed picture is remade");
        int rgb = ImageIO.read(thumbB).getRGB(10, 10);
        // Bits 8 to 15 are green and bits 0 to 7 are blue, so a green thumbnail has high green and
        // low blue.
        assertTrue(((rgb >> 8) & 0xff) > 200 && (rgb & 0xff) < 60, "new content");

        // A change of image settings makes a smart make rebuild every image
        Properties p = new Properties();
        p.setProperty("directory", pics.getPath());
        p.setProperty("outputDirectory", out.getPath());
        // A new thumbnail size counts as a settings change, so even the unchanged a.jpg is remade
        // at 100 pixels wide or less.
        p.setProperty("thumbSize", "100x80");
        p.setProperty("smart", "true");
        new MileNixConsole(p);
        assertTrue(ImageIO.read(thumbA).getWidth() <= 100);
    }

    @Test
    void cancelStopsTheMake() throws Exception {
        File pics = new File(tmp, "pics"), out = new File(tmp, "out");
        pics.mkdirs();
        for (int i = 0; i < 6; i++)
            jpeg(new File(pics, "p" + i + ".jpg"), Color.ORANGE, 800, 600);
        AlbumBean engine = new AlbumBean();
        engine.setDirectory(pics.getPath());
        engine.setOutputDirectory(out.getPath());
        // One core processes pictures one at a time, so aborting after the first finished picture
        // stops before all six are made.
        engine.setCpuCores(1);
        engine.addAlbumBeanListener(new AlbumBeanAdapter() {
            @Override
            public void imageProcessingFinished(AlbumBeanEvent e) {
                // Aborts on the first image finished; makeAlbum then throws
                // OperationAbortedException.
                e.abortProcessing();
            }
        });
        assertThrows(OperationAbortedException.class, engine::makeAlbum);
        assertFalse(engine.isMakingAlbum());
        String[] thumbs = new File(out, "thumbs").list();
        // The thumbs folder may not exist at all, so null also passes.
        assertTrue(thumbs == null || thumbs.length < 6, "stopped before all pictures were made");
    }
}
