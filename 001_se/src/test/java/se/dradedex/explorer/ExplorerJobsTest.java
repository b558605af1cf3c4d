package se.dradedex.explorer;

import static org.junit.jupiter.api.Assertions.*;
import static se.dradedex.explorer.ExplorerHarness.*;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.dradedex.component.tags.TagsTransferable;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;

/** The explorer's jobs through the main window: J10-J14 and J20. */
@org.junit.jupiter.api.Timeout(value = 2, unit = java.util.concurrent.TimeUnit.MINUTES)
public class ExplorerJobsTest {
    static MileNixFrame frame;
    static MileNixExplorer ex;
    static JExplorerPanel panel;

    @BeforeAll
    static void startWindow() throws Exception {
        frame = start("a.jpg", "b.jpg", "c.jpg");
        ex = frame.albumExplorer;
        panel = ex.explorer;
    }

    /** A fresh folder of the project holding the given pictures, viewed in the explorer. */
    static AlbumObject folder(String name, String... pictures) throws Exception {
        AlbumObject root = ex.getRootFolder();
        return edt(() -> {
            AlbumObject f = root.createFolder(name);
            for (String p : pictures)
                jpeg(new File(f.getFile(), p));
            f.invalidate();
            ex.viewFolder(f);
            return f;
        });
    }

    static String shown() throws Exception {
        return edt(() -> Arrays.stream(panel.getComponents()).filter(Component::isVisible)
                .map(c -> ((MileNixObject) c).ao.getName()).collect(Collectors.joining(",")));
    }

    static MileNixObject thumb(String name) throws Exception {
        return edt(() -> ex.getMileNixObject(ex.getCurrentFolder().getChild(name)));
    }

    @Test
    void j10AddFilesByDropCopyLinkAndUrl() throws Exception {
        AlbumObject f = folder("add");
        File src = new File(dir, "outside");
        src.mkdirs();
        File n1 = jpeg(new File(src, "n1.jpg")), n2 = jpeg(new File(src, "n2.jpg")), l = jpeg(new File(src, "l.jpg"));

        // Dropped files are copied into the folder (with the copy progress dialog)
        drop(panel, new Point(5, 5), files(List.of(n1, n2)), DnDConstants.ACTION_COPY);
        press(window(JDialog.class, 10), Config.FileAddMethod.COPY.toString()); // asked how to add
        waitFor(() -> new File(f.getFile(), "n2.jpg").isFile() && f.getChild("n2.jpg") != null, 20);
        edt(() -> null);
        assertTrue(n1.exists(), "the original stays");
        assertEquals("n1.jpg,n2.jpg", shown());

        // Linking leaves the file where it is
        edt(() -> panel.handleFileAdd(new ArrayList<>(List.of(l)), DnDConstants.ACTION_LINK, true));
        assertTrue(f.getChild("l.jpg").isLink());
        assertFalse(new File(f.getFile(), "l.jpg").exists());

        // A dropped web address becomes a web location object
        drop(panel, new Point(5, 5), new StringSelection("http://127.0.0.1:9/page"), DnDConstants.ACTION_COPY);
        AlbumObject web = f.getChildren().stream().filter(ao -> ao.getName().endsWith(".webloc")).findFirst().orElseThrow();
        assertEquals(Category.webLocation, web.getCategory());
        assertFalse(web.isLink());
        assertTrue(shown().contains(web.getName()));
    }

    @Test
    void j11MoveReorderDropTagsUndo() throws Exception {
        AlbumObject f = folder("move", "p.jpg", "q.jpg", "r.jpg");
        AlbumObject sub = edt(() -> { AlbumObject s = f.createFolder("sub"); ex.viewFolder(f); return s; });
        String before = shown();

        // Reorder: drag the last picture before the first thumbnail
        String[] order = before.split(",");
        String last = order[order.length - 1].equals("sub") ? order[order.length - 2] : order[order.length - 1];
        edt(() -> { thumb(last).setSelected(true); return null; });
        startDrag(panel);
        MileNixObject first = (MileNixObject) panel.getComponent(0);
        drop(panel, new Point(first.getX() + 2, first.getY() + 2), new MileNixTransferable(List.of(f.getChild(last))), DnDConstants.ACTION_MOVE);
        edt(() -> null);
        assertEquals(AlbumObject.Ordering.custom, f.getOrdering());
        String expected = last + "," + before.replace("," + last, "");
        assertEquals(expected, shown(), "from " + before);
        assertEquals(expected, f.getChildren().stream().map(AlbumObject::getName).collect(Collectors.joining(",")), "the new order is kept");

        // Move into a folder by dropping on it, then undo and redo
        edt(() -> { for (Component c : panel.getComponents()) ((MileNixObject) c).setSelected(c == thumb("p.jpg")); return null; });
        startDrag(panel);
        MileNixObject target = thumb("sub");
        drop(panel, new Point(target.getX() + target.getWidth() / 2, target.getY() + target.getHeight() / 2),
                new MileNixTransferable(List.of(f.getChild("p.jpg"))), DnDConstants.ACTION_MOVE);
        assertTrue(new File(sub.getFile(), "p.jpg").exists());
        edt(() -> { frame.undoHandler.getUndoAction().actionPerformed(null); return null; });
        assertTrue(new File(f.getFile(), "p.jpg").exists());
        edt(() -> { frame.undoHandler.getRedoAction().actionPerformed(null); return null; });
        assertTrue(new File(sub.getFile(), "p.jpg").exists());

        // Tags dropped on a thumbnail become its keywords
        MileNixObject q = thumb("q.jpg");
        drop(panel, new Point(q.getX() + q.getWidth() / 2, q.getY() + q.getHeight() / 2),
                new TagsTransferable(List.of("beach", "sun")), DnDConstants.ACTION_COPY);
        assertEquals(List.of("beach", "sun"), Arrays.asList(f.getChild("q.jpg").getKeywords().split("\\s*,\\s*")));
    }

