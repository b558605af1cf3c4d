/*
 * Makes albums with the Tiger skin in two ways: through MileNixConsole, which is driven by a
 * Properties object, and through a directly configured AlbumBean. The first test covers the
 * skin.zipImages values "slides", "album" and "none", plus a make cancelled by a listener. The
 * second test shows that setSkinVariables rewrites the given map in place, turning text values
 * into typed ones and adding the model's defaults.
 */
package tiger;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumBeanAdapter;
import se.dradedex.milenix.AlbumBeanEvent;
import se.dradedex.milenix.MileNixConsole;
import se.dradedex.milenix.OperationAbortedException;

/** The Tiger skin's compiled part: zip files of the album or per folder, typed skin variables. */
public class TigerSkinTest {

    /**
     * JUnit gives each test method a fresh temporary folder.
     */
    @TempDir
    File tmp;

    /**
     * The pictures a.jpg, b.jpg and sub/c.jpg are written only once per temporary folder and
     * reused by later calls. Each call writes to an output folder named after its zipImages value,
     * so earlier results stay in place for the assertions. The album is made inside the
     * MileNixConsole constructor.
     */
    File make(String zipImages) throws Exception {
        File pics = new File(tmp, "pics"), out = new File(tmp, "out-" + zipImages);
        if (!pics.exists()) {
            new File(pics, "sub").mkdirs();
            for (String n : new String[] { "a.jpg", "b.jpg", "sub/c.jpg" })
                ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(pics, n));
        }
        Properties p = new Properties();
        p.setProperty("directory", pics.getPath());
        p.setProperty("outputDirectory", out.getPath());
        p.setProperty("skin", "Tiger");
        p.setProperty("skin.zipImages", zipImages);
        new MileNixConsole(p);
        return out;
    }

    /**
     * The names are sorted so that comparing them with List.of does not depend on the order of the
     * zip entries.
     */
    static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            z.stream().forEach(e -> names.add(e.getName()));
        }
        Collections.sort(names);
        return names;
    }

    @Test
    void zipsPerFolderAndOfTheWholeAlbum() throws Exception {
        // With "slides", each folder gets a zip of only its own pictures, named after the folder:
        // pics.zip holds a and b, and sub/sub.zip holds c.
        File out = make("slides");
        assertEquals(List.of("a.jpg", "b.jpg"), entries(new File(out, "pics.zip")));
        assertEquals(List.of("c.jpg"), entries(new File(out, "sub/sub.zip")));
        assertTrue(Files.readString(new File(out, "index.html").toPath()).contains("href=\"pics.zip\""));

        // A cancelled make zips nothing, so the next make zips the whole album
        AlbumBean engine = new AlbumBean();
        engine.setDirectory(new File(tmp, "pics").getPath());
        engine.setOutputDirectory(new File(tmp, "out-album").getPath());
        engine.setSkin("Tiger");
        engine.init();
        // The map is mutable because setSkinVariables writes typed values back into it.
        engine.setSkinVariables(new HashMap<>(Map.of("zipImages", "album")));
        engine.addAlbumBeanListener(new AlbumBeanAdapter() {
            @Override
            public void imageProcessingFinished(AlbumBeanEvent e) {
                // Aborting after image processing makes makeAlbum throw OperationAbortedException
                // before any zip file is written.
                e.abortProcessing();
            }
        });
        assertThrows(OperationAbortedException.class, engine::makeAlbum);
        assertFalse(new File(tmp, "out-album/pics.zip").exists());

        // With "album", a single pics.zip at the top holds the whole output, pages and slides of
        // every folder included, and no per-folder zips are made.
        out = make("album");
        List<String> all = entries(new File(out, "pics.zip"));
        assertTrue(all.containsAll(List.of("index.html", "slides/a.jpg", "sub/index.html", "sub/slides/c.jpg")), all.toString());
        assertFalse(new File(out, "sub/sub.zip").exists());

        out = make("none");
        assertFalse(new File(out, "pics.zip").exists());
    }

    @Test
    void skinModelTypesTheVariables() throws Exception {
        // The folder has no pictures; only the typing of the skin variables is checked.
        AlbumBean engine = new AlbumBean();
        engine.setDirectory(tmp.getPath());
        engine.setOutputDirectory(new File(tmp, "out").getPath());
        engine.setSkin("Tiger");
        engine.init();
        Map<String, Object> vars = new HashMap<>();
        vars.put("slideshowDelay", "2.5");
        vars.put("cornerRadius", "oops");
        vars.put("showImageNumbers", "TRUE");
        vars.put("other", "12");
        // Expected results: "2.5" becomes 2.5, "oops" becomes the model's default 0, "TRUE"
        // becomes Boolean.TRUE, "other" (not in the model) becomes 12, and the missing zipImages
        // is added as "none".
        engine.setSkinVariables(vars);
        assertEquals(2.5, vars.get("slideshowDelay"));
        assertEquals(0, vars.get("cornerRadius"), "a bad value gives the model's default");
        assertEquals(Boolean.TRUE, vars.get("showImageNumbers"));
        assertEquals(12, vars.get("other"), "variables outside the model are typed by their text");
        assertEquals("none", vars.get("zipImages"), "the model's defaults are added");
    }
}
