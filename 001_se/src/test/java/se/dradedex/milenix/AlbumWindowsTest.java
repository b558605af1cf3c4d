/*
 * Drives the running program's main window and its tool windows through Swing from the test
 * thread, with config and Java preferences kept in the test's own folders under the user's home.
 * start builds a project of two pictures, a user skin without a settings screen and a tool script.
 * It then launches the program on the project file and waits for it to be ready. The numbered
 * tests run in order on that one shared window, so later ones rely on state left by earlier ones,
 * such as the album made by order 1. Helpers run steps on the event thread and wait for the
 * result, poll conditions every 100 ms for about a minute, and find windows and components by
 * type. After each test any message still showing is closed.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import se.dradedex.util.IO;

/**
 * The album and tool windows of a running program: album settings (with make all),
 * preview, embed code, skins, preferences, console, tools, folders,
 * help, updates.
 */
@TestMethodOrder(OrderAnnotation.class)
@Timeout(90)
public class AlbumWindowsTest {
    /**
     * Every folder sits under the user's home and is named after this test class, so the folders
     * don't clash with other tests.
     */
    static final File HOME = new File(System.getProperty("user.home"));
    static final File WORK = new File(HOME, "work-AlbumWindowsTest");
    /**
     * The project's picture folder; the album is made into its album subfolder (OUT).
     */
    static final File PICS = new File(WORK, "pics");
    static final File CFG = new File(HOME, "cfg-AlbumWindowsTest");
    /**
     * The program's main window, set once in start and shared by all tests.
     */
    static MileNixFrame frame;

    static {
        // Set in a static block so these properties are in place before any program class can read
        // them, sending settings and preferences to the test folders.
        System.setProperty("milenix.config.dir", CFG.getPath());
        System.setProperty("java.util.prefs.userRoot", new File(HOME, "prefs-AlbumWindowsTest").getPath());
    }

    /**
     * Like Runnable, but the body may throw checked exceptions, which edt passes back to the test.
     */
    interface Step { void run() throws Exception; }

    /**
     * Runs a step on the event thread and waits, rethrowing its failure.
     */
    static void edt(Step s) throws Exception {
        on(() -> { s.run(); return null; });
    }

