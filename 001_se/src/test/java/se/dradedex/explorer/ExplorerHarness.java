/*
 * Starts the real program's main window on a new temporary project and drives Swing from test
 * threads. start writes the pictures and a .jap file naming the skin, image folder and output
 * folder, calls MileNix.main, and polls until the frame shows with a root folder. edt and run
 * execute code on the event dispatch thread and pass its exceptions back, waitFor and window poll
 * for conditions, and find walks component trees. drop, files and startDrag feed the explorer
 * panel made-up drag-and-drop events without a real drag session.
 */
package se.dradedex.explorer;

import java.awt.*;
import java.awt.datatransfer.*;
import java.awt.dnd.*;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixFrame;

/** Starts the real main window on a new project whose image folder holds the given pictures. */
public class ExplorerHarness {
    /**
     * Set by each start call and read by tests that write further files into the project.
     */
    public static File dir, images;

    public static MileNixFrame start(String... pictures) throws Exception {
        dir = Files.createTempDirectory("mnx").toFile();
        images = new File(dir, "images");
        images.mkdirs();
        for (String p : pictures) jpeg(new File(images, p));
        File jap = new File(dir, "p.jap");
        Files.writeString(jap.toPath(), "skin=Tiger\ndirectory=" + images + "\noutputDirectory=" + new File(dir, "out") + "\n");
        MileNix.main(new String[] { jap.getAbsolutePath() });
        waitFor(() -> MileNix.mainFrame != null && MileNix.mainFrame.isShowing()
                && MileNix.mainFrame.albumExplorer.getRootFolder() != null, 60);
        return MileNix.mainFrame;
    }

    /** A 64x48 picture, coloured by its name, with a white corner. */
    public static File jpeg(File f) throws Exception {
        BufferedImage bi = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        // Color(int) uses the low 24 bits of the name's hash as RGB and is opaque, so different
        // names usually get different colours.
        g.setColor(new Color(f.getName().hashCode()));
        g.fillRect(0, 0, 64, 48);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 16, 16);
        g.dispose();
        ImageIO.write(bi, "jpg", f);
        return f;
    }

    public static <T> T edt(Callable<T> c) throws Exception {
        // invokeAndWait throws an Error when called on the event thread itself, so the task runs
        // directly there.
        if (SwingUtilities.isEventDispatchThread()) return c.call();
        AtomicReference<T> r = new AtomicReference<>();
        AtomicReference<Exception> e = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            // Exceptions are caught here and rethrown on the caller's thread. Errors such as
            // AssertionError are not caught here; invokeAndWait passes them on wrapped in
            // InvocationTargetException.
            try { r.set(c.call()); } catch (Exception ex) { e.set(ex); }
        });
        if (e.get() != null) throw e.get();
        return r.get();
    }

    public static void run(Runnable r) throws Exception {
        edt(() -> { r.run(); return null; });
    }

    /** A new folder of the project holding the given pictures, viewed in the explorer. */
    public static se.dradedex.milenix.AlbumObject folder(String name, String... pictures) throws Exception {
        MileNixExplorer ex = MileNix.mainFrame.albumExplorer;
        return edt(() -> {
            // The pictures are written after the folder is created, and invalidate makes it read
            // them before it is shown.
            se.dradedex.milenix.AlbumObject f = ex.getRootFolder().createFolder(name);
            for (String p : pictures) jpeg(new File(f.getFile(), p));
            f.invalidate();
            ex.viewFolder(f);
            return f;
        });
    }

    public static void waitFor(BooleanSupplier cond, int seconds) throws Exception {
        // Checks every 100 ms and fails only when the condition is still false after the deadline.
        // seconds * 1000L is long so that large values cannot overflow int.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !cond.getAsBoolean(); Thread.sleep(100))
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
    }

    /** The first showing window of a class. */
    public static <T extends Window> T window(Class<T> cls, int seconds) throws Exception {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor(() -> {
            for (Window w : Window.getWindows())
                if (cls.isInstance(w) && w.isShowing()) { found.set(cls.cast(w)); return true; }
            return false;
        }, seconds);
        return found.get();
    }

    /** Drags t over p in the panel and drops it there, as the drag-and-drop system does. */
    public static void drop(JExplorerPanel panel, Point p, Transferable t, int action) throws Exception {
        // The events are subclassed to answer flavors and data from t instead of from a real drag
        // session. Accepting and completing do nothing, while a rejected drop fails the test.
        DropTargetContext ctx = panel.getDropTarget().getDropTargetContext();
        edt(() -> {
            panel.dragOver(new DropTargetDragEvent(ctx, p, action, action) {
                public DataFlavor[] getCurrentDataFlavors() { return t.getTransferDataFlavors(); }
                public boolean isDataFlavorSupported(DataFlavor f) { return t.isDataFlavorSupported(f); }
                public Transferable getTransferable() { return t; }
                public void acceptDrag(int a) { }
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
        // An empty task queued behind the drop runs only after events posted by the drop, so the
        // dropped files are in place when this returns.
        edt(() -> null); // dropped files are added by a later event
    }

    /** Files dragged from another program. */
    public static Transferable files(List<File> files) {
        return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.javaFileListFlavor }; }
            public boolean isDataFlavorSupported(DataFlavor f) { return DataFlavor.javaFileListFlavor.equals(f); }
            // Hands out a new copy of the list on each call, whatever flavor is asked for.
            public Object getTransferData(DataFlavor f) { return new java.util.ArrayList<>(files); }
        };
    }

    /** Starts dragging the selected thumbnails, as a mouse drag in the panel does. */
    public static void startDrag(JExplorerPanel panel) throws Exception {
        edt(() -> {
            // The gesture event's startDrag is overridden to do nothing, so the panel's drag code
            // runs without starting a real drag.
            DragGestureRecognizer r = DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(panel, DnDConstants.ACTION_MOVE, panel);
            MouseEvent m = new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, 0, 1, 1, 0, false);
            panel.dragGestureRecognized(new DragGestureEvent(r, DnDConstants.ACTION_MOVE, new Point(1, 1), List.of(m)) {
                public void startDrag(Cursor c, Transferable t, DragSourceListener l) { }
            });
            return null;
        });
    }

    public static void press(Container c, String text) throws Exception {
        // When no button has the text, find returns null and doClick throws NullPointerException,
        // which reaches the caller through edt.
        edt(() -> { find(c, AbstractButton.class, b -> text.equals(b.getText())).doClick(); return null; });
    }

    public static <T extends Component> T find(Container c, Class<T> cls) {
        return find(c, cls, x -> true);
    }

    /** The first component of a class in a window's tree that meets a condition. */
    public static <T extends Component> T find(Container c, Class<T> cls, java.util.function.Predicate<T> cond) {
        for (Component child : c.getComponents()) {
            // Searches depth first: each child is tested before its own children, the first match
            // is returned, and null means there is no match anywhere.
            if (cls.isInstance(child) && cond.test(cls.cast(child))) return cls.cast(child);
            T t = child instanceof Container ? find((Container) child, cls, cond) : null;
            if (t != null) return t;
        }
        return null;
    }
}
