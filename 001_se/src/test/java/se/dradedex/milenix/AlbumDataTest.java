/*
 * Builds real albums from four small JPEGs with the command-line console and checks what two user
 * skins made in a temporary config folder produce. One skin has templates that print index and
 * slide variables. The other is copied from Tiger, with a data config that pages JSON data files
 * and writes a folder tree. Setup runs once: it points the config folder property at the temporary
 * folder, writes the pictures (one of them in sub) and saves a title, keywords and rating for
 * b.jpg, which both tests then look for.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.util.IO;

/**
 * What an album's pages and data files are made of, seen through user skins: the variables
 * AlbumBean registers for index and slide pages, and JSONMaker's paged data files and tree.
 */
public class AlbumDataTest {

    @TempDir
    static File tmp;
    static File pics, skins;

    @BeforeAll
    static void pictures() throws Exception {
        skins = new File(tmp, "cfg/skins");
        // Set before the bean and the console are made, so the skins under tmp/cfg/skins are the
        // ones found.
        System.setProperty("milenix.config.dir", skins.getParent());
        pics = new File(tmp, "pics");
        new File(pics, "sub").mkdirs();
        for (String n : new String[] { "a.jpg", "b.jpg", "c.jpg", "sub/d.jpg" })
            MakeAlbumTest.jpeg(new File(pics, n), Color.YELLOW, 640, 480);
        new AlbumBean();
        AlbumObjectProperties p = new AlbumObjectProperties(new File(pics, "b.jpg"));
        p.put(AlbumObjectProperties.TITLE, "Bee");
        p.put(AlbumObjectProperties.KEYWORDS, "x, y");
        p.put(AlbumObjectProperties.RATING, 4);
        // save must succeed, or the Bee and rating checks below cannot hold.
        assertTrue(p.save());
    }

    /**
     * Extra options come in name/value pairs; an odd count throws ArrayIndexOutOfBoundsException
     * on the last name. Ordering by name keeps a, b, c in that order, and each skin gets its own
     * output folder.
     */
    static File make(String skin, String... options) throws Exception {
        Properties o = new Properties();
        o.setProperty("directory", pics.getPath());
        o.setProperty("outputDirectory", new File(tmp, skin).getPath());
        o.setProperty("skin", skin);
        o.setProperty("imageOrdering", "OrderByName");
        for (int i = 0; i < options.length; i += 2)
            o.setProperty(options[i], options[i + 1]);
        new MileNixConsole(o);
        return new File(tmp, skin);
    }

    static String read(File f) throws Exception {
        // Line endings are normalized, so the checks hold whatever line ending the platform
        // writes.
        return Files.readString(f.toPath()).replace("\r\n", "\n");
    }

    static JSONObject json(File f) throws Exception {
        try (FileReader r = new FileReader(f)) {
            return (JSONObject) new JSONParser().parse(r);
        }
    }

