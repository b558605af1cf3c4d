/*
 * Exercises FileFilters' type checks on names in a temporary folder, then the album's filter from
 * AlbumObjectFactory. Of ten entries, that filter must accept only the picture, the video and the
 * plain subfolder.
 */
package se.dradedex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import se.dradedex.milenix.*;

public class FileFiltersTest {

    @Test
    void picturesVideosAndIgnoredFiles() throws Exception {
        File dir = Files.createTempDirectory("ff").toFile(), sub = new File(dir, "sub"), video = new File(dir, "clip.mp4");
        sub.mkdir();
        // Extensions match regardless of case, and these files need not exist for the check.
        assertTrue(FileFilters.isFileSupported(new File(dir, "A.JPG")));
        assertTrue(FileFilters.isFileSupported(new File(dir, "b.png")));
        assertFalse(FileFilters.isFileSupported(sub));
        // Only the part after the last dot counts, and a name with no dot gives empty text.
        assertEquals("gz", FileFilters.getExtensionOf(new File("a.tar.gz")));
        assertEquals("", FileFilters.getExtensionOf(new File("README")));
        // Videos and other known types are shown by an icon; pictures are not
        assertFalse(FileFilters.isFileSupported(video));
        assertTrue(FileFilters.isMediaFile(video));
        assertFalse(FileFilters.isMediaFile(sub));
        assertTrue(FileFilters.hasIcon(new File(dir, "notes.txt")));
        assertFalse(FileFilters.hasIcon(new File(dir, "a.jpg")));
        assertEquals(FileFilters.WEB_LOCATION, FileFilters.getFileCategory(new File(dir, "site.webloc")));

        // The album leaves out control files, output and cache folders, ignored names and unknown types
        AlbumBean engine = new AlbumBean();
        engine.setDirectory(dir.getAbsolutePath());
        // The pattern matches skip-me.jpg, which is then left out although it is a picture.
        engine.setIgnorePattern("skip.*");
        AlbumFileFilter filter = new AlbumObjectFactory(engine).getFilter();
        File[] files = { new File(dir, "a.jpg"), video, sub, new File(dir, "comments.properties"), new File(dir, "albumfiles.txt"),
            new File(dir, "skip-me.jpg"), new File(dir, "data.xyz"), new File(dir, "p.jap"), new File(dir, ".milenix"),
            new File(dir, engine.getThumbnailDirectory()) };
        // Names with a dot after their first character become one-byte files. sub, .milenix and
        // any dotless thumbnail folder name become folders instead.
        for (File f : files)
            if (f.getName().indexOf('.') > 0) Files.write(f.toPath(), new byte[] { 1 }); else f.mkdir();
        new File(dir, ".milenix").mkdir();
        // The order of files matters: the first three must be accepted and every later one
        // rejected.
        for (int i = 0; i < files.length; i++)
            assertEquals(i < 3, filter.accept(files[i]), files[i].getName());
    }
}
