/*
 * Runs the whole application on a temporary project of two pictures and opens the XMP Injector
 * through the explorer's Add menu. It points the controller at a CSV file, injects, and checks the
 * XMP of both pictures. The helpers bridge threads: fx runs work on the JavaFX thread and waits
 * for its result, and until polls a condition. field reads private fields by reflection, and find
 * searches a Swing component tree. Swing steps go through invokeAndWait and JavaFX steps through
 * fx.
 */
package welderio;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import se.dradedex.component.JMenuButton;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.PluginContext;

/** The WeldeRio XMP injector writes the rows of a CSV file into the XMP of the project's pictures. */
public class WeldeRioTest {

    /**
     * Completes the future with the callable's result or its exception on the JavaFX thread. get
     * rethrows a failure wrapped in ExecutionException and gives up after 30 seconds.
     */
    static <T> T fx(Callable<T> c) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try { f.complete(c.call()); } catch (Throwable t) { f.completeExceptionally(t); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Polls up to 300 times, 100 ms apart, so a condition gets about 30 seconds before the test
     * fails.
     */
    static void until(String what, Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (cond.call()) return;
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only the object's own class, not fields inherited from a
        // superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Depth first: a matching child is returned before its descendants or later siblings are
     * searched. Returns null when nothing matches.
     */
    static <T extends Component> T find(Container c, Class<T> type, Predicate<T> cond) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && cond.test(type.cast(child))) return type.cast(child);
            T t = child instanceof Container ? find((Container) child, type, cond) : null;
            if (t != null) return t;
        }
        return null;
    }

    @Test
    void csvRowsGoIntoThePicturesXmp() throws Exception {
        File home = new File(System.getProperty("user.home"));
        System.setProperty("milenix.config.dir", new File(home, "cfg-WeldeRioTest").getPath());
        File pics = new File(home, "work-WeldeRioTest");
        pics.mkdirs();
        for (String n : new String[] { "a.jpg", "b.jpg" })
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(pics, n));
        // b.jpg already has a price and a label, which stay as overwriting is turned off
        se.dradedex.milenix.XmpManager had = new se.dradedex.milenix.XmpManager(new File(pics, "b.jpg"));
        // Price and flag are set beforehand; with overwrite off, the CSV's 15 and green must not
        // replace them.
        had.setMileNixProperty("Price", "9");
        had.setFlag(Flag.Blue);
        had.save();
        File csv = new File(home, "rows.csv");
        // Semicolons outnumber tabs and commas in the header, so ; separates. Row one's Windows
        // path reduces to a.jpg, and its quoted sea, sky stays one cell. Row two names b without
        // extension and has a doubled-quote title and rating 6. Row three names no picture, so the
        // expected result is 2 updated, 1 missing.
        Files.writeString(csv.toPath(), "fileName;title;keywords;rating;label;price\n"
                + "C:\\photos\\a.jpg;Sunset;\"sea, sky\";4;red;12\nb;\"The \"\"Bee\"\"\";bug;6;green;15\nmissing.jpg;X;;;\n");
        Files.writeString(new File(pics, MileNixFrame.PROJECT_FILE_NAME).toPath(), "skin=Tiger\n");
        MileNix.main(new String[] { new File(pics, MileNixFrame.PROJECT_FILE_NAME).getPath() });
        // The project is ready when its root holds both pictures.
        until("the project", () -> MileNix.mainFrame != null && MileNix.mainFrame.getRoot() != null
                && MileNix.mainFrame.getRoot().getChildren().size() == 2);

        // The plug-in comes from plugins/welderio.jar through PluginManager's own class loader
        // (this module's classes are kept off the test class path); its item of the explorer's
        // Add menu opens its window
        PluginContext context = MileNixContext.getInstance().getPluginContext();
        Action open = context.getImportActions().stream()
                .filter(a -> a.getClass().getName().startsWith("welderio.")).findFirst().orElseThrow();
        // The action's class must come from a different class loader than the test's.
        assertNotSame(getClass().getClassLoader(), open.getClass().getClassLoader());
        JFrame frame = MileNix.mainFrame;
        // the thumbnails' labels show the pictures' titles (View › Thumbnail labels › Title)
        SwingUtilities.invokeAndWait(() -> MileNix.mainFrame.albumExplorer.createLabelTypeItems()
                .get(se.dradedex.milenix.Config.LabelType.title.ordinal()).doClick());
        // Clicks the first JMenuButton found in the explorer's top panel, showing the menu whose
        // item is clicked next.
        SwingUtilities.invokeAndWait(() -> find(MileNix.mainFrame.albumExplorer.topPanel, JMenuButton.class, b -> true).doClick());
        // The item is looked up by its action in the frame's layered pane.
        SwingUtilities.invokeAndWait(() -> find(frame.getLayeredPane(), JMenuItem.class, i -> i.getAction() == open).doClick());
        until("the XMP Injector", () -> fx(() -> javafx.stage.Window.getWindows().stream()
                .anyMatch(w -> w.isShowing() && "XMP Injector".equals(((Stage) w).getTitle()))));

        // That window, driven here; the file is the one the (native) file chooser would give to
        // the controller, which its check box's handler holds
        Object[] ui = fx(() -> {
            Parent root = javafx.stage.Window.getWindows().stream().filter(w -> w.isShowing()
                    && "XMP Injector".equals(((Stage) w).getTitle())).findFirst().get().getScene().getRoot();
            CheckBox header = (CheckBox) root.lookup("#headerRow");
            // The check box's action handler holds the controller in a field named controller;
            // reaching it this way bypasses the file chooser.
            Object controller = field(field(header.getOnAction(), "handler"), "controller");
            Field file = controller.getClass().getDeclaredField("file");
            file.setAccessible(true);
            file.set(controller, csv);
            // Each fire toggles the box and runs its handler. Firing twice leaves the option as it
            // was, while the log is expected to report the rows read from the file just set.
            header.fire();
            header.fire();
            ((CheckBox) root.lookup("#overwrite")).setSelected(false);
            return new Object[] { root.lookup("#injectButton"), root.lookup("#log") };
        });
        Button inject = (Button) ui[0];
        TextArea log = (TextArea) ui[1];
        assertTrue(fx(() -> log.getText().contains("3")), "rows read");
        // Enabled only if a file-name column was preselected from the header.
        assertFalse(fx(inject::isDisabled), "the file name column is found by its header");
        fx(() -> { inject.fire(); return null; });
        // Waits for the summary the task logs last on the JavaFX thread.
        until("the injection", () -> fx(log::getText).contains("Done: 2 pictures updated, 1 rows without a picture."));
        // The labels, switched to titles above, show Sunset only after the controller's refresh.
        until("the new titles in the explorer", () -> find(MileNix.mainFrame.albumExplorer.explorer,
                javax.swing.JLabel.class, l -> "Sunset".equals(l.getText())) != null);

        se.dradedex.milenix.XmpManager a = new se.dradedex.milenix.XmpManager(new File(pics, "a.jpg"));
        assertEquals("Sunset", a.getTitle());
        // The quoted cell was split at its comma into two keywords, read back joined.
        assertEquals("sea, sky", a.getKeywords());
        assertEquals(4, a.getRating());
        assertEquals(Flag.Red, a.getFlag());
        assertEquals("12", a.getMileNixProperty("Price"));
        se.dradedex.milenix.XmpManager b = new se.dradedex.milenix.XmpManager(new File(pics, "b.jpg"));
        assertEquals("The \"Bee\"", b.getTitle());
        assertEquals(5, b.getRating(), "ratings stop at 5");
        assertEquals(Flag.Blue, b.getFlag());
        assertEquals("9", b.getMileNixProperty("Price"));
    }
}
