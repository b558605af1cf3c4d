package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import se.dradedex.milenix.AlbumObject.Ordering;

public class AlbumObjectOrdererTest {

    private static String names(AlbumObject[] aos) {
        return Arrays.stream(aos).map(AlbumObject::getName).collect(Collectors.joining(","));
    }

    @Test
    void ordersByTheFolderChoicesAndTheEngineDefault() throws Exception {
        File dir = Files.createTempDirectory("order").toFile();
        long t = 1_600_000_000_000L;
        // Modification dates run against the names: c oldest, a newest
        for (String n : new String[] { "c.jpg", "B.jpg", "a.jpg" }) {
            File f = new File(dir, n);
            Files.write(f.toPath(), new byte[] { 1 });
            f.setLastModified(t += 60_000);
        }
        new File(dir, "zfolder").mkdir();
        AlbumBean engine = new AlbumBean();
        engine.setDirectory(dir.getAbsolutePath());
        engine.setImageOrdering(AlbumBean.ORDER_BY_NAME);
        engine.setDirectoriesFirst(true);
        AlbumObjectFactory factory = new AlbumObjectFactory(engine);
        AlbumObject root = factory.createInstance(dir);
        AlbumObject[] all = root.getChildren().toArray(new AlbumObject[0]);
        AlbumObjectOrderer orderer = new AlbumObjectOrderer(root);

        // "milenix" follows the engine: by name ignoring case, folders first
        assertEquals("zfolder,a.jpg,B.jpg,c.jpg", names(orderer.sort(all)));
        engine.setImageOrdering(AlbumBean.ORDER_BY_DATE);
        assertEquals("zfolder,c.jpg,B.jpg,a.jpg", names(orderer.sort(all)));

        // The folder's own choices override, and are kept in its properties
        orderer.setOrdering(Ordering.name);
        orderer.setReverseOrdering(true);
        assertEquals("zfolder,c.jpg,B.jpg,a.jpg", names(orderer.sort(all)));
        orderer.setFoldersFirst(false);
        assertEquals("zfolder,c.jpg,B.jpg,a.jpg", names(orderer.sort(all)));
        orderer.setReverseOrdering(false);
        assertEquals("a.jpg,B.jpg,c.jpg,zfolder", names(orderer.sort(all)));
        AlbumObject reread = new AlbumObjectFactory(engine).createInstance(dir);
        assertEquals(Ordering.name, new AlbumObjectOrderer(reread).getOrdering());
        assertFalse(new AlbumObjectOrderer(reread).isFoldersFirst());

        // A value equal to the default is stored as its absence
        orderer.setOrdering(Ordering.milenix);
        assertNull(root.getProperties().get("ordering"));

        // Custom keeps the order given; the array passed in is left alone
        orderer.setOrdering(Ordering.custom);
        AlbumObject[] given = { all[2], all[0], all[1], all[3] };
        AlbumObject[] sorted = orderer.sort(given);
        assertEquals(names(given), names(sorted));
        assertNotSame(given, sorted);
    }
}
