package se.dradedex.explorer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixFrame;

/** Starts the real main window on a project whose image folder the test fills. */
public class ExplorerHarness {

    public static File dir;
    public static File images;

    public static MileNixFrame start(String... pictures) throws Exception {
        dir = Files.createTempDirectory("mnx").toFile();
        images = new File(dir, "images");
        images.mkdirs();
        for (int i = 0; i < pictures.length; i++)
            jpeg(new File(images, pictures[i]), new Color(40 * i % 255, 120, 200));
        File jap = new File(dir, "p.jap");
        Files.writeString(jap.toPath(), "skin=Tiger\ndirectory=" + images.getAbsolutePath()
                + "\noutputDirectory=" + new File(dir, "out").getAbsolutePath() + "\n");
        MileNix.main(new String[] { jap.getAbsolutePath() });
        waitFor(() -> MileNix.mainFrame != null && MileNix.mainFrame.isShowing()
                && MileNix.mainFrame.albumExplorer.getRootFolder() != null, 60);
        return MileNix.mainFrame;
    }

    public static File jpeg(File f, Color c) throws Exception {
        BufferedImage bi = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = bi.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, 64, 48);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 16, 16);
        g.dispose();
        ImageIO.write(bi, "jpg", f);
        return f;
    }

    public static <T> T edt(Callable<T> c) throws Exception {
        AtomicReference<T> r = new AtomicReference<>();
        AtomicReference<Exception> e = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try { r.set(c.call()); } catch (Exception ex) { e.set(ex); }
        });
        if (e.get() != null) throw e.get();
        return r.get();
    }

    public static void waitFor(BooleanSupplier cond, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(100);
        }
    }

    /** The first showing window of the given class, other than the main frame. */
    public static <T extends Window> T window(Class<T> cls, int seconds) throws Exception {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor(() -> {
            for (Window w : Window.getWindows())
                if (cls.isInstance(w) && w.isShowing()) { found.set(cls.cast(w)); return true; }
            return false;
        }, seconds);
        return found.get();
    }

    public static <T extends Component> T find(Container c, Class<T> cls) {
        for (Component child : c.getComponents()) {
            if (cls.isInstance(child)) return cls.cast(child);
            if (child instanceof Container) {
                T t = find((Container) child, cls);
                if (t != null) return t;
            }
        }
        return null;
    }
}
