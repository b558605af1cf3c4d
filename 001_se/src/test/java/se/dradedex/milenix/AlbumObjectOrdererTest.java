/*
 * Checks on real temporary folders how an album folder's children are ordered, which raw files are
 * left out, and when an edit to albumfiles.txt takes effect. Each test points a new engine bean at
 * the folder, lets the factory create the root object and reads its children. The ordering test
 * also shows that the orderer follows the engine's settings until the folder is given its own
 * choices. It then shows that those choices are kept in the root's properties, so a later root
 * read from the same folder finds them.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import se.dradedex.milenix.AlbumObject.Ordering;

public class AlbumObjectOrdererTest {

    /**
     * Joins the names with commas so a whole ordering can be compared as one string.
     */
    static String names(AlbumObject[] aos) {
        return Arrays.stream(aos).map(AlbumObject::getName).collect(Collectors.joining(","));
    }

    @Test
    void ordersByTheFolderChoicesOrTheEngineDefault() throws Exception {
        File dir = Files.createTempDirectory("order").toFile();
        long t = 1_600_000_000_000L;
        // Each file gets a time one minute later than the one before, so c.jpg is oldest and a.jpg
        // newest, and date order (c, B, a) is the exact reverse of name order.
        for (String n : new String[] { "c.jpg", "B.jpg", "a.jpg" }) { // oldest first
            File f = new File(dir, n);
            Files.write(f.toPath(), new byte[] { 1 });
            // The compound assignment adds the minute before the time is used, so even c.jpg lies
            // one minute after the base time.
            f.setLastModified(t += 60_000);
        }
        new File(dir, "zfolder").mkdir();
        AlbumBean engine = new AlbumBean();
        engine.setDirectory(dir.getAbsolutePath());
        engine.setImageOrdering(AlbumBean.ORDER_BY_NAME);
        engine.setDirectoriesFirst(true);
        AlbumObject root = new AlbumObjectFactory(engine).createInstance(dir);
        AlbumObject[] all = root.getChildren().toArray(new AlbumObject[0]);
        AlbumObjectOrderer orderer = new AlbumObjectOrderer(root);

        // No choice is stored in the folder yet, so the engine's name order and directories-first
        // apply, and case is ignored so that B falls between a and c.
        assertEquals("zfolder,a.jpg,B.jpg,c.jpg", names(orderer.sort(all)), "the engine's: by name ignoring case");
        engine.setImageOrdering(AlbumBean.ORDER_BY_DATE);
        // The same orderer follows the engine's setting at once, with no new orderer needed.
        assertEquals("zfolder,c.jpg,B.jpg,a.jpg", names(orderer.sort(all)));

        orderer.setOrdering(Ordering.name);
        orderer.setReverseOrdering(true);
        orderer.setFoldersFirst(false);
        // Names reversed without folders first puts zfolder at the front only because z sorts last
        // by name.
        assertEquals("zfolder,c.jpg,B.jpg,a.jpg", names(orderer.sort(all)));
        orderer.setReverseOrdering(false);
        assertEquals("a.jpg,B.jpg,c.jpg,zfolder", names(orderer.sort(all)));
        // A fresh root for the same folder gives a new orderer, which can only learn the choices
        // from what the folder stored.
        AlbumObjectOrderer reread = new AlbumObjectOrderer(new AlbumObjectFactory(engine).createInstance(dir));
        assertEquals(Ordering.name, reread.getOrdering(), "kept in the folder's properties");
        assertFalse(reread.isFoldersFirst());
        orderer.setOrdering(Ordering.milenix);
        // Choosing the default ordering removes the "ordering" key rather than writing a value.
        assertNull(root.getProperties().get("ordering"), "the default is stored as absence");

        // Custom keeps the order given, in a new array
        orderer.setOrdering(Ordering.custom);
        // A different sequence of the same children; custom ordering must return exactly this
        // sequence.
        AlbumObject[] given = { all[2], all[0], all[1], all[3] };
        assertEquals(names(given), names(orderer.sort(given)));
        // Each sort returns a new array even when nothing moves, so callers may change it without
        // touching their input.
        assertNotSame(given, orderer.sort(given));
    }

    @Test
    void aRawFileIsLeftOutOnlyBesideItsOwnTwin() throws Exception {
        File dir = Files.createTempDirectory("raw").toFile();
        for (String n : new String[] { "a.nef", "b.jpg", "b.png", "c.jpg", "c.nef" })
            Files.write(new File(dir, n).toPath(), new byte[] { 1 });
        AlbumBean engine = new AlbumBean();
        engine.setDirectory(dir.getAbsolutePath());
        AlbumObject root = new AlbumObjectFactory(engine).createInstance(dir);
        // Only a file with the same base name counts as a twin: a.nef stays in beside b.jpg and
        // b.png, and c.nef drops out beside c.jpg.
        assertTrue(root.getChild("a.nef").isIncluded(), "b.jpg and b.png are no twins of a.nef");
        assertFalse(root.getChild("c.nef").isIncluded());
    }

    @Test
    void aRowIncludedAgainInAlbumfilesIsIncludedOnRefresh() throws Exception {
        File dir = Files.createTempDirectory("include").toFile(), list = new File(dir, "albumfiles.txt");
        Files.write(new File(dir, "a.jpg").toPath(), new byte[] { 1 });
        // A leading minus in a row of albumfiles.txt marks that file as excluded.
        Files.writeString(list.toPath(), "-a.jpg\r\n");
        AlbumBean engine = new AlbumBean();
        engine.setDirectory(dir.getAbsolutePath());
        AlbumObject root = new AlbumObjectFactory(engine).createInstance(dir);
        assertFalse(root.getChild("a.jpg").isIncluded());
        Files.writeString(list.toPath(), "a.jpg\r\n");
        // The list's time is pushed a minute ahead so the rewritten file reads as newer, and
        // calling getChildren again must pick up the row without the minus.
        list.setLastModified(System.currentTimeMillis() + 60_000);
        assertTrue(root.getChildren().get(0).isIncluded());
    }
}
