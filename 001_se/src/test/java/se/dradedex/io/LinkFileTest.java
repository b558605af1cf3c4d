package se.dradedex.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

public class LinkFileTest {

    @Test
    void linkSideNamesTargetSideContent() throws Exception {
        File dir = Files.createTempDirectory("link").toFile();
        File target = new File(dir, "photos/real.jpg");
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), new byte[] { 1, 2, 3 });
        File album = new File(dir, "album");

        LinkFile link = new LinkFile(album, "shown.jpg", target);
        assertEquals("shown.jpg", link.getName());
        assertEquals(album, link.getParentFile());
        assertEquals("real.jpg", link.getTargetName());
        assertTrue(link.exists());
        assertEquals(3, link.length());

        // A link to a link points at the real target
        LinkFile again = new LinkFile(new File(dir, "other"), "x.jpg", link);
        assertEquals(target, again.getTarget());
        assertEquals(target.getAbsolutePath(), again.getAbsolutePath());

        // A relative target resolves against the link's folder
        LinkFile rel = new LinkFile(album, "r.jpg", new File("../photos/real.jpg"));
        assertTrue(rel.exists(), rel.getAbsolutePath());

        // Identity follows the link path: two links to one target differ, a plain file never equals
        assertNotEquals(link, new LinkFile(album, "second.jpg", target));
        assertEquals(link, new LinkFile(album, "shown.jpg", new File(dir, "photos/other.jpg")));
        assertNotEquals(link, new File(album, "shown.jpg"));
        assertEquals(0, link.compareTo(new File(album, "shown.jpg")));

        // Renaming leaves the target alone; renameTargetTo moves it
        assertTrue(link.renameTo(new File(dir, "elsewhere.jpg")));
        assertTrue(target.exists());
        File moved = new File(dir, "photos/moved.jpg");
        assertTrue(link.renameTargetTo(moved));
        assertTrue(moved.exists());
        assertFalse(target.exists());
    }
}
