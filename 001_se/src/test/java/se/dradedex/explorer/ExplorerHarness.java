package se.dradedex.explorer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.util.List;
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

    public static File jpeg(File f) throws Exception {
        return jpeg(f, new Color(f.getName().hashCode() | 0xff000000));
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
        if (SwingUtilities.isEventDispatchThread()) return c.call();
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

    /** Drags t over p in the panel and drops it there, as the drag-and-drop system would. */
    public static void drop(JExplorerPanel panel, Point p, Transferable t, int action) throws Exception {
        DropTargetContext ctx = panel.getDropTarget().getDropTargetContext();
        edt(() -> {
            panel.dragOver(new DropTargetDragEvent(ctx, p, action, action) {
                public DataFlavor[] getCurrentDataFlavors() { return t.getTransferDataFlavors(); }
                public boolean isDataFlavorSupported(DataFlavor f) { return t.isDataFlavorSupported(f); }
                public Transferable getTransferable() { return t; }
                public void acceptDrag(int a) { }
                public void rejectDrag() { }
            });
            panel.drop(new DropTargetDropEvent(ctx, p, action, action) {
                public DataFlavor[] getCurrentDataFlavors() { return t.getTransferDataFlavors(); }
                public boolean isDataFlavorSupported(DataFlavor f) { return t.isDataFlavorSupported(f); }
                public Transferable getTransferable() { return t; }
                public void acceptDrop(int a) { }
                public void rejectDrop() { throw new AssertionError("drop rejected"); }
                public void dropComplete(boolean ok) { }
            });
            return null;
        });
        edt(() -> null); // the add of dropped files runs later on the event thread
    }

    /** Files dragged from another program. */
    public static Transferable files(List<File> files) {
        return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.javaFileListFlavor }; }
            public boolean isDataFlavorSupported(DataFlavor f) { return DataFlavor.javaFileListFlavor.equals(f); }
            public Object getTransferData(DataFlavor f) { return new java.util.ArrayList<>(files); }
        };
    }

    /** Starts dragging the selected thumbnails, as a mouse drag in the panel does. */
    public static void startDrag(JExplorerPanel panel) throws Exception {
        edt(() -> {
            DragGestureRecognizer r = DragSource.getDefaultDragSource()
                    .createDefaultDragGestureRecognizer(panel, DnDConstants.ACTION_MOVE, panel);
            MouseEvent m = new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, 0, 1, 1, 0, false);
            panel.dragGestureRecognized(new DragGestureEvent(r, DnDConstants.ACTION_MOVE, new Point(1, 1), List.of(m)) {
                public void startDrag(Cursor c, Transferable t, DragSourceListener l) { }
            });
            return null;
        });
    }

    /** Presses the button with the given text in a window. */
    public static void press(Container c, String text) throws Exception {
        edt(() -> {
            javax.swing.AbstractButton b = button(c, text);
            if (b == null) throw new AssertionError("no button " + text);
            b.doClick();
            return null;
        });
    }

    static javax.swing.AbstractButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof javax.swing.AbstractButton && text.equals(((javax.swing.AbstractButton) child).getText()))
                return (javax.swing.AbstractButton) child;
            if (child instanceof Container) {
                javax.swing.AbstractButton b = button((Container) child, text);
                if (b != null) return b;
            }
        }
        return null;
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
