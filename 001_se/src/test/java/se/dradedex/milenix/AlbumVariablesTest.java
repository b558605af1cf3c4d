package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The variables AlbumBean registers for index and slide pages, seen through a skin that prints them. */
public class AlbumVariablesTest {

    @TempDir
    static File tmp;

    static String read(File f) throws Exception {
        return Files.readString(f.toPath()).replace("\r\n", "\n");
    }

    @Test
    void indexAndSlideVariables() throws Exception {
        File cfg = new File(tmp, "cfg"), skin = new File(cfg, "skins/Vars");
        System.setProperty("milenix.config.dir", cfg.getPath());
        skin.mkdirs();
        Files.writeString(new File(skin, "skin.properties").toPath(), "title=Vars\nversion=1\n");
        Files.writeString(new File(skin, "index.htt").toPath(), "<ja:fileiterator>${imageNum}:${fileName}|${label}|"
                + "${fileCategory}|${thumbPath}|${closeupPath}|${imageWidth}x${imageHeight}|${thumbWidth}x${thumbHeight}|${title}|${rating}\n"
                + "</ja:fileiterator>${totalImages} ${indexNum}/${totalIndexes} ${level} [${rootPath}] [${parentIndexPage}] "
                + "[${previousIndexPage}] [${nextIndexPage}] ${albumTitle}/${title}\n");
        Files.writeString(new File(skin, "slide.htt").toPath(),
                "${fileName} ${imageNum}/${totalImages} [${previousPage}] [${nextPage}] [${indexPage}]\n");

        File pics = new File(tmp, "pics"), out = new File(tmp, "out");
        new File(pics, "sub").mkdirs();
        for (String n : new String[] { "a.jpg", "b.jpg", "c.jpg", "sub/d.jpg" })
            MakeAlbumTest.jpeg(new File(pics, n), Color.YELLOW, 640, 480);
        new AlbumBean();
        AlbumObjectProperties p = new AlbumObjectProperties(new File(pics, "b.jpg"));
        p.put(AlbumObjectProperties.TITLE, "Bee");
        p.put(AlbumObjectProperties.RATING, 4);
        assertTrue(p.save());
        Properties o = new Properties();
        o.setProperty("directory", pics.getPath());
        o.setProperty("outputDirectory", out.getPath());
        o.setProperty("skin", "Vars");
        o.setProperty("cols", "2");
        o.setProperty("rows", "1");
        o.setProperty("imageOrdering", "OrderByName");
        o.setProperty("imageSize", "320x320");
        o.setProperty("thumbSize", "64x64");
        new MileNixConsole(o);

        String index = read(new File(out, "index.html")), index2 = read(new File(out, "index2.html"));
        assertTrue(index.contains("1:sub|sub|folder|sub/thumbs/d.jpg|sub/index.html|"), index);
        assertTrue(index.contains("2:a.jpg|a|image|thumbs/a.jpg|slides/a.html|320x240|64x48|a|0\n"), index);
        assertTrue(index2.startsWith("3:b.jpg|b|image|thumbs/b.jpg|slides/b.html|320x240|64x48|Bee|4\n4:c.jpg"), index2);
        assertTrue(index.endsWith("3 1/2 0 [.] [] [] [index2.html] pics/pics\n"), index);
        assertTrue(index2.endsWith("3 2/2 0 [.] [] [index.html] [] pics/pics\n"), index2);
        // a folder of one page gets no page numbers; paths lead up to the top
        assertTrue(read(new File(out, "sub/index.html")).endsWith("1 / 1 [..] [../index.html] [] [] pics/sub\n"));
        assertEquals("a.jpg 1/3 [] [b.html] [index.html]\n", read(new File(out, "slides/a.html")));
        assertEquals("b.jpg 2/3 [a.html] [c.html] [index2.html]\n", read(new File(out, "slides/b.html")));
        assertEquals("c.jpg 3/3 [b.html] [] [index2.html]\n", read(new File(out, "slides/c.html")));
        assertEquals("d.jpg 1/1 [] [] [index.html]\n", read(new File(out, "sub/slides/d.html")));
    }
}
