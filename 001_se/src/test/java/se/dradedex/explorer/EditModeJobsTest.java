package se.dradedex.explorer;

import static org.junit.jupiter.api.Assertions.*;
import static se.dradedex.explorer.ExplorerHarness.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.Action;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

import com.sun.net.httpserver.HttpServer;

import net.milenix.filterManager.FilterList;
import net.milenix.filters.CroppingFilterPlugin;
import net.milenix.filters.GrayScaleFilterPlugin;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import se.dradedex.milenix.AlbumImage;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.TimeCode;
import se.dradedex.milenix.WebLocation;

/** Edit mode through the main window: J15-J18. */
@Timeout(value = 2, unit = TimeUnit.MINUTES)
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

    static AlbumObject edit(String name) throws Exception {
        AlbumObject ao = edt(() -> {
            ex.viewFolder(ex.getRootFolder());
            AlbumObject o = ex.getRootFolder().getChild(name);
            ex.setEditView(o);
            return o;
        });
        assertSame(ao, editor.getAO());
        return ao;
    }

    static <T extends Component> void all(Container c, Class<T> cls, List<T> out) {
        for (Component child : c.getComponents()) {
            if (cls.isInstance(child)) out.add(cls.cast(child));
            if (child instanceof Container) all((Container) child, cls, out);
        }
    }

    static void focusEdit(Component field, Runnable change) {
        FocusEvent gained = new FocusEvent(field, FocusEvent.FOCUS_GAINED), lost = new FocusEvent(field, FocusEvent.FOCUS_LOST);
        for (FocusListener l : field.getFocusListeners()) l.focusGained(gained);
        change.run();
        for (FocusListener l : field.getFocusListeners()) l.focusLost(lost);
    }

    @Test
    void j15StepThroughPropertiesAndComment() throws Exception {
        List<AlbumObject> order = edt(() -> {
            List<AlbumObject> l = new ArrayList<>();
            for (Component c : ex.explorer.getComponents()) l.add(((MileNixObject) c).ao);
            return l;
        });
        AlbumObject first = edit(order.get(0).getName());
        JPropertyPanel props = editor.propertyPanel;
        List<JTextComponent> fields = new ArrayList<>();
        all(props, JPropertyPanel.JSmallTextField.class, new ArrayList<>());
        all(props, JTextComponent.class, fields);
        JTextArea comment = new ArrayList<JTextArea>() {{ all(editor.commentPanel, JTextArea.class, this); }}.get(0);
        edt(() -> {
            props.rating.changeValue(4);
            List<JToggleButton> flags = new ArrayList<>();
            all(props.flag, JToggleButton.class, flags);
            flags.get(Flag.Green.ordinal()).doClick();
            fields.get(1).setText("Harbour");                // title
            focusEdit(fields.get(2), () -> fields.get(2).setText("1/2/20")); // date, SHORT format
            props.userVariablesTable.putAll(Map.of("photographer", "Ann"));
            focusEdit(props.userVariablesTable, () -> { });
            comment.setText("Morning light");
            editor.nextImageAction.actionPerformed(null);     // saves, then steps
            return null;
        });
        assertSame(order.get(1), editor.getAO());
        assertEquals(4, first.getRating());
        assertEquals(Flag.Green, first.getFlag());
        assertEquals("Harbour", first.getTitle());
        assertEquals("Morning light", first.getComment());
        assertEquals(Map.of("photographer", "Ann"), first.getProperties().get("userVariables"));
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(first.getFile().lastModified());
        assertEquals(2020, cal.get(java.util.Calendar.YEAR));
        edt(() -> { editor.previousImageAction.actionPerformed(null); return null; });
        assertSame(first, editor.getAO());
        assertEquals("Harbour", fields.get(1).getText());
        assertFalse(editor.previousImageAction.isEnabled(), "no picture before the first");
        edt(() -> { ex.setExplorerView(); return null; });
    }

    static Action tool(String name) {
        for (Action[] list : new Action[][] { editor.toolActions.toolActions, editor.toolActions.effectActions })
            for (Action a : list)
                if (name.equals(a.getValue(Action.NAME))) return a;
        throw new AssertionError("no tool " + name);
    }

    static FilterList stored(AlbumObject ao) {
        ao.invalidate();
        return (FilterList) ao.getProperties().get("filterList");
    }

    @Test
    void j16EffectsWithUndoAppliedWhenMaking() throws Exception {
        AlbumObject ao = edit("c.jpg");
        waitFor(() -> editor.filterManager.getImage() != null && !editor.imageLoadingProperty().get(), 20);
        // Gray scale from the effects, applied with its Apply button
        edt(() -> { tool(new GrayScaleFilterPlugin().getName()).actionPerformed(null); return null; });
        press(editor, Msg.get("apply"));
        FilterList list = stored(ao);
        assertEquals(1, list.getPosition());
        assertTrue(list.getFilters().get(0) instanceof GrayScaleFilterPlugin);
        // A crop started and cancelled leaves the list as it was
        edt(() -> { tool(new CroppingFilterPlugin().getName()).actionPerformed(null); return null; });
        press(editor, Msg.get("cancel"));
        assertEquals(1, stored(ao).getFilters().size());

        edt(() -> { editor.toolActions.undoAction.actionPerformed(null); return null; });
        assertEquals(0, stored(ao).getPosition());
        assertTrue(editor.toolActions.redoAction.isEnabled());
        edt(() -> { editor.toolActions.redoAction.actionPerformed(null); return null; });
        assertEquals(1, stored(ao).getPosition());

        // Making the album renders the stored effect into the image
        BufferedImage made = new AlbumImage(ao.getFile(), frame.engine).applyFilters(1).getBufferedImage();
        int p = made.getRGB(40, 30);
        assertTrue((p >> 16 & 0xff) == (p & 0xff) && (p >> 8 & 0xff) == (p & 0xff), Integer.toHexString(p));
        edt(() -> { ex.setExplorerView(); return null; });
    }

    @Test
    void j17VideoFrameAndTrim() throws Exception {
        File video = new File(images, "clip.mp4");
        Process ff = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=duration=3:size=160x120:rate=10", "-pix_fmt", "yuv420p", video.getAbsolutePath()).inheritIO().start();
        assertEquals(0, ff.waitFor());
        edt(() -> { ex.getRootFolder().invalidate(); return null; });
        AlbumObject ao = edit("clip.mp4");
        TimeCode duration = (TimeCode) ao.getProperties().get("videoDuration");
        assertNotNull(duration);
        assertTrue(editor.timeSlider.isVisible() && editor.clipSlider.isVisible());

        // The thumbnail frame is chosen with the time slider
        edt(() -> { editor.timeSlider.setValue(1500); return null; });
        assertEquals(TimeCode.fromMillis(1500), ao.getProperties().get("videoPosition"));
        waitFor(() -> ao.getRepresentingImageFile() != null && ao.getRepresentingImageFile().exists(), 20);

        // Trimming: drag the clip slider's start thumb
        edt(() -> {
            int y = editor.clipSlider.getHeight() / 2, w = editor.clipSlider.getWidth();
            editor.clipSlider.dispatchEvent(new MouseEvent(editor.clipSlider, MouseEvent.MOUSE_PRESSED, 0, 0, 2, y, 1, false, MouseEvent.BUTTON1));
            editor.clipSlider.dispatchEvent(new MouseEvent(editor.clipSlider, MouseEvent.MOUSE_DRAGGED, 0, 0, w / 3, y, 1, false, MouseEvent.BUTTON1));
            editor.clipSlider.dispatchEvent(new MouseEvent(editor.clipSlider, MouseEvent.MOUSE_RELEASED, 0, 0, w / 3, y, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        waitFor(() -> ao.getProperties().get("videoClipStart") != null, 20);
        long start = ((TimeCode) ao.getProperties().get("videoClipStart")).asMillis();
        long length = ((TimeCode) ao.getProperties().get("videoClipLength")).asMillis();
        assertTrue(start > 0, "start " + start);
        assertEquals(duration.asMillis(), start + length);
        edt(() -> { ex.setExplorerView(); return null; });
    }

    @Test
    void j18WebLocationObjects() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] b = "<html><head><title>Shop</title></head><body>hi</body></html>".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            new WebLocation(base + "/first").writeToFile(new File(images, "shop.webloc"));
            edt(() -> { ex.getRootFolder().invalidate(); return null; });
            AlbumObject ao = edit("shop.webloc");
            se.dradedex.milenix.JWebLocationEditPanel panel = (se.dradedex.milenix.JWebLocationEditPanel) editor.customUI;
            assertEquals(base + "/first", panel.getTargetURL());

            // A new address typed in the panel is written to the object's file
            List<JTextComponent> fields = new ArrayList<>();
            all(panel, JTextComponent.class, fields);
            edt(() -> { fields.get(0).setText(base + "/second"); ((javax.swing.JTextField) fields.get(0)).postActionEvent(); return null; });
            waitFor(() -> {
                try { return new WebLocation(ao.getFile()).getUrl().toExternalForm().equals(base + "/second"); }
                catch (Exception e) { return false; }
            }, 20);
            edt(() -> { ex.setExplorerView(); return null; });
        } finally {
            server.stop(0);
        }
    }
}
