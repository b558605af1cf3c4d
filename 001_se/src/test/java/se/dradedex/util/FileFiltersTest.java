package se.dradedex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumFileFilter;
import se.dradedex.milenix.AlbumObjectFactory;

public class FileFiltersTest {

    @Test
    void picturesVideosAndIgnoredFiles() throws Exception {
        File dir = Files.createTempDirectory("ff").toFile();
        File sub = new File(dir, "sub");
        sub.mkdir();

        // Pictures are supported whatever the case of the extension; folders never
        assertTrue(FileFilters.isFileSupported(new File(dir, "A.JPG")));
        assertTrue(FileFilters.isFileSupported(new File(dir, "b.png")));
        assertFalse(FileFilters.isFileSupported(sub));
        assertFalse(FileFilters.isFileSupported(new File(dir, "notes.txt")));
        assertTrue(FileFilters.hasIcon(new File(dir, "notes.txt")));
        assertTrue(FileFilters.isJPEGImage(new File(dir, "x.JPEG")));
        assertFalse(FileFilters.isJPEGImage(new File(dir, "x.png")));
        assertEquals("gz", FileFilters.getExtensionOf(new File("a.tar.gz")));
        assertEquals("", FileFilters.getExtensionOf(new File("README")));

        // Videos and other known types are shown by an icon; pictures are not
        File video = new File(dir, "clip.mp4");
        assertFalse(FileFilters.isFileSupported(video));
        assertTrue(FileFilters.hasIcon(video));
        assertTrue(FileFilters.isMediaFile(video));
        assertFalse(FileFilters.isMediaFile(sub));
        assertFalse(FileFilters.hasIcon(new File(dir, "a.jpg")));
        assertEquals(FileFilters.WEB_LOCATION, FileFilters.getFileCategory(new File(dir, "site.webloc")));
        assertNull(FileFilters.getFileType(new File(dir, "unknown.qqq")));

        // The album filter leaves out control files, output and cache folders, thumbs and ignored names
        AlbumBean engine = new AlbumBean();
        engine.setDirectory(dir.getAbsolutePath());
        engine.setIgnorePattern("skip.*");
        AlbumFileFilter filter = new AlbumObjectFactory(engine).getFilter();
        File[] files = { new File(dir, "a.jpg"), video, new File(dir, "comments.properties"),
            new File(dir, "albumfiles.txt"), new File(dir, "skip-me.jpg"), new File(dir, "data.xyz"),
            new File(dir, "p.jap"), new File(dir, ".milenix"), new File(dir, engine.getThumbnailDirectory()) };
        for (File f : files)
            if (f.getName().indexOf('.') > 0) Files.write(f.toPath(), new byte[] { 1 }); else f.mkdir();
        new File(dir, ".milenix").mkdir();
        assertTrue(filter.accept(files[0]));
        assertTrue(filter.accept(video));
        assertTrue(filter.accept(sub));
        for (int i = 2; i < files.length; i++)
            assertFalse(filter.accept(files[i]), files[i].getName());
    }
}
