/*
 * Drives one running main window's explorer through user jobs: adding files by drop, chooser and
 * web address, linking onto a folder, reordering and moving with undo, dropping tags, zoom,
 * selection, hiding, ordering, filtering, labels and renaming, album info and the slideshow. The
 * window is started once before all tests, and its explorer and thumbnail panel are kept in static
 * fields. The tests therefore share that window and run in their fixed @Order sequence, each
 * starting from a folder of its own. Helpers read the panel's visible thumbnails as a comma-joined
 * list of names and find a thumbnail by name. The class-level timeout bounds every test to two
 * minutes.
 */
package se.dradedex.explorer;

import static org.junit.jupiter.api.Assertions.*;
import static se.dradedex.explorer.ExplorerHarness.*;

import java.awt.*;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.io.File;
import java.util.*;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.*;

import org.junit.jupiter.api.*;

import se.dradedex.component.tags.TagsTransferable;
import se.dradedex.milenix.*;

/** The explorer's jobs through the main window. */
@Timeout(value = 2, unit = TimeUnit.MINUTES)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ExplorerJobsTest {
    /**
     * Shared by every test: the window started once, its album explorer and that explorer's
     * thumbnail panel.
     */
    static MileNixFrame frame;
    static MileNixExplorer ex;
    static JExplorerPanel panel;

    @BeforeAll
    static void startWindow() throws Exception {
        frame = start();
        ex = frame.albumExplorer;
        panel = ex.explorer;
    }

    /**
     * Joins the album object names of the visible components in component order, so hidden
     * thumbnails (such as excluded ones while hiding is on) drop out. Every component is cast to
     * MileNixObject, so any other child in the array throws ClassCastException.
     */
    static String names(Component[] comps) {
        return Arrays.stream(comps).filter(Component::isVisible).map(c -> ((MileNixObject) c).ao.getName()).collect(Collectors.joining(","));
    }

    /**
     * The panel's children are read through the harness's edt call; their order is the display
     * order that the ordering checks compare against.
     */
    static String shown() throws Exception {
        return edt(() -> names(panel.getComponents()));
    }

    /**
     * Sorting makes the filter checks independent of the folder's ordering. An empty view still
     * gives "", because "".split(",") is one empty string, which joins back to "".
     */
    static String sorted() throws Exception {
        return Arrays.stream(shown().split(",")).sorted().collect(Collectors.joining(","));
    }

    /**
     * Looks the name up among the children of the folder currently in view, so it finds only
     * thumbnails of that folder.
     */
    static MileNixObject thumb(String name) throws Exception {
        return edt(() -> ex.getMileNixObject(ex.getCurrentFolder().getChild(name)));
    }

    /**
     * Middle of a component in its parent's coordinates, used as a drop point on a thumbnail; e.g.
     * x 100 and width 80 give x 140.
     */
    static Point center(Component c) {
        return new Point(c.getX() + c.getWidth() / 2, c.getY() + c.getHeight() / 2);
    }

    @Test
    @Order(6)
    void addFilesByDropMenuLinkAndUrl() throws Exception {
        AlbumObject f = folder("add");
        // Source files sit outside the album folder, so copying and linking can be told apart by
        // what ends up on disk.
        File src = new File(dir, "outside");
        src.mkdirs();
        File n1 = jpeg(new File(src, "n1.jpg")), n2 = jpeg(new File(src, "n2.jpg")), l = jpeg(new File(src, "l.jpg"));

        // Dropped files: asked how to add them, then copied with the copy progress dialog
        drop(panel, new Point(5, 5), files(List.of(n1, n2)), DnDConstants.ACTION_COPY);
        // Answers the add-method question with Copy, then waits for both the copied file on disk
        // and its album child.
        press(window(JDialog.class, 10), Config.FileAddMethod.COPY.toString());
        waitFor(() -> new File(f.getFile(), "n2.jpg").isFile() && f.getChild("n2.jpg") != null, 20);
        // Copying leaves the source in place.
        assertTrue(n1.exists());
        assertEquals("n1.jpg,n2.jpg", shown());

        // The Add menu's file chooser, answered with "link": the file stays where it is
        SwingUtilities.invokeLater(() -> ex.addFromDiskAction.actionPerformed(null));
        JDialog chooser = window(JDialog.class, 10);
        run(() -> { JFileChooser fc = find(chooser, JFileChooser.class); fc.setSelectedFiles(new File[] { l }); fc.approveSelection(); });
        press(window(JDialog.class, 10), Config.FileAddMethod.LINK.toString());
        waitFor(() -> f.getChild("l.jpg") != null, 10);
        // A linked file is a child of the folder, but no file is written into it.
        assertTrue(f.getChild("l.jpg").isLink());
        assertFalse(new File(f.getFile(), "l.jpg").exists());

        // A dropped web address becomes a web location object
        drop(panel, new Point(5, 5), new StringSelection("http://127.0.0.1:9/page"), DnDConstants.ACTION_COPY);
        // orElseThrow fails the test if the drop made no .webloc child.
        AlbumObject web = f.getChildren().stream().filter(ao -> ao.getName().endsWith(".webloc")).findFirst().orElseThrow();
        assertEquals(Category.webLocation, web.getCategory());
        assertTrue(shown().contains(web.getName()));

        // The Add menu's web location: the address typed is looked up, then kept in the folder
        com.sun.net.httpserver.HttpServer site = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", x -> { x.sendResponseHeaders(200, 0); x.close(); });
        site.start();
        try {
            // Opens the Add menu button; its popup item is then found in the layered pane by its
            // action.
            run(() -> find(ex.topPanel, se.dradedex.component.JMenuButton.class).doClick());
            JMenuItem item = edt(() -> find(frame.getLayeredPane(), JMenuItem.class, i -> i.getAction() == ex.addWebLocationAction));
            SwingUtilities.invokeLater(item::doClick);
            JDialog d = window(JDialog.class, 10);
            // The address is typed without a scheme and the field's action is fired; the test then
            // waits for OK to become enabled before pressing it.
            run(() -> { JTextField t = find(d, JTextField.class); t.setText("127.0.0.1:" + site.getAddress().getPort() + "/trip"); t.postActionEvent(); });
            waitFor(() -> find(d, JButton.class, b -> Msg.get("ok").equals(b.getText())).isEnabled(), 10);
            press(d, Msg.get("ok"));
            // Two web locations by now: the dropped one and this one.
            waitFor(() -> f.getChildren().stream().filter(ao -> ao.getCategory() == Category.webLocation).count() == 2, 10);
        } finally {
            // Stopped with no delay, even when a step above fails.
            site.stop(0);
        }
    }

    @Test
    @Order(7)
    void linkDroppedOnFolderThumbnail() throws Exception {
        AlbumObject f = folder("linkdrop");
        // The sub folder is made and the parent viewed in one event-thread step, so sub's
        // thumbnail exists before the drop aims at it.
        AlbumObject sub = edt(() -> { AlbumObject s = f.createFolder("sub"); ex.viewFolder(f); return s; });
        File l = jpeg(new File(dir, "ln.jpg"));
        // ACTION_LINK onto the folder thumbnail adds the file to that folder, not to the one in
        // view.
        drop(panel, center(thumb("sub")), files(List.of(l)), DnDConstants.ACTION_LINK);
        waitFor(() -> sub.getChild("ln.jpg") != null, 10);
        AlbumObjectProperties props = sub.getChild("ln.jpg").getProperties();
        props.put("place", "harbour");
        props.store();
        // Invalidated after the store, so the values checked below must come back from what was
        // stored and not only from the object just changed.
        run(sub::invalidate);
        assertTrue(sub.getChild("ln.jpg").isLink());
        assertEquals("harbour", sub.getChild("ln.jpg").getProperties().get("place"), "the link's settings stay in the folder it was dropped on");
    }

    @Test
    @Order(5)
    void reorderMoveUndoAndDropTags() throws Exception {
        AlbumObject f = folder("move", "p.jpg", "q.jpg", "r.jpg");
        AlbumObject sub = edt(() -> { AlbumObject s = f.createFolder("sub"); ex.viewFolder(f); return s; });
        // Finds the last picture: remove ",sub", then keep what follows the last comma; e.g.
        // "p.jpg,q.jpg,r.jpg,sub" becomes "p.jpg,q.jpg,r.jpg", then "r.jpg".
        String before = shown(), last = before.replace(",sub", "").replaceAll(".*,", "");

        // Dragging the last picture before the first thumbnail reorders the folder for good
        run(() -> { try { thumb(last).setSelected(true); } catch (Exception e) { throw new RuntimeException(e); } });
        startDrag(panel);
        Component first = panel.getComponent(0);
        // Dropped 2 pixels inside the first thumbnail's corner, which places the picture before
        // that thumbnail.
        drop(panel, new Point(first.getX() + 2, first.getY() + 2), new MileNixTransferable(List.of(f.getChild(last))), DnDConstants.ACTION_MOVE);
        edt(() -> null);
        // The last picture moves to the front: "p.jpg,q.jpg,r.jpg,sub" gives
        // "r.jpg,p.jpg,q.jpg,sub".
        String expected = last + "," + before.replace("," + last, "");
        assertEquals(expected, shown(), "from " + before);
        // The folder's own child order must match the view, and its ordering switches to custom.
        assertEquals(expected, f.getChildren().stream().map(AlbumObject::getName).collect(Collectors.joining(",")));
        assertEquals(AlbumObject.Ordering.custom, f.getOrdering());

        // Dropped on a folder it moves there; undo and redo
        MileNixObject p = thumb("p.jpg");
        // Selects p alone, so the drag carries only it.
        run(() -> { for (Component c : panel.getComponents()) ((MileNixObject) c).setSelected(c == p); });
        startDrag(panel);
        drop(panel, center(thumb("sub")), new MileNixTransferable(List.of(p.ao)), DnDConstants.ACTION_MOVE);
        assertTrue(new File(sub.getFile(), "p.jpg").exists());
        // Undo puts the file back in the parent folder; redo moves it into sub again.
        run(() -> frame.undoHandler.getUndoAction().actionPerformed(null));
        assertTrue(new File(f.getFile(), "p.jpg").exists());
        run(() -> frame.undoHandler.getRedoAction().actionPerformed(null));
        assertTrue(new File(sub.getFile(), "p.jpg").exists());

        // Tags dropped on a thumbnail become its keywords
        drop(panel, center(thumb("q.jpg")), new TagsTransferable(List.of("beach", "sun")), DnDConstants.ACTION_COPY);
        // Spaces are stripped, so only the two tags and their order are compared.
        assertEquals("beach,sun", f.getChild("q.jpg").getKeywords().replace(" ", ""));
    }

    @Test
    @Order(2)
    void refreshZoomSelectViewOptionsOrderBy() throws Exception {
        AlbumObject f = folder("view", "b.jpg", "A.jpg", "c.jpg");
        // d.jpg is written straight to disk without the album knowing, so only the refresh can
        // bring it into view.
        jpeg(new File(f.getFile(), "d.jpg")); // put there behind the program's back
        run(() -> ex.refreshAction.actionPerformed(null));
        // A failing read counts as not yet, so the wait keeps retrying.
        waitFor(() -> { try { return shown().contains("d.jpg"); } catch (Exception e) { return false; } }, 10);

        // The width before zooming is the baseline that reset must restore.
        int width = panel.getIconBounds().width;
        run(() -> ex.zoomInAction.actionPerformed(null));
        assertTrue(panel.getIconBounds().width > width);
        run(() -> ex.resetZoomAction.actionPerformed(null));
        assertEquals(width, panel.getIconBounds().width);

        run(() -> ex.selectAllAction.actionPerformed(null));
        // Four pictures are shown (d.jpg included), so all four get selected; inverting leaves
        // none.
        assertEquals(4, panel.listSelectedAlbumObjects().size());
        run(() -> ex.invertSelectionAction.actionPerformed(null));
        assertEquals(0, panel.listSelectedAlbumObjects().size());

        // View option "hide excluded"
        MileNixObject c = thumb("c.jpg");
        // Selects c, excludes it and turns hiding on; the second click after the checks turns
        // hiding off again for the later tests.
        run(() -> { c.setSelected(true); ex.excludeSelectedAction.actionPerformed(null); ex.hideExcludedMenuItem.doClick(); });
        assertFalse(f.getChild("c.jpg").isIncluded());
        assertFalse(shown().contains("c.jpg"));
        run(() -> ex.hideExcludedMenuItem.doClick());

        // Order by name from the menu, then reversed
        JMenu menu = new JMenu();
        // A detached JMenu is filled with the ordering items and its popup searched by label, so
        // the menu bar is not needed.
        run(() -> ex.populateOrderingSubMenu(menu));
        Container items = menu.getPopupMenu();
        press(items, Msg.get("ordering.name"));
        edt(() -> null);
        assertEquals("A.jpg,b.jpg,c.jpg,d.jpg", shown());
        press(items, Msg.get("ordering.reverse"));
        edt(() -> null);
        // Reverse flips the name order just shown.
        assertEquals("d.jpg,c.jpg,b.jpg,A.jpg", shown());
    }

    /** Chooses what thumbnails are labelled with, then types a label on x.jpg's thumbnail. */
    static void typeLabel(Config.LabelType type, String text) throws Exception {
        // get() fails if no label-type item has the type's text. The wait lets x.jpg's thumbnail
        // gain an AbstractEditor before it is used.
        run(() -> ex.createLabelTypeItems().stream().filter(i -> i.getText().equals(type.toString())).findFirst().get().doClick());
        waitFor(() -> { try { return thumb("x.jpg").editor instanceof AbstractEditor; } catch (Exception e) { return false; } }, 10);
        AbstractEditor e = (AbstractEditor) thumb("x.jpg").editor;
        // Editing is turned on, the text set and editing turned off in one event-thread step,
        // which commits the text as that label.
        run(() -> { e.setEditing(true); e.editArea.setText(text); e.setEditing(false); });
    }

    @Test
    @Order(4)
    void labelsOnThumbnails() throws Exception {
        AlbumObject f = folder("labels", "x.jpg");
        typeLabel(Config.LabelType.title, "Sunset");
        assertEquals("Sunset", f.getChild("x.jpg").getTitle());
        typeLabel(Config.LabelType.caption, "At the beach");
        assertEquals("At the beach", f.getChild("x.jpg").getComment());
        typeLabel(Config.LabelType.keywords, "sea, sky");
        assertEquals("sea, sky", f.getChild("x.jpg").getKeywords());

        MileNixObject x = thumb("x.jpg");
        // Renaming with a bare name keeps the extension: "evening" becomes evening.jpg.
        run(() -> { x.setRenaming(); ((AbstractEditor) x.editor).editArea.setText("evening"); x.setEditing(false); });
        assertTrue(new File(f.getFile(), "evening.jpg").exists(), "the extension is kept");
        assertNotNull(f.getChild("evening.jpg"));
        MileNixObject e = thumb("evening.jpg");
        // An empty name brings up a dialog, so this step is posted rather than run, leaving the
        // test free to find that dialog and close it.
        SwingUtilities.invokeLater(() -> { e.setRenaming(); ((AbstractEditor) e.editor).editArea.setText(""); e.setEditing(false); });
        run(window(JDialog.class, 10)::dispose);
        assertTrue(new File(f.getFile(), "evening.jpg").exists(), "an empty name is refused");
    }

    static void keywords(String text) throws Exception {
        run(() -> ex.filterBar.keywordsField.setText(text));
        Thread.sleep(600); // the filter follows typing after a pause
        // Without the sleep, the caller could read the view before the filter has applied the
        // text.
        edt(() -> null);
    }

    @Test
    @Order(3)
    void filterBarRulesAndAddressBar() throws Exception {
        // Each picture gets a different rating, flag and keywords, so each filter below keeps a
        // different subset.
        AlbumObject f = folder("filter", "r0.jpg", "r3.jpg", "r5.jpg", "red.jpg");
        f.getChild("r3.jpg").setRating(3);
        f.getChild("r5.jpg").setRating(5);
        f.getChild("red.jpg").setFlag(Flag.Red);
        f.getChild("r3.jpg").setKeywords("cat, dog");
        f.getChild("r5.jpg").setKeywords("bird");
        f.getChild("red.jpg").setKeywords("cat");
        JMenu view = edt(() -> find(frame.getJMenuBar(), JMenu.class, m -> Msg.get("ui.view").equals(m.getText())));
        // The Filter bar item is found through the real View menu by its action and clicked as a
        // user would.
        JMenuItem filterBarItem = find(view.getPopupMenu(), JMenuItem.class, i -> i.getAction() == ex.filterBarAction);
        run(filterBarItem::doClick);
        assertTrue(ex.filterBar.isVisible(), "View › Filter bar opens it");
        List<JToggleButton> b = new ArrayList<>(); // six stars (0 = unrated), then the flags
        // The predicate is always false, because add returns true and is negated. find therefore
        // never stops on a match and visits every toggle button, which collects them in b in the
        // order found.
        find(ex.filterBar, JFilterBar.JPlainToggleButton.class, t -> !b.add(t));
        String all = "r0.jpg,r3.jpg,r5.jpg,red.jpg";
        assertEquals(all, sorted());
        // Star buttons sit at the index of their rating, so b.get(3) is three stars.
        run(() -> b.get(3).doClick());
        assertEquals("r3.jpg", sorted());
        run(() -> b.get(5).doClick());
        assertEquals("r3.jpg,r5.jpg", sorted(), "selected stars are alternatives");
        // Turns 3 and 5 stars off, then turns on unrated (index 0) and the red flag, which sits
        // after the six stars at 6 plus the flag's ordinal.
        run(() -> { b.get(3).doClick(); b.get(5).doClick(); b.get(0).doClick(); b.get(6 + Flag.Red.ordinal()).doClick(); });
        assertEquals("red.jpg", sorted(), "unrated and flagged red");
        run(() -> ex.filterBar.resetFilterAction.actionPerformed(null));
        assertEquals(all, sorted());
        keywords("CAT+dog, bird"); // '+' binds closer than ','
        // r3 has both cat and dog, and r5 has bird; red.jpg has cat without dog, so it fails the +
        // group. "CAT" still matches "cat".
        assertEquals("r3.jpg,r5.jpg", sorted());
        keywords("cat");
        assertEquals("r3.jpg,red.jpg", sorted());
        keywords(",");
        // A lone comma leaves only empty alternatives and shows nothing, while empty text below
        // shows everything.
        assertEquals("", sorted());
        keywords("");
        assertEquals(all, sorted());
        // The 5-star toggle is left on while the bar closes, so the check shows that closing drops
        // filtering, not merely an empty filter.
        run(() -> { b.get(5).doClick(); filterBarItem.doClick(); });
        assertFalse(ex.filterBar.isVisible());
        assertEquals(all, sorted(), "a closed filter bar filters nothing");

        // The menu item toggles the bar, so it is clicked only when the bar is hidden.
        if (!ex.addressBar.isVisible()) run(() -> ex.addressBarMenuItem.doClick());
        assertTrue(ex.addressBar.isVisible());
        // The address bar shows the path of this test's folder, which is the folder in view.
        assertEquals(f.getFile().getPath(), find(ex.addressBar, JTextField.class).getText());
    }

    @Test
    @Order(1)
    void albumInfoAndSlideshow() throws Exception {
        folder("show", "s1.jpg", "s2.jpg");
        SwingUtilities.invokeLater(() -> ex.albumManager.infoAction.actionPerformed(null));
        JDialog info = window(JDialog.class, 20);
        // The file count is worked out separately from the root folder and must appear in the info
        // message between > and <.
        int total = MileNixUtilities.countCategories(ex.getRootFolder()).getFileCount();
        assertTrue(find(info, JOptionPane.class).getMessage().toString().contains(">" + total + "<"));
        run(info::dispose);

        SwingUtilities.invokeLater(() -> ex.slideShowAction.actionPerformed(null));
        JDialog show = window(JDialog.class, 20);
        assertTrue(show.isUndecorated());
        // The slideshow opens undecorated and fills the bounds of the screen the window is on.
        assertEquals(frame.getGraphicsConfiguration().getBounds().getSize(), show.getSize());
        run(show::dispose);
    }
}
