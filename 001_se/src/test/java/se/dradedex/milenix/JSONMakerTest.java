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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.util.IO;

/** The data files of an album (JSONMaker): paging, counters, included variables, folder tree. */
public class JSONMakerTest {

    @TempDir
    static File tmp;

    static JSONObject read(File f) throws Exception {
        try (FileReader r = new FileReader(f)) {
            return (JSONObject) new JSONParser().parse(r);
        }
    }

    @Test
    void pagedDataFilesAndTree() throws Exception {
        // A user skin: Tiger with its data files paged two objects a page
        File cfg = new File(tmp, "cfg");
        System.setProperty("milenix.config.dir", cfg.getPath());
        File skin = new File(cfg, "skins/Paged");
        skin.mkdirs();
        IO.copyDirectoryContent(new File("skins/Tiger"), skin, true);
        Files.writeString(new File(skin, "data-config.json").toPath(),
                "{\"paging\": 2, \"include\": [\"fileCategory\", \"label\"], \"makeTree\": true}");

        File pics = new File(tmp, "pics"), out = new File(tmp, "out");
        new File(pics, "sub").mkdirs();
        for (String n : new String[] { "a.jpg", "b.jpg", "c.jpg", "sub/d.jpg" })
            MakeAlbumTest.jpeg(new File(pics, n), Color.CYAN, 64, 48);
        new AlbumBean();
        AlbumObjectProperties p = new AlbumObjectProperties(new File(pics, "b.jpg"));
        p.put(AlbumObjectProperties.TITLE, "Bee");
        p.put(AlbumObjectProperties.KEYWORDS, "x, y");
        p.put(AlbumObjectProperties.RATING, 4);
        assertTrue(p.save());
        Properties o = new Properties();
        o.setProperty("directory", pics.getPath());
        o.setProperty("outputDirectory", out.getPath());
        o.setProperty("skin", "Paged");
        new MileNixConsole(o);

        JSONObject page1 = read(new File(out, "data1.json")), page2 = read(new File(out, "data2.json"));
        assertFalse(new File(out, "data3.json").exists());
        assertEquals(Map.of("next", "data2.json"), page1.get("paging"));
        assertEquals(Map.of("previous", "data1.json"), page2.get("paging"));
        assertNull(page1.get("category"), "the folder header has no category");
        assertEquals(4L, ((Map<?, ?>) page1.get("counters")).get("total"));
        assertEquals(4L, ((Map<?, ?>) page1.get("deepCounters")).get("images"));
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

        JSONObject tree = read(new File(out, "tree.json"));
        JSONArray folders = (JSONArray) tree.get("folders");
        assertEquals(1, folders.size());
        assertEquals("sub", ((JSONObject) folders.get(0)).get("name"));
        assertNull(tree.get("objects"));
        assertFalse(new File(out, "sub/tree.json").exists(), "one tree, at the top");
        assertEquals(1, ((JSONArray) read(new File(out, "sub/data1.json")).get("objects")).size());
    }
}