    @Test
    void indexAndSlideVariables() throws Exception {
        File skin = new File(skins, "Vars");
        skin.mkdirs();
        Files.writeString(new File(skin, "skin.properties").toPath(), "title=Vars\nversion=1\n");
        Files.writeString(new File(skin, "index.htt").toPath(), "<ja:fileiterator>${imageNum}:${fileName}|${label}|"
                + "${fileCategory}|${thumbPath}|${closeupPath}|${imageWidth}x${imageHeight}|${thumbWidth}x${thumbHeight}|${title}|${rating}\n"
                + "</ja:fileiterator>${totalImages} ${indexNum}/${totalIndexes} ${level} [${rootPath}] [${parentIndexPage}] "
                + "[${previousIndexPage}] [${nextIndexPage}] ${albumTitle}/${title}\n");
        Files.writeString(new File(skin, "slide.htt").toPath(),
                "${fileName} ${imageNum}/${totalImages} [${previousPage}] [${nextPage}] [${indexPage}]\n");
        // Two columns by one row give two objects per index page: sub and a on page 1, b and c on
        // page 2. 640×480 fits 320×320 as 320×240, and 64×64 as 64×48.
        File out = make("Vars", "cols", "2", "rows", "1", "imageSize", "320x320", "thumbSize", "64x64");

        String index = read(new File(out, "index.html")), index2 = read(new File(out, "index2.html"));
        // A folder entry takes the first picture inside it as its thumbnail and links to its own
        // index page.
        assertTrue(index.contains("1:sub|sub|folder|sub/thumbs/d.jpg|sub/index.html|"), index);
        assertTrue(index.contains("2:a.jpg|a|image|thumbs/a.jpg|slides/a.html|320x240|64x48|a|0\n"), index);
        assertTrue(index2.startsWith("3:b.jpg|b|image|thumbs/b.jpg|slides/b.html|320x240|64x48|Bee|4\n4:c.jpg"), index2);
        // totalImages counts the 3 pictures but not the folder, and the top has level 0. Page 1
        // links only to the next page, and page 2 only to the previous one.
        assertTrue(index.endsWith("3 1/2 0 [.] [] [] [index2.html] pics/pics\n"), index);
        assertTrue(index2.endsWith("3 2/2 0 [.] [] [index.html] [] pics/pics\n"), index2);
        // a folder of one page gets no page numbers; paths lead up to the top
        assertTrue(read(new File(out, "sub/index.html")).endsWith("1 / 1 [..] [../index.html] [] [] pics/sub\n"));
        // Slides link across index pages, each to the index page that holds it: a to index.html, b
        // and c to index2.html.
        assertEquals("a.jpg 1/3 [] [b.html] [index.html]\n", read(new File(out, "slides/a.html")));
        assertEquals("b.jpg 2/3 [a.html] [c.html] [index2.html]\n", read(new File(out, "slides/b.html")));
        assertEquals("c.jpg 3/3 [b.html] [] [index2.html]\n", read(new File(out, "slides/c.html")));
        assertEquals("d.jpg 1/1 [] [] [index.html]\n", read(new File(out, "sub/slides/d.html")));
    }

    @Test
    void pagedDataFilesAndTree() throws Exception {
        File skin = new File(skins, "Paged");
        skin.mkdirs();
        // The Tiger skin is copied from the skins folder under the working directory; the data
        // config written next overwrites any it had.
        IO.copyDirectoryContent(new File("skins/Tiger"), skin, true);
        Files.writeString(new File(skin, "data-config.json").toPath(),
                "{\"paging\": 2, \"include\": [\"fileCategory\", \"label\"], \"makeTree\": true}");
        File out = make("Paged");

        JSONObject page1 = json(new File(out, "data1.json")), page2 = json(new File(out, "data2.json"));
        assertFalse(new File(out, "data3.json").exists());
        assertEquals(Map.of("next", "data2.json"), page1.get("paging"));
        assertEquals(Map.of("previous", "data1.json"), page2.get("paging"));
        assertNull(page1.get("category"), "the folder header has no category");
        // counters counts the 4 top-level objects, sub included; deepCounters counts 4 images, d
        // inside sub included.
        assertEquals(4L, ((Map<?, ?>) page1.get("counters")).get("total"));
        assertEquals(4L, ((Map<?, ?>) page1.get("deepCounters")).get("images"));
        // Objects from both pages are gathered by name, so the checks do not depend on which page
        // holds which.
        Map<Object, JSONObject> byName = new HashMap<>();
        for (JSONObject page : List.of(page1, page2)) {
            JSONArray objects = (JSONArray) page.get("objects");
            assertEquals(2, objects.size());
            for (Object obj : objects)
                byName.put(((JSONObject) obj).get("name"), (JSONObject) obj);
        }
        JSONObject b = byName.get("b.jpg"), sub = byName.get("sub");
        assertEquals("Bee", b.get("title"));
        assertEquals(List.of("x", "y"), b.get("keywords"));
        assertEquals(4L, b.get("rating"));
        assertEquals("image", b.get("fileCategory"));
        assertEquals("slides/b.jpg", ((Map<?, ?>) b.get("image")).get("path"));
        assertEquals("folder", sub.get("category"));
        assertEquals("sub/thumbs/d.jpg", ((Map<?, ?>) sub.get("thumb")).get("path"));

        // The tree lists only folders and is written once, at the top; sub's own data file holds
        // its one picture.
        JSONObject tree = json(new File(out, "tree.json"));
        JSONArray folders = (JSONArray) tree.get("folders");
        assertEquals(1, folders.size());
        assertEquals("sub", ((JSONObject) folders.get(0)).get("name"));
        assertNull(tree.get("objects"));
        assertFalse(new File(out, "sub/tree.json").exists(), "one tree, at the top");
        assertEquals(1, ((JSONArray) json(new File(out, "sub/data1.json")).get("objects")).size());
    }
}
