package se.dradedex.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

public class LinkFileTest {

    @Test
    void linkSideNamesTargetSideContent() throws Exception {
        File dir = Files.createTempDirectory("link").toFile(), album = new File(dir, "album");
        File target = new File(dir, "photos/real.jpg");
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), new byte[] { 1, 2, 3 });
        LinkFile link = new LinkFile(album, "shown.jpg", target);
        assertEquals("shown.jpg", link.getName());
        assertEquals(album, link.getParentFile());
        assertEquals(3, link.length());
        // A link to a link points at the real file; a relative target resolves from the link's folder
        assertEquals(target, new LinkFile(dir, "x.jpg", link).getTarget());
        assertTrue(new LinkFile(album, "r.jpg", new File("../photos/real.jpg")).exists());
        // Identity follows the link path, and only links equal links
        assertNotEquals(link, new LinkFile(album, "second.jpg", target));
        assertEquals(link, new LinkFile(album, "shown.jpg", new File(dir, "other.jpg")));
        assertNotEquals(link, new File(album, "shown.jpg"));
        // Renaming leaves the target alone; renameTargetTo moves it
        assertTrue(link.renameTo(new File(dir, "elsewhere.jpg")));
        assertTrue(target.exists());
        assertTrue(link.renameTargetTo(new File(dir, "moved.jpg")));
        assertFalse(target.exists());
    }
}
