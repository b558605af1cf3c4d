/*
 * Checks the output names the program gives pictures and pages. Two source names that differ only
 * by case and a space still get distinct web-safe names, titled pictures get lowercase hyphenated
 * names, and the engine's target and page names follow its extension and index-page settings. The
 * album-level cases go through MileNixConsole on one shared picture folder, while the namer cases
 * call SEOFileNamer, AlbumBean and StandardPageNamer directly.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Web-safe and search engine friendly names of album files, unique within a folder; page names. */
public class FileNamingTest {

    @TempDir
    File tmp;

    /**
     * Builds an album from the picture folder, creating that folder only on the first call within
     * a test's temp dir, and returns the output folder. Options are key/value pairs copied into
     * the properties, so an odd count fails on options[i + 1]. The output folder's name carries
     * the option count, so make() writes to "out0" and a six-option call to "out6". Constructing
     * MileNixConsole is what makes the album.
     */
    File make(String... options) throws Exception {
        File pics = new File(tmp, "pics"), out = new File(tmp, "out" + options.length);
        if (!pics.exists()) {
            pics.mkdirs();
            // "Big Sur.jpg" and "big_sur.jpg" become the same name once the space turns into an
            // underscore and case is ignored, and "Café.jpg" carries an accent to be dropped.
            for (String n : new String[] { "Big Sur.jpg", "big_sur.jpg", "Café.jpg", "sunset.jpg" })
                MakeAlbumTest.jpeg(new File(pics, n), Color.GRAY, 64, 48);
        }
        Properties p = new Properties();
        p.setProperty("directory", pics.getPath());
        p.setProperty("outputDirectory", out.getPath());
        for (int i = 0; i < options.length; i += 2)
            p.setProperty(options[i], options[i + 1]);
        new MileNixConsole(p);
        return out;
    }

    static String names(File dir) {
        // The TreeSet gives one sorted, order-free string to compare. Natural String order puts
        // upper case first, so "Big_Sur.jpg" sorts before "Cafe.jpg" and "big_sur-2.jpg".
        return new TreeSet<>(Arrays.asList(dir.list())).toString();
    }

    @Test
    void webSafeNamesAreUniqueIgnoringCase() throws Exception {
        File out = make("urlEncode", "false", "cols", "2", "rows", "1");
        String thumbs = names(new File(out, "thumbs"));
        // Either of the two colliding pictures may take the "-2" suffix, so both outcomes are
        // accepted.
        assertTrue(thumbs.equals("[Big_Sur.jpg, Cafe.jpg, big_sur-2.jpg, sunset.jpg]")
                || thumbs.equals("[Big_Sur-2.jpg, Cafe.jpg, big_sur.jpg, sunset.jpg]"), thumbs);
        // The slide page takes the same suffixed name as its picture.
        assertTrue(new File(out, "slides/" + (thumbs.contains("Big_Sur-2") ? "Big_Sur-2" : "big_sur-2") + ".html").isFile());
        // two index pages of 2 pictures each
        assertTrue(new File(out, "index.html").isFile() && new File(out, "index2.html").isFile());
        // Four pictures at 2 columns by 1 row give 2 per page, so exactly two index pages.
        assertFalse(new File(out, "index3.html").exists());
    }

    @Test
    void searchEngineFriendlyNamesComeFromTitles() throws Exception {
        File pics = new File(tmp, "pics");
        make();
        // The title is stored in the picture's own properties, and the SEO namer reads it from
        // there.
        AlbumObjectProperties props = new AlbumObjectProperties(new File(pics, "sunset.jpg"));
        props.put(AlbumObjectProperties.TITLE, "Sunset över the Bay!");
        assertTrue(props.save());
        // One context is shared by the three calls, so names handed out earlier count when
        // uniqueness is checked.
        FileNamerContext folder = new FileNamerContext(null);
        SEOFileNamer namer = new SEOFileNamer();
        assertEquals("sunset-over-the-bay.jpg", namer.getName(new File(pics, "sunset.jpg"), folder));
        assertEquals("Cafe.jpg", namer.getName(new File(pics, "Café.jpg"), folder), "untitled: web safe name");
        // "Sunset-over-the-bay.jpg" clashes, ignoring case, with the "sunset-over-the-bay.jpg"
        // already given above, so it gets "-2".
        assertEquals("Sunset-over-the-bay-2.jpg", namer.getName(new File(pics, "Sunset-over-the-bay.jpg"), folder));
    }

    @Test
    void targetNamesAndPageNames() {
        AlbumBean engine = new AlbumBean();
        // A GIF target becomes PNG and keeps its base name's case. A BMP becomes JPEG and keeps
        // the inner dots of "x.tar".
        assertEquals("A.png", engine.getTargetName("A.GIF"));
        assertEquals("x.tar.jpg", engine.getTargetName("x.tar.bmp"));
        // A page template ".htt" maps to the page extension, which is normalised here to ".htm"
        // for the comparison.
        assertEquals("page.htm", engine.getTargetName("page.htt").replace(".html", ".htm"));
        assertEquals("my_photo.JPG", engine.getTargetName("my photo.JPG"));
        engine.setForceJPEGWriting(true);
        assertEquals("a.jpg", engine.getTargetName("a.png"));
        // The page extension must start with a dot.
        assertThrows(IllegalArgumentException.class, () -> engine.setPageExtension("html"));
        engine.setIndexPageName("start");
        engine.setPageExtension(".htm");
        StandardPageNamer pages = new StandardPageNamer(engine);
        assertEquals("start.htm", pages.getIndexName(tmp, 0));
        // Index page 0 has no number, while page index 2 is the third page, "start3".
        assertEquals("start3.htm", pages.getIndexName(tmp, 2));
        assertEquals("my_photo.htm", pages.getSlideName(new File("my photo.png")));
    }
}
