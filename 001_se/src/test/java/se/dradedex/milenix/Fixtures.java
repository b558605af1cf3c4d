/*
 * Provides shared helpers for the tests. A SecurityManager subclass records the status passed to
 * System.exit and throws instead of ending the JVM, and two writers make small JPEGs and zip files
 * on disk. The manager is installed JVM-wide, so catchExit must run before any code that may exit
 * and allowExit once those tests are done.
 */
package se.dradedex.milenix;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** Test data made on the spot, and System.exit turned into a recorded status. */
@SuppressWarnings("removal")
class Fixtures extends SecurityManager {
    /**
     * Volatile because exit may be called on any thread while test threads poll it. Null means no
     * exit has been seen since the last reset.
     */
    static volatile Integer exitStatus;

    static void catchExit() {
        // The reset comes before installing so that a status from an earlier exit is not mistaken
        // for a new one.
        exitStatus = null;
        System.setSecurityManager(new Fixtures());
    }

    static void allowExit() {
        System.setSecurityManager(null);
    }

    /**
     * The empty checks leave every permission other than exit granted.
     */
    @Override public void checkPermission(Permission perm) { }
    @Override public void checkPermission(Permission perm, Object context) { }
    @Override public void checkExit(int status) {
        exitStatus = status;
        // Throwing stops the exit, and the calling thread receives the SecurityException instead.
        throw new SecurityException("exit " + status);
    }

    /** pic0.jpg … as 400x300 JPEGs. */
    static void writePictures(File folder, int count) throws Exception {
        folder.mkdirs();
        for (int i = 0; i < count; i++) {
            BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            // Each picture gets a different red value, 60 * i, so 0, 60 and 120 for the first
            // three.
            g.setColor(new Color(60 * i, 120, 200));
            g.fillRect(0, 0, 400, 300);
            g.dispose();
            ImageIO.write(img, "jpg", new File(folder, "pic" + i + ".jpg"));
        }
    }

    /** A zip of the given entry names and contents (String or byte[]). */
    static File zip(File zip, Object... namesAndContents) throws Exception {
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Arguments alternate: an entry name at even indexes, its content at the odd index
            // after it.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) namesAndContents[i]));
                Object c = namesAndContents[i + 1];
                // A byte[] is written as is; anything else goes through toString and is encoded as
                // UTF-8.
                out.write(c instanceof byte[] ? (byte[]) c : c.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }
}