    @Test
    void j12RefreshZoomSelectViewOptionsOrderBy() throws Exception {
        AlbumObject f = folder("view", "b.jpg", "A.jpg", "c.jpg");
        // A file put there behind the program's back appears on refresh
        jpeg(new File(f.getFile(), "d.jpg"));
        edt(() -> { ex.refreshAction.actionPerformed(null); return null; });
        waitFor(() -> { try { return shown().contains("d.jpg"); } catch (Exception e) { return false; } }, 10);

        int width = panel.getIconBounds().width;
        edt(() -> { ex.zoomInAction.actionPerformed(null); return null; });
        assertTrue(panel.getIconBounds().width > width);
        edt(() -> { ex.resetZoomAction.actionPerformed(null); return null; });
        assertEquals(width, panel.getIconBounds().width);

        edt(() -> { ex.selectAllAction.actionPerformed(null); return null; });
        assertEquals(4, panel.listSelectedAlbumObjects().size());
        edt(() -> { ex.invertSelectionAction.actionPerformed(null); return null; });
        assertEquals(0, panel.listSelectedAlbumObjects().size());

        // Hide excluded: an excluded picture leaves the view
        edt(() -> { thumb("c.jpg").setSelected(true); ex.excludeSelectedAction.actionPerformed(null);
            ex.hideExcludedMenuItem.doClick(); return null; });
        assertFalse(f.getChild("c.jpg").isIncluded());
        assertFalse(shown().contains("c.jpg"));
        edt(() -> { ex.hideExcludedMenuItem.doClick(); return null; });

        // Order by name from the menu, then reversed
        JMenu menu = new JMenu();
        edt(() -> { ex.populateOrderingSubMenu(menu); item(menu, Msg.get("ordering.name")).doClick(); return null; });
        edt(() -> null);
        assertEquals("A.jpg,b.jpg,c.jpg,d.jpg", shown());
        edt(() -> { item(menu, Msg.get("ordering.reverse")).doClick(); return null; });
        edt(() -> null);
        assertEquals("d.jpg,c.jpg,b.jpg,A.jpg", shown());
    }

