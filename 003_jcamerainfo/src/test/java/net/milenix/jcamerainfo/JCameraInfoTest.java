/*
 * Builds two small JPEG files in a work folder under the user's home: one with camera make, model
 * and capture date in its EXIF data, and one with only the date. It then starts the whole MileNix
 * application on a project file that selects the Tiger skin. Each step runs on the Swing event
 * thread, and the until helper polls for the step's effect. The private setEditView is reached by
 * reflection to open each picture in edit mode in turn. Last, the explorer view is restored, and
 * the Camera panel must be gone from the editor.
 */
package net.milenix.jcamerainfo;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.constants.TiffTagConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.junit.jupiter.api.Test;

import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixFrame;

/** In edit mode, the plug-in's Camera tab shows the camera settings of the picture edited. */
public class JCameraInfoTest {

    /**
     * Encodes a black 320x240 image with ImageIO, then inserts EXIF data without re-encoding. When
     * camera is true, the root directory gets Make "Nokon" and Model "D9", and the expected text
     * "Nokon - D9" comes from these two values. The Exif directory gets DateTimeOriginal in both
     * cases. So for b.jpg, whose expected text is only "b.jpg\n", the date is left out as well.
     */
    static void jpeg(File f, boolean camera) throws Exception {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", plain);
        TiffOutputSet set = new TiffOutputSet();
        TiffOutputDirectory root = set.getOrCreateRootDirectory();
        if (camera) {
            root.add(ascii(TiffTagConstants.TIFF_TAG_MAKE, "Nokon", set.byteOrder));
            root.add(ascii(TiffTagConstants.TIFF_TAG_MODEL, "D9", set.byteOrder));
        }
        TiffOutputDirectory exif = set.getOrCreateExifDirectory();
        exif.add(ascii(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, "2020:05:17 10:11:12", set.byteOrder));
        try (OutputStream out = new FileOutputStream(f)) {
            new ExifRewriter().updateExifMetadataLossless(plain.toByteArray(), out, set);
        }
    }

    /**
     * Encodes the string with the ASCII field type in the output set's byte order; the field's
     * count is the length of the encoded bytes.
     */
    static TiffOutputField ascii(org.apache.sanselan.formats.tiff.constants.TagInfo tag, String value, int order) throws Exception {
        byte[] b = TiffFieldTypeConstants.FIELD_TYPE_ASCII.writeData(value, order);
        return new TiffOutputField(tag, TiffFieldTypeConstants.FIELD_TYPE_ASCII, b.length, b);
    }

    /**
     * Depth-first search that tests the component itself before its children and returns the first
     * match, or null when no component of the type exists below c.
     */
    static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) return type.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                T t = find(child, type);
                if (t != null) return t;
            }
        return null;
    }

    /**
     * Evaluates cond on the event thread up to 600 times, with a 100 ms sleep between tries, which
     * is roughly a minute in total. An exception from cond counts as false, so a lookup that hits
     * null before the UI is built simply retries.
     */
    static void until(String what, java.util.concurrent.Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 600; i++) {
            boolean[] ok = new boolean[1];
            SwingUtilities.invokeAndWait(() -> { try { ok[0] = cond.call(); } catch (Exception e) { } });
            if (ok[0]) return;
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
    }

    @Test
    void cameraTabInEditMode() throws Exception {
        File home = new File(System.getProperty("user.home"));
        // Set before main runs, so the application started below already sees the test's own
        // configuration folder.
        System.setProperty("milenix.config.dir", new File(home, "cfg-JCameraInfoTest").getPath());
        File pics = new File(home, "work-JCameraInfoTest");
        pics.mkdirs();
        jpeg(new File(pics, "a.jpg"), true);
        jpeg(new File(pics, "b.jpg"), false);
        Files.writeString(new File(pics, MileNixFrame.PROJECT_FILE_NAME).toPath(), "skin=Tiger\n");
        MileNix.main(new String[] { new File(pics, MileNixFrame.PROJECT_FILE_NAME).getPath() });
        // Two children are expected: a.jpg and b.jpg.
        until("the project", () -> MileNix.mainFrame != null && MileNix.mainFrame.isShowing()
                && MileNix.mainFrame.getRoot() != null && MileNix.mainFrame.getRoot().getChildren().size() == 2);
        MileNixExplorer explorer = MileNix.mainFrame.albumExplorer;
        // setEditView is not public, so it is looked up by reflection and opened with
        // setAccessible.
        Method edit = MileNixExplorer.class.getDeclaredMethod("setEditView", AlbumObject.class);
        edit.setAccessible(true);
        AlbumObject a = MileNix.mainFrame.getRoot().getChild("a.jpg"), b = MileNix.mainFrame.getRoot().getChild("b.jpg");
        // Reflection failures are wrapped in a RuntimeException, so invokeAndWait rethrows them
        // and the test fails.
        SwingUtilities.invokeAndWait(() -> { try { edit.invoke(explorer, a); } catch (Exception e) { throw new RuntimeException(e); } });
        // The plug-in registers its edit listener in a later invokeLater, so the tab may appear
        // only after a delay.
        until("the Camera tab", () -> find(explorer.editor, JCameraInfoPanel.class) != null);
        JCameraInfoPanel panel = find(explorer.editor, JCameraInfoPanel.class);
        String text = find(panel, JTextArea.class).getText();
        // Expected lines, in order: the file name, DateTimeOriginal, then "make - model". Only the
        // prefix is checked, so any further lines are allowed.
        assertTrue(text.startsWith("a.jpg\n2020:05:17 10:11:12\nNokon - D9\n"), text);
        // a picture without a camera model gives only its name; leaving edit mode removes the tab
        SwingUtilities.invokeAndWait(() -> { try { edit.invoke(explorer, b); } catch (Exception e) { throw new RuntimeException(e); } });
        // The same panel instance is reused for the next picture, and its text is replaced.
        until("b's text", () -> find(panel, JTextArea.class).getText().equals("b.jpg\n"));
        SwingUtilities.invokeAndWait(explorer::setExplorerView);
        until("no Camera tab", () -> find(explorer.editor, JCameraInfoPanel.class) == null);
    }
}