    /**
     * Runs the callable with invokeAndWait. The result and any exception leave the lambda through
     * one-element arrays, and the exception is thrown again on the calling thread, so an assertion
     * that fails on the event thread still fails the test.
     */
    static <T> T on(Callable<T> c) throws Exception {
        Object[] r = new Object[1];
        Exception[] e = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try { r[0] = c.call(); } catch (Exception ex) { e[0] = ex; }
        });
        if (e[0] != null) throw e[0];
        @SuppressWarnings("unchecked") T t = (T) r[0];
        return t;
    }

    /**
     * Checks the condition on the event thread up to 600 times with 100 ms pauses, about 60 s in
     * all, then fails naming what was awaited; the class-wide 90 s timeout still bounds each test.
     */
    static void until(String what, BooleanSupplier cond) throws Exception {
        for (int i = 0; i < 600; i++) {
            if (on(cond::getAsBoolean)) return;
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Depth-first search that also tests the root itself; it gives the first match in component
     * order, or null.
     */
    static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) return type.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                T t = find(child, type);
                if (t != null) return t;
            }
        return null;
    }

    /**
     * found[0] is overwritten with every window tested, so once anyMatch succeeds it holds the
     * window that matched on that poll.
     */
    static Window showing(String what, java.util.function.Predicate<Window> test) throws Exception {
        Window[] found = new Window[1];
        until(what, () -> java.util.Arrays.stream(Window.getWindows())
                .anyMatch(w -> w.isShowing() && test.test(found[0] = w)));
        return found[0];
    }

    static <T extends Window> T showing(Class<T> type) throws Exception {
        return type.cast(showing(type.getSimpleName(), type::isInstance));
    }

    static <T extends Component> T showingIn(Class<T> part) throws Exception {
        // Takes a showing window other than the main frame that contains such a component, then
        // returns the component found in it.
        return find(showing(part.getSimpleName(), w -> w != frame && find(w, part) != null), part);
    }

    /** Closes a showing message and gives its text, or null when none shows. */
    static String closeMessage() throws Exception {
        for (Window w : Window.getWindows()) {
            // Only showing windows are searched, so a message that was already closed but not
            // disposed isn't reported again.
            JOptionPane p = w.isShowing() ? find(w, JOptionPane.class) : null;
            if (p != null) {
                // The pane's value is set on the event thread, which ends its dialog as the user's
                // close button would.
                edt(() -> p.setValue(JOptionPane.CLOSED_OPTION));
                // String.valueOf turns a null message into the text "null", which the help checks
                // reject.
                return String.valueOf(p.getMessage());
            }
        }
        return null;
    }

    @BeforeAll
    static void start() throws Exception {
        // Deleting leftovers from an earlier run makes every run start from empty folders.
        IO.deleteDir(WORK);
        IO.deleteDir(CFG);
        PICS.mkdirs();
        // a user skin without settings screen but with a preview picture, and a tool script
        File plain = new File(CFG, "skins/Plain");
        plain.mkdirs();
        // Plain starts as a copy of Tiger. Removing onload.bsh and rewriting skin.properties
        // leaves it without the settings screen that order 4 expects to be absent.
        IO.copyDirectoryContent(new File("skins/Tiger"), plain, true);
        new File(plain, "onload.bsh").delete();
        Files.writeString(new File(plain, "skin.properties").toPath(), "title=Plain\nversion=1\n");
        // The skin's preview picture, which the skin chooser must load while its list is open.
        MakeAlbumTest.jpeg(new File(plain, "preview.jpg"), Color.GREEN, 80, 60);
        new File(CFG, "tools").mkdirs();
        // When run, the tool script stores the engine's directory as a global that order 7 reads
        // back to prove the script ran.
        Files.writeString(new File(CFG, "tools/Hello.bsh").toPath(),
                "se.dradedex.milenix.MileNix.setGlobal(\"tool\", engine.getDirectory());");
        for (int i = 0; i < 2; i++)
            MakeAlbumTest.jpeg(new File(PICS, "p" + i + ".jpg"), i == 0 ? Color.RED : Color.BLUE, 320, 240);
        // The project picks Tiger and an output folder named album, which makes OUT the album's
        // folder.
        Files.writeString(new File(PICS, MileNixFrame.PROJECT_FILE_NAME).toPath(), "skin=Tiger\noutputDirectory=album\n");
        MileNix.main(new String[] { new File(PICS, MileNixFrame.PROJECT_FILE_NAME).getPath() });
        // main returns before the window is ready, so the test waits for the initialized flag and
        // a showing main window.
        until("the main window", () -> MileNix.initialized && MileNix.mainFrame != null && MileNix.mainFrame.isShowing());
        frame = MileNix.mainFrame;
        until("the project", () -> frame.getRoot() != null && frame.getRoot().getChildren().size() == 2);
        until("Tiger's settings screen", () -> frame.getSkinUI() != null);
    }

    static final File OUT = new File(PICS, "album");

    /** A failed step may leave a message open: close it so the next test finds the window free. */
    @AfterEach
    void closeMessages() throws Exception {
        closeMessage();
    }

    @Test
    @Order(1)
    void settingsWindowTabsAndSkinSettingsMakeTheAlbum() throws Exception {
        JSettingsWindow w = frame.settingsWindow;
        edt(() -> frame.actions.settingsAction.actionPerformed(null));
        until("the settings window", w::isShowing);
        // Main: the album's thumbnail, picked among the album's pictures shown as icons
        SwingUtilities.invokeLater(w.generalPanel.albumThumbnail::doClick);
        Window chooser = showing("the thumbnail chooser", d -> d instanceof javax.swing.JDialog
                && Msg.get("ui.chooseAlbumThumbnail").equals(((javax.swing.JDialog) d).getTitle()));
        Container grid = on(() -> (Container) find(chooser, javax.swing.JScrollPane.class).getViewport().getView());
        // Waits for exactly the two project pictures to show as buttons with their icons loaded;
        // the icons may arrive later than the buttons.
        until("the pictures' icons", () -> grid.getComponentCount() == 2 && java.util.Arrays.stream(grid.getComponents())
                .allMatch(b -> ((javax.swing.JButton) b).getIcon() != null));
        edt(() -> ((javax.swing.JButton) grid.getComponent(0)).doClick());
        // Picking closes the chooser, and the thumbnail button then shows the chosen picture.
        until("the pick", () -> !chooser.isDisplayable() && w.generalPanel.albumThumbnail.getIcon() != null);
        edt(() -> {
            Component[] tabs = { w.generalPanel, w.imagesPanel, w.imageEffectsPanel, w.videosPanel, w.skinSettingsPanel };
            for (Component tab : tabs) {
                w.buttonBarPane.show(tab);
                assertSame(tab, w.buttonBarPane.getSelectedComponent());
                assertTrue(tab.isShowing(), String.valueOf(tab));
            }
            assertTrue(((Component) frame.getSkinUI()).isShowing(), "Tiger's settings in the skin tab");
            // Main: the album's title, kept when the field loses focus
            javax.swing.JTextField title = w.generalPanel.albumTitle;
            title.setText("Our trip");
            // The field's focus listeners are called directly with a focus-lost event, because
            // real focus can't be relied on in a test; the title is kept on that event.
            for (java.awt.event.FocusListener l : title.getFocusListeners())
                l.focusLost(new java.awt.event.FocusEvent(title, java.awt.event.FocusEvent.FOCUS_LOST));
            w.thumbSize.setSelectedItem("100x80");
            find((Component) frame.getSkinUI(), JTextArea.class).setText("Hello header");
            // applySettings copies the window's values into the engine, which the two assertions
            // then read.
            frame.applySettings();
            assertEquals("100x80", frame.engine.getThumbSize());
            assertEquals("Hello header", frame.engine.getSkinVariables().get("header"));
            w.setVisible(false);
        });
        // Make with the main window's button: the settings reach the pages
        javax.swing.AbstractButton make = on(() -> button(frame.mainSettingsPanel, frame.actions.makeAction));
        assertTrue(on(make::isShowing), "the main window shows the skin and style panel");
        // Making shows a progress dialog, so the click is queued rather than waited on.
        SwingUtilities.invokeLater(make::doClick);
        File index = new File(OUT, "index.html");
        // The index may be written before making ends, so both conditions are needed before the
        // progress dialog is hidden and pages are read.
        until("the album", () -> index.exists() && !frame.engine.isMakingAlbum());
        edt(() -> frame.progressDialog.setVisible(false));
        assertTrue(Files.readString(index.toPath()).contains("Hello header"));
        assertTrue(Files.readString(index.toPath()).contains("<title>Our trip</title>"));
        // With the 100x80 setting the thumbnail of a 320-wide picture may be at most 100 pixels
        // wide.
        assertTrue(ImageIO.read(new File(OUT, "thumbs/p0.jpg")).getWidth() <= 100);
    }

    @Test
    @Order(2)
    void previewAndPublishedViewInTheInternalBrowser() throws Exception {
        assertTrue(new File(OUT, "index.html").exists(), "made by the test before");
        Config.getConfig().setUseInternalBrowser(true);
        edt(() -> frame.actions.viewAlbumAction.actionPerformed(null));
        // The page title must be the album title set in order 1, which shows that the made page
        // was loaded.
        until("the preview", () -> frame.albumExplorer.browserPanel.isInitialized()
                && "Our trip".equals(frame.albumExplorer.browserPanel.getBrowserPane().getBrowser().getTitle()));
        net.milenix.browser.WebBrowser browser = on(() -> frame.albumExplorer.browserPanel.getBrowserPane().getBrowser());
        assertTrue(on(browser::getLocation).endsWith("/album/index.html"));
        // The published view shows the album's address
        String published = new File(OUT, "slides/p1.html").toURI().toString();
        // The published address is a local file, so no network is needed; it is removed afterwards
        // so that later tests see an album with no address.
        frame.getRoot().getProperties().put("albumURL", published);
        edt(() -> frame.actions.viewRemoteAlbumAction.actionPerformed(null));
        until("the published album", () -> browser.getLocation().endsWith("/slides/p1.html"));
        frame.getRoot().getProperties().remove("albumURL");
    }

    @Test
    @Order(3)
    void embedCode() throws Exception {
        // With no address stored, a message ends with "Album not yet uploaded" and the embed panel
        // still opens and is disposed; invokeLater keeps the message from holding up the test
        // thread.
        SwingUtilities.invokeLater(() -> frame.actions.embedAlbumAction.actionPerformed(null));
        showing("the message", w -> find(w, JOptionPane.class) != null);
        assertTrue(closeMessage().endsWith("Album not yet uploaded"));
        JEmbedPanel failed = showingIn(JEmbedPanel.class);
        edt(() -> SwingUtilities.getWindowAncestor(failed).dispose());

        // The space in the address must come back percent-encoded in the iframe's src.
        frame.getRoot().getProperties().put("albumURL", "http://example.org/my pics/");
        SwingUtilities.invokeLater(() -> frame.actions.embedAlbumAction.actionPerformed(null));
        JEmbedPanel embed = showingIn(JEmbedPanel.class);
        until("the code", () -> embed.codeArea.getText().contains("iframe"));
        String code = on(embed.codeArea::getText);
        assertTrue(code.contains("src=\"http://example.org/my%20pics/\""), code);
        edt(() -> {
            embed.albumWidth.setText("321");
            // Changing the width only shows in the code after the update action runs, which the
            // next wait checks.
            embed.updateAction.actionPerformed(null);
        });
        until("new code", () -> embed.codeArea.getText().contains("width=\"321\""));
        edt(() -> SwingUtilities.getWindowAncestor(embed).dispose());
        frame.getRoot().getProperties().remove("albumURL");
    }

    /**
     * Selects every item whose string form equals the name, so with duplicates the last one stays
     * selected; with no match the selection is left unchanged.
     */
    static void choose(javax.swing.JComboBox<?> box, String name) {
        for (int i = 0; i < box.getItemCount(); i++)
            if (String.valueOf(box.getItemAt(i)).equals(name)) box.setSelectedIndex(i);
    }

    @Test
    @Order(4)
    void skinInfoReloadChooseAndPreview() throws Exception {
        edt(() -> frame.actions.skinInfoAction.actionPerformed(null));
        // The skin info text must name the skin, its model class and the program.
        JSkinInfo info = showing(JSkinInfo.class);
        String text = on(() -> find(info, JHtmlBox.class).getText());
        assertTrue(text.contains("Tiger") && text.contains("tiger.SkinModel") && text.contains("MileNix"), text);
        edt(info::dispose);

        Object ui = frame.getSkinUI();
        edt(() -> frame.actions.reloadSkinAction.actionPerformed(null));
        // Reloading must give a new settings screen object, not the one kept in ui.
        until("a new settings screen", () -> frame.getSkinUI() != null && frame.getSkinUI() != ui);

        edt(() -> choose(frame.mainSettingsPanel.skin, "Plain"));
        // Plain has no settings screen, so choosing it leaves the skin UI null.
        until("the Plain skin", () -> frame.getSkinUI() == null && "Plain".equals(frame.engine.getSkin()));
        // The preview's private image field is read by reflection to see whether the picture was
        // loaded.
        java.lang.reflect.Field image = JSkinPreview.class.getDeclaredField("image");
        image.setAccessible(true);
        edt(() -> {
            javax.swing.JComboBox<?> box = frame.mainSettingsPanel.skin;
            // The combo box's popup listeners are called directly to stand for opening and closing
            // its list, because a real popup can't be relied on in a test.
            javax.swing.event.PopupMenuEvent open = new javax.swing.event.PopupMenuEvent(box);
            for (javax.swing.event.PopupMenuListener l : box.getPopupMenuListeners())
                l.popupMenuWillBecomeVisible(open);
            assertNotNull(image.get(frame.skinPreview), "the skin's preview picture while choosing");
            for (javax.swing.event.PopupMenuListener l : box.getPopupMenuListeners())
                l.popupMenuWillBecomeInvisible(open);
        });

        edt(() -> choose(frame.mainSettingsPanel.skin, "Tiger"));
        until("Tiger again", () -> frame.getSkinUI() != null && "Tiger".equals(frame.engine.getSkin()));
        // After switching back to Tiger, the skin settings button's tool tip names the current
        // skin.
        assertEquals(Msg.get("ui.skinSettings", "Tiger") + "...",
                on(() -> button(frame.mainSettingsPanel, frame.actions.skinSettingsAction).getToolTipText()));
    }

    @Test
    @Order(5)
    void preferencesOkAndCancel() throws Exception {
        // Label texts must be resolved rather than raw keys starting with "!".
        edt(() -> frame.actions.showPreferencesWindowAction.actionPerformed(null));
        JPreferencesWindow p = showing(JPreferencesWindow.class);
        edt(() -> {
            assertFalse(p.useLayoutHints.getText().startsWith("!"), "a text, not its raw key");
            assertEquals("New project...", frame.frameMenus.fileMenuNewItem.getText());
            p.recentProjects.setValue(7);
        });
        // The OK click is queued, since saving may show a message that would hold up a waiting
        // call.
        SwingUtilities.invokeLater(() -> click(p, Msg.get("ok")));
        until("the window to close", () -> !p.isShowing());
        // The pause gives a possible error message time to show before the test checks that none
        // came.
        Thread.sleep(500);
        assertNull(closeMessage());
        assertEquals(7, Config.getConfig().getRecentProjects());
        // OK stores the value both in the config and in the default project file.
        assertEquals("7", IO.readPropertyFile(MileNixFrame.defaultProjectFile).getProperty("recentProjects"));
        edt(() -> frame.actions.showPreferencesWindowAction.actionPerformed(null));
        showing(JPreferencesWindow.class);
        // p still refers to the window returned earlier, so the test relies on the same window
        // being shown again.
        edt(() -> {
            p.recentProjects.setValue(9);
            click(p, Msg.get("cancel"));
            assertFalse(p.isShowing());
            // Cancel puts back the saved 7 in the spinner, and the config never sees the 9.
            assertEquals(7, p.recentProjects.getValue(), "cancel restores the saved value");
        });
        assertEquals(7, Config.getConfig().getRecentProjects());
    }

    static javax.swing.AbstractButton button(Container c, javax.swing.Action a) {
        // Finds the button whose action is exactly the given action object.
        return se.dradedex.explorer.ExplorerHarness.find(c, javax.swing.AbstractButton.class, b -> b.getAction() == a);
    }

    /**
     * Depth-first, clicks the first JButton whose text equals the given text and reports whether
     * one was found.
     */
    static boolean click(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof javax.swing.JButton && text.equals(((javax.swing.JButton) child).getText())) {
                ((javax.swing.JButton) child).doClick();
                return true;
            }
            if (child instanceof Container && click((Container) child, text)) return true;
        }
        return false;
    }

    @Test
    @Order(6)
    void scriptingConsole() throws Exception {
        JConsoleFrame c = frame.console;
        edt(() -> frame.actions.showConsoleWindowAction.actionPerformed(null));
        until("the console", c::isShowing);
        edt(() -> {
            // Each language evaluates a line, and its result shows in the output after "==> ". The
            // JavaScript line sees the project's root folder, whose two pictures plus 40 give 42.
            c.languages.setSelectedItem(ScriptLanguage.BEANSHELL);
            c.console.setText("4*(3+2)");
            c.evalExpression.actionPerformed(null);
        });
        until("the BeanShell result", () -> c.output.getText().contains("==> 20"));
        edt(() -> {
            c.languages.setSelectedItem(ScriptLanguage.JAVASCRIPT);
            c.console.setText("rootFolder.getChildren().size() + 40");
            c.evalExpression.actionPerformed(null);
        });
        until("the JavaScript result", () -> c.output.getText().contains("==> 42"));
        // The thread dump is written to the config folder and must include the event thread.
        edt(() -> c.dumpThreads.actionPerformed(null));
        File dump = new File(CFG, "thread-dump.txt");
        assertTrue(Files.readString(dump.toPath()).contains("AWT-EventQueue"));
        edt(() -> c.setVisible(false));
    }

    @Test
    @Order(7)
    void externalToolFoldersHelpAndUpdates() throws Exception {
        MileNixFrame.MileNixFrameMenus m = frame.frameMenus;
        edt(() -> {
            javax.swing.JMenu tools = m.toolsMenuExternalToolsSubMenu;
            // Runs the tool script from start through its menu item. The global then equals the
            // picture folder, which shows that the script saw the project's engine.
            for (int i = 0; i < tools.getItemCount(); i++)
                if ("Hello".equals(tools.getItem(i).getText())) tools.getItem(i).doClick();
        });
        until("the tool script", () -> PICS.getPath().equals(MileNix.getGlobal("tool")));
        // folders go to the system's file manager, help and web links to its browser; where none
        // can show them the user is told why
        edt(() -> {
            // Each folder item opens the system's file manager, and none of them may leave a
            // message.
            for (javax.swing.JMenuItem item : new javax.swing.JMenuItem[] { m.openImageDirectoryMenuItem,
                    m.openOutputDirectoryMenuItem, m.openSkinDirectoryMenuItem, m.openProgramDirectoryMenuItem,
                    m.openConfigDirectoryMenuItem })
                item.doClick();
        });
        assertNull(closeMessage());
        // Each help entry gets 1.5 s. A message may appear where no browser is available, but it
        // must not be the text "null" or an exception.
        for (Runnable help : new Runnable[] { m.helpMenuTopicsItem::doClick, m.helpMenuWebItem::doClick,
                () -> frame.actions.contextHelpAction.actionPerformed(null) }) {
            SwingUtilities.invokeLater(help);
            Thread.sleep(1500);
            String msg = closeMessage();
            assertFalse(msg != null && (msg.equals("null") || msg.contains("Exception")), msg);
        }
        edt(() -> m.helpMenuCheckForUpdates.doClick());
        showing("the answer", w -> find(w, JOptionPane.class) != null);
        // With no newer version, the check answers with the current-version text.
        assertEquals(Msg.get("ui.versionIsCurrentInfo"), closeMessage());
    }

    @Test
    @Order(8)
    void expiredTrialRefusesMakeAndFreesTheWindow() throws Exception {
        // The index is deleted so the test can tell whether an album was made.
        File index = new File(OUT, "index.html");
        assertTrue(index.delete());
        java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userNodeForPackage(MileNix.class);
        // A baseline set forty days in the past makes making refuse. The finally block removes it,
        // so later runs start without it.
        prefs.put(MileNix.baseline, String.valueOf(System.currentTimeMillis() - java.util.concurrent.TimeUnit.DAYS.toMillis(40)));
        try {
            javax.swing.AbstractButton make = on(() -> button(frame.mainSettingsPanel, frame.actions.makeAction));
            SwingUtilities.invokeLater(make::doClick);
            showing("the refusal", w -> find(w, JOptionPane.class) != null);
            assertEquals(Msg.get("ui.trialExpired"), closeMessage());
            // After the refusal the progress window must close, so the main window is free again.
            until("the progress window to close", () -> !frame.progressDialog.isShowing());
            assertFalse(index.exists(), "no album made");
        } finally {
            prefs.remove(MileNix.baseline);
        }
    }

    @Test
    @Order(9)
    void skinDownloadedInstalledAndUpdated() throws Exception {
        // An in-memory zip with two entries under Fresh/, each holding "version=2", serves as the
        // skin to download.
        java.io.ByteArrayOutputStream jaskin = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(jaskin)) {
            for (String e : new String[] { "Fresh/index.htt", "Fresh/skin.properties" }) {
                z.putNextEntry(new java.util.zip.ZipEntry(e));
                z.write("version=2\n".getBytes());
            }
        }
        // A loopback HTTP server on port 0 gets a free port and answers every request with the
        // zip.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.sendResponseHeaders(200, jaskin.size());
            x.getResponseBody().write(jaskin.toByteArray());
            x.close();
        });
        server.start();
        try {
            // A file in an existing Fresh folder stands for an older install; installing must
            // replace the folder, so the file is gone afterwards.
            File old = new File(CFG, "skins/Fresh/old.txt");
            old.getParentFile().mkdirs();
            Files.writeString(old.toPath(), "version 1");
            // The installer is called from the test thread; it reports with a message and then
            // selects the new skin in the main window.
            new SkinManager().installSkin("Fresh", new java.net.URL("http://127.0.0.1:" + server.getAddress().getPort() + "/f.jaskin"), null);
            showing("the report", w -> find(w, JOptionPane.class) != null);
            assertEquals(Msg.get("ui.skinInstalled", "Fresh"), closeMessage());
            assertFalse(old.exists(), "the update replaces the old version");
            until("the new skin chosen", () -> "Fresh".equals(String.valueOf(frame.mainSettingsPanel.skin.getSelectedItem())));
        } finally {
            // The server is stopped in finally so its port is released even when an assertion
            // fails.
            server.stop(0);
        }
    }
}