    static JMenuItem item(JMenu menu, String text) {
        for (Component c : menu.getMenuComponents())
            if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()))
                return (JMenuItem) c;
        throw new AssertionError("no menu item " + text);
    }

    /** Edits the label of a thumbnail as typing in it does. */
    static void typeLabel(MileNixObject jao, String text) throws Exception {
        edt(() -> {
            AbstractEditor e = (AbstractEditor) thumb(jao.ao.getName()).editor;
            e.setEditing(true);
            e.editArea.setText(text);
            e.setEditing(false);
            return null;
        });
    }

    void labelType(Config.LabelType type) throws Exception {
        edt(() -> {
            for (JMenuItem i : ex.createLabelTypeItems())
                if (i.getText().equals(type.toString())) i.doClick();
            return null;
        });
    }

    @Test
    void j13LabelsOnThumbnails() throws Exception {
        AlbumObject f = folder("labels", "x.jpg");
        labelType(Config.LabelType.title);
        typeLabel(thumb("x.jpg"), "Sunset");
        assertEquals("Sunset", f.getChild("x.jpg").getTitle());
        labelType(Config.LabelType.caption);
        typeLabel(thumb("x.jpg"), "At the beach");
        assertEquals("At the beach", f.getChild("x.jpg").getComment());
        labelType(Config.LabelType.keywords);
        typeLabel(thumb("x.jpg"), "sea, sky");
        assertEquals("sea, sky", f.getChild("x.jpg").getKeywords());

        // Renaming keeps the extension
        edt(() -> {
            MileNixObject jao = thumb("x.jpg");
            jao.setRenaming();
            ((AbstractEditor) jao.editor).editArea.setText("evening");
            jao.setEditing(false);
            return null;
        });
        assertTrue(new File(f.getFile(), "evening.jpg").exists());
        assertNotNull(f.getChild("evening.jpg"));
    }

    @Test
    void j14FilterBarAndAddressBar() throws Exception {
        AlbumObject f = folder("filter", "r0.jpg", "r3.jpg", "r5.jpg", "red.jpg");
        f.getChild("r3.jpg").setRating(3);
        f.getChild("r5.jpg").setRating(5);
        f.getChild("red.jpg").setFlag(Flag.Red);
        f.getChild("r3.jpg").setKeywords("cat, dog");
        f.getChild("r5.jpg").setKeywords("bird");
        f.getChild("red.jpg").setKeywords("cat");
        edt(() -> { ex.filterBarAction.putValue(javax.swing.Action.SELECTED_KEY, true); ex.filterBarAction.actionPerformed(null); return null; });
        List<javax.swing.JToggleButton> buttons = new ArrayList<>();
        collect(ex.filterBar, buttons);
        javax.swing.JToggleButton star0 = buttons.get(0), star3 = buttons.get(3), star5 = buttons.get(5);
        javax.swing.JToggleButton red = buttons.get(6 + Flag.Red.ordinal());

        assertEquals("r0.jpg,r3.jpg,r5.jpg,red.jpg", shown());
        // Selected stars are alternatives
        edt(() -> { star3.doClick(); return null; });
        assertEquals("r3.jpg", shown());
        edt(() -> { star5.doClick(); return null; });
        assertEquals("r3.jpg,r5.jpg", shown());
        // Rating and flag must both match; star 0 means unrated
        edt(() -> { star3.doClick(); star5.doClick(); star0.doClick(); red.doClick(); return null; });
        assertEquals("red.jpg", shown());
        edt(() -> { ex.filterBar.resetFilterAction.actionPerformed(null); return null; });
        assertEquals("r0.jpg,r3.jpg,r5.jpg,red.jpg", shown());
        // Keywords: '+' binds closer than ',' and case doesn't matter
        keywords("CAT+dog, bird");
        assertEquals("r3.jpg,r5.jpg", shown());
        keywords("cat");
        assertEquals("r3.jpg,red.jpg", shown());
        keywords(",");
        assertEquals("", shown());
        keywords("");
        assertEquals("r0.jpg,r3.jpg,r5.jpg,red.jpg", shown());
        // The filter bar closed shows all again
        edt(() -> { star5.doClick(); ex.filterBarAction.putValue(javax.swing.Action.SELECTED_KEY, false);
            ex.filterBarAction.actionPerformed(null); return null; });
        assertEquals("r0.jpg,r3.jpg,r5.jpg,red.jpg", shown());

        // The address bar shows the current folder's path
        if (!ex.addressBar.isVisible())
            edt(() -> { ex.addressBarMenuItem.doClick(); return null; });
        assertTrue(ex.addressBar.isVisible());
        javax.swing.JTextField address = find(ex.addressBar, javax.swing.JTextField.class);
        assertTrue(address.getText().endsWith("filter"), address.getText());
    }

    static void keywords(String text) throws Exception {
        edt(() -> { ex.filterBar.keywordsField.setText(text); return null; });
        Thread.sleep(600);
        edt(() -> null);
    }

    static void collect(java.awt.Container c, List<javax.swing.JToggleButton> out) {
        for (Component child : c.getComponents()) {
            if (child instanceof JFilterBar.JPlainToggleButton) out.add((javax.swing.JToggleButton) child);
            else if (child instanceof java.awt.Container) collect((java.awt.Container) child, out);
        }
    }

    @Test
    void j20AlbumInfoAndSlideshow() throws Exception {
        folder("show", "s1.jpg", "s2.jpg");
        javax.swing.SwingUtilities.invokeLater(() -> ex.albumManager.infoAction.actionPerformed(null));
        JDialog info = window(JDialog.class, 20);
        JOptionPane pane = find(info, JOptionPane.class);
        String text = String.valueOf(pane.getMessage());
        int total = edt(() -> se.dradedex.milenix.MileNixUtilities.countCategories(ex.getRootFolder()).getFileCount());
        assertTrue(text.contains(">" + total + "<"), text);
        edt(() -> { info.dispose(); return null; });

        javax.swing.SwingUtilities.invokeLater(() -> ex.slideShowAction.actionPerformed(null));
        JDialog show = window(JDialog.class, 20);
        assertTrue(show.isUndecorated());
        assertEquals(frame.getGraphicsConfiguration().getBounds().getSize(), show.getSize());
        edt(() -> { show.dispose(); return null; });
    }
}
