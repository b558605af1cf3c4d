/*
 * Checks the command-line mode. One run starts a separate JVM with the program's main class, a
 * project folder and an option. It then checks the written album, that the project's settings beat
 * the skin's suggestions and the option beats the project, and the log line naming the output
 * folder. The other cases build MileNixConsole from properties that cannot make an album and
 * expect the matching exception.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.util.BeanBinderException;

/** The command-line mode `MileNix -name value …` makes a project's album without a window. */
class MileNixConsoleTest {
    @BeforeAll
    static void ownConfigFolder() {
        // The config folder is set before the tests and handed to the child JVM as well.
        System.setProperty("milenix.config.dir", new File(System.getProperty("user.home"), "cfg-MileNixConsoleTest").getPath());
    }

    @TempDir
    File dir;

    @Test
    void commandLineMakesTheAlbumOfAProject() throws Exception {
        File pics = new File(dir, "pics");
        Fixtures.writePictures(pics, 2);
        // The project file asks for the Tiger skin, 80x60 thumbnails and 200x150 images.
        Files.writeString(new File(pics, MileNixFrame.PROJECT_FILE_NAME).toPath(), "skin=Tiger\nthumbSize=80x60\nimageSize=200x150\n");
        File album = new File(dir, "album");
        // The child JVM uses this JVM's class path, headless mode and the same home and config
        // folders. Merging stderr into stdout lets one stream carry the whole log.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
                "-Duser.home=" + System.getProperty("user.home"),
                "-Dmilenix.config.dir=" + System.getProperty("milenix.config.dir"),
                "se.dradedex.milenix.MileNix", "-projectFile", pics.getPath(),
                "-outputDirectory", album.getPath(), "-imageSize", "160x120")
            .redirectErrorStream(true).start();
        // The child has three minutes; a timeout fails here before the exit value is read.
        assertTrue(p.waitFor(3, TimeUnit.MINUTES), "album made in time");
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.exitValue(), log);

        String index = Files.readString(new File(album, "index.html").toPath());
        assertTrue(index.contains("pic0") && index.contains("pic1"), index);
        for (String name : List.of("thumbs/pic1.jpg", "slides/pic1.jpg", "slides/pic1.html", "tree.json")) {
            assertTrue(new File(album, name).isFile(), name + " written\n" + log);
        }
        BufferedImage thumb = ImageIO.read(new File(album, "thumbs/pic0.jpg"));
        assertEquals(80, thumb.getWidth(), "the project's thumbnail size, not the skin's suggestion");
        // The -imageSize option, 160 wide, beats the project's 200.
        assertEquals(160, ImageIO.read(new File(album, "slides/pic0.jpg")).getWidth(), "the option wins over the project");
        assertTrue(log.contains("Album made in " + album.getAbsolutePath()), log);
    }

    @Test
    void refusesWhatCannotMakeAnAlbum() {
        Properties none = new Properties();
        none.setProperty("outputDirectory", new File(dir, "out").getPath());
        // Neither a picture folder nor a project file is given.
        assertThrows(IllegalArgumentException.class, () -> new MileNixConsole(none));

        Properties missing = new Properties();
        missing.setProperty("projectFile", dir.getPath());
        // A folder given as projectFile must contain the project file.
        assertThrows(FileNotFoundException.class, () -> new MileNixConsole(missing), "a folder without a project file");

        Properties bad = new Properties();
        bad.setProperty("directory", dir.getPath());
        bad.setProperty("thumbSize", "big");
        // "big" cannot be bound as a size, and nothing is written.
        assertThrows(BeanBinderException.class, () -> new MileNixConsole(bad));
        assertFalse(new File(dir, "index.html").exists());
    }
}
