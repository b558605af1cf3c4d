/*
 * Organizes folders through the main window's organize menu and checks where files end up on disk,
 * then checks undo and the structure settings tab. Both tests share one frame started before them.
 * Each builds its own folder with folder(), shows it, and calls organize(), which opens the menu
 * entry's dialog, waits for OK to be enabled and confirms. The structure tab's choice is checked
 * through the root folder's properties.
 */
package se.dradedex.milenix.structure;

import static org.junit.jupiter.api.Assertions.*;
import static se.dradedex.explorer.ExplorerHarness.*;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import javax.swing.*;

import org.junit.jupiter.api.*;

import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.*;

/** Organizing through the main window: the organize menu's dialogs, undo, and the structure tab. */
@Timeout(value = 2, unit = TimeUnit.MINUTES)
public class OrganizeJobTest {
    static MileNixFrame frame;
    static MileNixExplorer ex;

    @BeforeAll
    static void startWindow() throws Exception {
        frame = start();
        ex = frame.albumExplorer;
    }

    /** Runs an organize menu entry on the current folder and presses OK once counting is done. */
    static void organize(String key) throws Exception {
        // A fresh menu filled with the organize entries; an entry is picked by its message text
        // followed by "...".
        JMenu menu = new JMenu();
        edt(() -> { ex.populateOrganizeMenu(menu); return null; });
        // The click opens a modal dialog, so it is posted to the event queue instead of run
        // synchronously.
        SwingUtilities.invokeLater(() -> find(menu.getPopupMenu(), JMenuItem.class, i -> i.getText().equals(Msg.get(key) + "...")).doClick());
        JOrganizeDialog d = window(JOrganizeDialog.class, 20);
        // okAction may still be null at first and becomes enabled once counting is done, so both
        // are checked.
        waitFor(() -> d.okAction != null && d.okAction.isEnabled(), 20);
        edt(() -> { d.okAction.actionPerformed(null); return null; });
        waitFor(() -> !d.isVisible(), 30);
        // An empty task on the event thread makes events queued before it complete before the test
        // inspects the disk.
        edt(() -> null);
    }

    @Test
    void groupByDateUndoAndStructureTab() throws Exception {
        AlbumObject f = folder("dates", "a.jpg", "b.jpg", "c.jpg");
        // Year, month counted from 1, and day; the month is lowered by one for GregorianCalendar,
        // so {2020, 12, 31} becomes 31 December 2020 at noon.
        int[][] dates = { { 2020, 12, 31 }, { 2021, 3, 5 }, { 2021, 3, 20 } };
        for (int i = 0; i < 3; i++)
            new File(f.getFile(), "abc".charAt(i) + ".jpg").setLastModified(new GregorianCalendar(dates[i][0], dates[i][1] - 1, dates[i][2], 12, 0).getTimeInMillis());
        edt(() -> { f.invalidate(); ex.viewFolder(f); return null; });
        organize("organize.byDate");
        // Pictures go into year/two-digit-month folders: December 2020 into 2020/12, and both
        // March 2021 pictures into 2021/03.
        assertTrue(new File(f.getFile(), "2020/12/a.jpg").exists());
        assertTrue(new File(f.getFile(), "2021/03/b.jpg").exists());
        assertTrue(new File(f.getFile(), "2021/03/c.jpg").exists());

        // One undo step puts every picture back
        edt(() -> { frame.undoHandler.getUndoAction().actionPerformed(null); return null; });
        for (String n : new String[] { "a.jpg", "b.jpg", "c.jpg" })
            assertTrue(new File(f.getFile(), n).exists(), n);

        // The structure tab keeps the chosen album structure in the root folder's properties
        JStructurePanel tab = find(frame.settingsWindow, JStructurePanel.class);
        AlbumObjectProperties props = ex.getRootFolder().getProperties();
        choose(tab, "structure.calendar");
        // Transformers are compared with equals, so a new instance matches the stored one;
        // mirroring the existing structure stores no transformer at all.
        assertEquals(new CalendarTransformer(), props.get("transformer"));
        choose(tab, "structure.alphabetical");
        assertEquals(new AlphabeticalTransformer(), props.get("transformer"));
        choose(tab, "structure.mirrorExisting");
        assertNull(props.get("transformer"));
    }

    static void choose(JComponent tab, String key) throws Exception {
        // Clicks the radio button whose text is the message for key.
        edt(() -> { find(tab, JRadioButton.class, r -> Msg.get(key).equals(r.getText())).doClick(); return null; });
    }

    @Test
    void groupByKeywordAndByPlace() throws Exception {
        AlbumObject f = folder("keywords", "x.jpg", "y.jpg", "z.jpg");
        // Two keywords nest one folder inside the other (beach/sun); a single keyword gives one
        // level.
        f.getChild("x.jpg").setKeywords("beach, sun");
        f.getChild("y.jpg").setKeywords("beach");
        organize("organize.byKeyword");
        assertTrue(new File(f.getFile(), "beach/sun/x.jpg").exists());
        assertTrue(new File(f.getFile(), "beach/y.jpg").exists());
        assertTrue(new File(f.getFile(), "z.jpg").exists(), "no keywords: stays");

        AlbumObject g = folder("places", "malmo.jpg", "oslo.jpg", "nowhere.jpg");
        // Latitude and longitude pairs, written to each picture's XMP before organizing.
        for (Object[] p : new Object[][] { { "malmo.jpg", 55.61, 13.0 }, { "oslo.jpg", 59.9, 10.75 } }) {
            XmpManager xmp = g.getChild((String) p[0]).getXmpManager();
            xmp.setGpsLatitude((Double) p[1]);
            xmp.setGpsLongitude((Double) p[2]);
            xmp.save();
        }
        organize("organize.byPlace");
        // The by-place run ends with a dialog reporting how many pictures had no position, here
        // the one in nowhere.jpg.
        JDialog told = window(JDialog.class, 10); // one picture without a position
        assertTrue(find(told, JOptionPane.class).getMessage().toString().contains("1"));
        edt(() -> { told.dispose(); return null; });
        // Folders are named country, then city, from the resolved place.
        assertTrue(new File(g.getFile(), "Sweden/Malmö/malmo.jpg").exists());
        assertTrue(new File(g.getFile(), "Norway/Oslo/oslo.jpg").exists());
        assertTrue(new File(g.getFile(), "nowhere.jpg").exists());

        // Flatten takes the pictures out of the two countries' folders and removes the emptied ones
        organize("organize.flatten");
        // After flatten the three pictures are direct children again, sorted by name for the
        // comparison.
        assertEquals("malmo.jpg,nowhere.jpg,oslo.jpg", g.getChildren().stream().map(AlbumObject::getName).sorted()
                .collect(java.util.stream.Collectors.joining(",")));
        assertFalse(new File(g.getFile(), "Sweden").exists() || new File(g.getFile(), "Norway").exists());
    }
}
