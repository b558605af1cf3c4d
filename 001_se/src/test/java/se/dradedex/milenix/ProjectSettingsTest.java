/*
 * Checks the project (.jap) file three ways: an AlbumBean's settings are saved through
 * ProjectSettings and read back as raw properties, then read again with
 * MileNixUtilities.importProject and compared with unionEquals. It also checks how unionEquals
 * treats value types, missing keys and null maps, and which keys importProject adds, rewrites or
 * drops when the file leaves them out.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.util.IO;

/** The project (.jap) file: written from the engine, read back with MileNixUtilities.importProject (-projectFile too). */
class ProjectSettingsTest {
    static {
        // The static initializer sets this property before any test method runs, so these tests
        // read and write a configuration folder named for this class under the home directory.
        System.setProperty("milenix.config.dir", new File(System.getProperty("user.home"), "cfg-ProjectSettingsTest").getPath());
    }

    /**
     * JUnit gives each test a fresh temporary folder and removes it afterwards; it serves as the
     * album's image folder and holds the written project files.
     */
    @TempDir
    File dir;

    @Test
    void projectFileRoundTrip() throws Exception {
        AlbumBean a = new AlbumBean();
        a.setSkin("Tiger");
        a.setThumbSize("120x90");
        a.setImageSize("800x600");
        a.setDirectory(dir.getPath());
        // Skin variables go into the map the bean already holds, while user variables are set as a
        // new mutable map; the checks below expect them in the file only under the prefixes skin.
        // and user.
        a.getSkinVariables().put("color", "red");
        a.setUserVariables(new java.util.HashMap<>(Map.of("owner", "me")));
        ProjectSettings saved = new ProjectSettings(a);
        File jap = new File(dir, "p.jap");
        saved.save(jap);

        Properties file = IO.readPropertyFile(jap);
        assertEquals("red", file.getProperty("skin.color"));
        assertEquals("me", file.getProperty("user.owner"));
        assertEquals("120x90", file.getProperty("thumbSize"));
        assertFalse(file.containsKey("skinVariables"), "variables are kept under their prefixes only");

        Properties props = MileNixUtilities.importProject(jap);
        AlbumBean b = new AlbumBean();
        b.setProperties(props); // as the command-line mode loads a project: the skin's hints must not win
        assertEquals("800x600", b.getImageSize());
        assertEquals(Map.of("owner", "me"), b.getUserVariables());
        // The reloaded bean must give the same settings as those saved, and changing the thumb
        // size from 120x90 to 100x100 must break that equality.
        assertTrue(new ProjectSettings(b).unionEquals(saved));
        b.setThumbSize("100x100");
        assertFalse(new ProjectSettings(b).unionEquals(saved));
    }

    @Test
    void settingsCompareAsTextWithMissingAsEmpty() {
        ProjectSettings x = new ProjectSettings(), y = new ProjectSettings();
        // x has an empty "a" that y lacks, and the number 1 where y has the text "1"; values
        // compare as text and a missing key counts as empty, so only the skin key s makes the
        // first comparison false.
        x.main.put("a", "");
        x.main.put("n", 1);
        y.main.put("n", "1");
        x.skin.put("s", "v");
        assertFalse(x.unionEquals(y));
        y.skin.put("s", "v");
        assertTrue(x.unionEquals(y));
        // A null user map on one side still equals an empty one, but a null ProjectSettings never
        // equals anything.
        y.user = null;
        assertTrue(x.unionEquals(y));
        assertFalse(x.unionEquals(null));
    }

    @Test
    void importFillsInWhatTheFileLeavesOut() throws Exception {
        // The project file gets its own folder so the expected directory can be compared with that
        // folder's canonical path.
        File project = new File(dir, "trip");
        project.mkdir();
        Properties p = new Properties();
        p.setProperty("directory", "/nowhere/else");
        p.setProperty("ignoreDirectory", "true");
        p.setProperty("sameDirectory", "true");
        p.setProperty("skin.uplinkURL", "http://up");
        p.setProperty("skin.homeLink", "http://home");
        p.setProperty("skin.homePageLinkText", "Home");
        Properties r = MileNixUtilities.importProject(write(new File(project, "a.jap"), p));
        String where = project.getCanonicalPath();
        // With ignoreDirectory and sameDirectory set, the stored directory is replaced by the
        // project file's folder for both image and output folders, and sameDirectory is dropped.
        assertEquals(where, r.getProperty("directory"));
        assertEquals(where, r.getProperty("outputDirectory"));
        assertFalse(r.containsKey("sameDirectory"));
        // The skin's home link and link text fill the main homepage keys, and albumAddress is
        // added as empty when the file has none.
        assertEquals("http://home", r.getProperty("homepageAddress"));
        assertEquals("Home", r.getProperty("homepageLinkText"));
        assertEquals("", r.getProperty("albumAddress"));

        Properties q = new Properties();
        q.setProperty("directory", "/kept");
        q.setProperty("homepageAddress", "http://mine");
        q.setProperty("skin.homeLink", "http://home");
        q.setProperty("albumAddress", "http://album");
        r = MileNixUtilities.importProject(write(new File(project, "b.jap"), q));
        // When the file gives its own directory, homepageAddress and albumAddress, those values
        // are kept over the skin's.
        assertEquals("/kept", r.getProperty("directory"));
        assertEquals("http://mine", r.getProperty("homepageAddress"));
        assertEquals("http://album", r.getProperty("albumAddress"));

        Properties d = new Properties();
        d.setProperty("skin", "Tiger");
        r = MileNixUtilities.importProject(write(MileNixFrame.defaultProjectFile, d));
        assertFalse(r.containsKey("directory"), "the defaults file names no image folder");
        Files.delete(MileNixFrame.defaultProjectFile.toPath());
    }

    /**
     * Properties.store writes the keys with escapes and only a timestamp comment line; returning
     * the same file lets the call be passed straight to importProject.
     */
    private static File write(File f, Properties p) throws IOException {
        try (var out = Files.newOutputStream(f.toPath())) {
            p.store(out, null);
        }
        return f;
    }
}
