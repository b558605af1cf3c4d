/*
 * Drives edit mode through the real main window on a project holding a.jpg, b.jpg and c.jpg,
 * started once for the class. The tests run in their @Order values (properties, web location,
 * video, effects). The web location and video tests write new files into the images folder, which
 * edit picks up because it re-reads the root folder each time. Swing work runs on the event
 * dispatch thread through run and edt, while waitFor polls for results of background work. Each
 * test ends by returning to the explorer view, so the next one starts there, and the class-level
 * timeout applies to each test.
 */
package se.dradedex.explorer;

import static org.junit.jupiter.api.Assertions.*;
import static se.dradedex.explorer.ExplorerHarness.*;

import java.awt.Component;
import java.awt.event.*;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

import javax.swing.*;
import javax.swing.text.JTextComponent;

import com.sun.net.httpserver.HttpServer;

import javafx.application.Platform;
import javafx.scene.control.Button;

import net.milenix.filterManager.FilterList;
import net.milenix.filters.*;

import org.junit.jupiter.api.*;

import se.dradedex.milenix.*;

/** Edit mode through the main window. */
@Timeout(value = 2, unit = TimeUnit.MINUTES)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class EditModeJobsTest {
    static MileNixFrame frame;
    static MileNixExplorer ex;
    static JEditPanel editor;

    @BeforeAll
    static void startWindow() throws Exception {
        frame = start("a.jpg", "b.jpg", "c.jpg");
        ex = frame.albumExplorer;
        editor = ex.editor;
    }

    /**
     * Invalidates the root so that files written since the window started are found, shows the
     * root, and opens the named object in the edit view. The assertSame, run after returning from
     * the event thread, checks that the editor took that object.
     */
    static AlbumObject edit(String name) throws Exception {
        AlbumObject ao = edt(() -> {
            ex.getRootFolder().invalidate();
            ex.viewFolder(ex.getRootFolder());
            AlbumObject o = ex.getRootFolder().getChild(name);
            ex.setEditView(o);
            return o;
        });
        assertSame(ao, editor.getAO());
        return ao;
    }

    /** Types into a field as the user does: focus, change, leave. */
    static void type(Component field, Runnable change) {
        // Calls the field's focus listeners directly around the change, so code that reacts to
        // focus loss sees the edit without the window having real focus.
        for (FocusListener l : field.getFocusListeners()) l.focusGained(new FocusEvent(field, FocusEvent.FOCUS_GAINED));
        change.run();
        for (FocusListener l : field.getFocusListeners()) l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
    }

    @Test
    @Order(1)
    void stepThroughPropertiesAndComment() throws Exception {
        run(() -> ex.viewFolder(ex.getRootFolder()));
        // The second thumbnail's name is kept to check that nextImageAction steps to it.
        String second = edt(() -> ((MileNixObject) ex.explorer.getComponent(1)).ao.getName());
        AlbumObject first = edit(edt(() -> ((MileNixObject) ex.explorer.getComponent(0)).ao.getName()));
        JPropertyPanel props = editor.propertyPanel;
        List<JTextComponent> f = new ArrayList<>(); // name, title, date, time
        // add always returns true, so the predicate is always false, find never stops, and every
        // text component of the panel is collected into f in tree order.
        find(props, JTextComponent.class, t -> !f.add(t));
        run(() -> {
            props.rating.changeValue(4);
            // The flag button is found by its tool tip, which must equal Green's toString.
            find(props.flag, JToggleButton.class, b -> b.getToolTipText().equals(Flag.Green.toString())).doClick();
            f.get(1).setText("Harbour");
            type(f.get(2), () -> f.get(2).setText("1/2/20"));
            props.userVariablesTable.putAll(Map.of("photographer", "Ann"));
            // The table was already filled by putAll, and the empty change only runs the focus
            // cycle around it.
            type(props.userVariablesTable, () -> { });
            find(editor.commentPanel, JTextArea.class).setText("Morning light");
            editor.nextImageAction.actionPerformed(null); // saves, then steps
        });
        assertEquals(second, editor.getAO().getName());
        assertEquals(4, first.getRating());
        assertEquals(Flag.Green, first.getFlag());
        assertEquals("Harbour", first.getTitle());
        assertEquals("Morning light", first.getComment());
        assertEquals(Map.of("photographer", "Ann"), first.getProperties().get("userVariables"));
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(first.getFile().lastModified());
        // Only the year is checked, so it does not matter whether "1/2/20" is read day-first or
        // month-first.
        assertEquals(2020, cal.get(Calendar.YEAR));
        run(() -> editor.previousImageAction.actionPerformed(null));
        assertSame(first, editor.getAO());
        assertEquals("Harbour", f.get(1).getText());
        // The first object has nothing before it, so stepping back to it disables
        // previousImageAction.
        assertFalse(editor.previousImageAction.isEnabled());
        run(ex::setExplorerView);
    }

    /**
     * Looks a tool up by NAME among both the tool and the effect actions; a missing name fails the
     * test and is named in the error.
     */
    static Action tool(String name) {
        for (Action[] list : new Action[][] { editor.toolActions.toolActions, editor.toolActions.effectActions })
            for (Action a : list)
                if (name.equals(a.getValue(Action.NAME))) return a;
        throw new AssertionError(name);
    }

    static FilterList stored(AlbumObject ao) {
        // Invalidates first so that the properties are read afresh instead of coming from the
        // object's earlier state.
        ao.invalidate();
        return (FilterList) ao.getProperties().get("filterList");
    }

    @Test
    @Order(4)
    void effectsWithUndoAppliedWhenMaking() throws Exception {
        AlbumObject ao = edit("c.jpg");
        // The tool needs the loaded image, so this waits up to 20 seconds until there is an image
        // and loading has stopped.
        waitFor(() -> editor.filterManager.getImage() != null && !editor.imageLoadingProperty().get(), 20);
        run(() -> tool(new GrayScaleFilterPlugin().getName()).actionPerformed(null));
        press(editor, Msg.get("apply"));
        // Position 1 means one applied filter, the grayscale; the cancelled crop afterwards must
        // not add a second entry.
        assertEquals(1, stored(ao).getPosition());
        assertTrue(stored(ao).getFilters().get(0) instanceof GrayScaleFilterPlugin);
        run(() -> tool(new CroppingFilterPlugin().getName()).actionPerformed(null));
        press(editor, Msg.get("cancel"));
        assertEquals(1, stored(ao).getFilters().size(), "a cancelled tool leaves the list");

        run(() -> editor.toolActions.undoAction.actionPerformed(null));
        // Undo moves the position back to 0 while the filter stays in the list, and redo moves it
        // back to 1.
        assertEquals(0, stored(ao).getPosition());
        run(() -> editor.toolActions.redoAction.actionPerformed(null));
        assertEquals(1, stored(ao).getPosition());

        // Making the album renders the stored effect into the image
        int p = new AlbumImage(ao.getFile(), frame.engine).applyFilters(1).getBufferedImage().getRGB(40, 30);
        // Point (40, 30) lies outside the white 16x16 corner, in the colour drawn from the file
        // name, so equal red, green and blue show that the grayscale filter was applied.
        assertTrue((p >> 16 & 0xff) == (p & 0xff) && (p >> 8 & 0xff) == (p & 0xff), Integer.toHexString(p));
        run(ex::setExplorerView);
    }

    @Test
    @Order(3)
    void videoFrameTrimAndPlayerSnapshot() throws Exception {
        File video = new File(images, "clip.mp4");
        // Needs ffmpeg on the PATH. It writes a 3-second 160x120 clip at 10 frames a second into
        // the images folder and must exit with 0.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=duration=3:size=160x120:rate=10", "-pix_fmt", "yuv420p", video.getPath()).inheritIO().start().waitFor());
        AlbumObject ao = edit("clip.mp4");
        TimeCode duration = (TimeCode) ao.getProperties().get("videoDuration");
        assertTrue(editor.timeSlider.isVisible() && editor.clipSlider.isVisible());

        // The slider's value 1500 is stored as videoPosition 1500 ms, and the representing image
        // file is written for that frame.
        run(() -> editor.timeSlider.setValue(1500)); // the thumbnail's frame
        assertEquals(TimeCode.fromMillis(1500), ao.getProperties().get("videoPosition"));
        File rep = ao.getRepresentingImageFile();
        waitFor(rep::exists, 20);

        // Trimming: drag the clip slider's start thumb
        JComponent s = editor.clipSlider;
        int y = s.getHeight() / 2, w = s.getWidth();
        run(() -> {
            // Presses at x=2 on the start thumb and drags it to a third of the width. Trimming the
            // start must shorten the length by the same amount: for a 3000 ms clip, a start of
            // 1000 ms leaves a length of 2000 ms.
            for (int[] e : new int[][] { { MouseEvent.MOUSE_PRESSED, 2 }, { MouseEvent.MOUSE_DRAGGED, w / 3 }, { MouseEvent.MOUSE_RELEASED, w / 3 } })
                s.dispatchEvent(new MouseEvent(s, e[0], 0, 0, e[1], y, 1, false, MouseEvent.BUTTON1));
        });
        waitFor(() -> ao.getProperties().get("videoClipStart") != null, 20);
        long start = ((TimeCode) ao.getProperties().get("videoClipStart")).asMillis();
        assertTrue(start > 0);
        assertEquals(duration.asMillis(), start + ((TimeCode) ao.getProperties().get("videoClipLength")).asMillis());

        // A double click opens the video player; its button makes the shown frame the thumbnail
        rep.setLastModified(0);
        run(() -> editor.imagePanel.dispatchEvent(new MouseEvent(editor.imagePanel, MouseEvent.MOUSE_CLICKED, 0, 0, 20, 20, 2, false, MouseEvent.BUTTON1)));
        CompletableFuture<String> fired = new CompletableFuture<>();
        // JavaFX lookups must run on the FX thread. A future completes only once, so the final
        // complete(null) counts only when no button was fired, and the assertion then fails with
        // null.
        Platform.runLater(() -> {
            for (javafx.stage.Window win : javafx.stage.Window.getWindows())
                for (javafx.scene.Node n : win.getScene().getRoot().lookupAll(".button"))
                    if (Msg.get("edit.useAsThumbnail").equals(((Button) n).getText())) {
                        ((Button) n).fire();
                        fired.complete(((javafx.stage.Stage) win).getTitle());
                    }
            fired.complete(null);
        });
        assertEquals("clip.mp4", fired.get(10, TimeUnit.SECONDS));
        waitFor(() -> rep.lastModified() > 0, 10);
        run(ex::setExplorerView);
    }

    @Test
    @Order(2)
    void webLocationObjects() throws Exception {
        // Port 0 gives a free port. /moved answers 302 with the relative Location /third and no
        // body (-1); any other path gets a small HTML page with a title.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            if (x.getRequestURI().getPath().equals("/moved")) {
                x.getResponseHeaders().add("Location", "/third");
                x.sendResponseHeaders(302, -1);
                x.close();
                return;
            }
            byte[] b = "<html><head><title>Shop</title></head></html>".getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The .webloc file is written before edit, whose invalidation makes it appear among
            // the root's children.
            new WebLocation(base + "/first").writeToFile(new File(images, "shop.webloc"));
            AlbumObject ao = edit("shop.webloc");
            JWebLocationEditPanel panel = (JWebLocationEditPanel) editor.customUI;
            assertEquals(base + "/first", panel.getTargetURL());
            // A new address entered in the panel is written to the object's file
            JTextField field = find(panel, JTextField.class);
            // postActionEvent fires the field's action listeners as pressing Enter would.
            run(() -> { field.setText(base + "/second"); field.postActionEvent(); });
            waitFor(() -> {
                try { return new WebLocation(ao.getFile()).getUrl().toString().equals(base + "/second"); } catch (Exception e) { return false; }
            }, 20);
            // A redirect to a relative address is followed from the address that gave it
            JButton update = find(panel, JButton.class);
            // The next address is entered only once the button shows its update text.
            waitFor(() -> Msg.get("edit.update").equals(update.getText()), 20);
            run(() -> { field.setText(base + "/moved"); field.postActionEvent(); });
            waitFor(() -> {
                try { return new WebLocation(ao.getFile()).getUrl().toString().equals(base + "/third"); } catch (Exception e) { return false; }
            }, 20);
            run(ex::setExplorerView);
        } finally {
            // The server is stopped with no delay even when an assertion above fails.
            server.stop(0);
        }
    }
}
