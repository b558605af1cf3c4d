/*
 * Drives the main window of one program instance, started once in @BeforeAll through
 * SingleInstanceLauncher with Trip's project file. Each test leaves state the next one relies on:
 * the thumbnail sizes chosen, the files saved and the current project, so the @Order values fix
 * the sequence. Helpers run code on the event dispatch thread, poll with until, and answer modal
 * option panes by finding them in the showing windows and setting their value. Exits go through
 * Fixtures, so doExit records a status instead of ending the JVM.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;
import static se.dradedex.util.IO.readPropertyFile;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;

import com.sun.net.httpserver.HttpServer;

import se.dradedex.util.IO;

/**
 * The main window's jobs in one program started as `MileNix Trip/milenix-settings.jap`: start,
 * licence, files handed over, save, new/close, open, import, rename, exit.
 */
@TestMethodOrder(OrderAnnotation.class)
@Timeout(value = 3, unit = TimeUnit.MINUTES)
class MileNixFrameTest {
    static final File HOME = new File(System.getProperty("user.home"));
    static final File CONFIG = new File(HOME, "cfg-MileNixFrameTest");
    static final File WORK = new File(HOME, "work-MileNixFrameTest");
    static final File TRIP = new File(WORK, "Trip");
    /**
     * The start script path is relative, so it is resolved against the working folder. It is
     * created before the start and deleted afterwards.
     */
    static final File ON_START = new File("system/onstart.bsh");
    static final String JAP = MileNixFrame.PROJECT_FILE_NAME;
    /**
     * The one window shared by all the tests, set once startup has finished.
     */
    static MileNixFrame frame;

    static {
        System.setProperty("milenix.config.dir", CONFIG.getPath());
        // Set in the static initializer so the program's classes see this class's own config and
        // preferences from the start.
        System.setProperty("java.util.prefs.userRoot", new File(HOME, "prefs-MileNixFrameTest").getPath());
    }

    /**
     * Unlike Runnable, a Step may throw checked exceptions.
     */
    interface Step { void run() throws Exception; }

    static void edt(Step step) throws Exception {
        // Wraps a Step as a Callable that returns null.
        onEdt(() -> { step.run(); return null; });
    }

    @SuppressWarnings("unchecked")
    static <T> T onEdt(Callable<T> c) throws Exception {
        Object[] result = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = c.call();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        return (T) result[0];
    }

    static void until(String what, BooleanSupplier condition) throws Exception {
        // Evaluates the condition on the event thread every 100 ms, up to 600 times, about 60 s.
        // The failure message lists any open dialogs.
        for (int i = 0; i < 600 && !onEdt(condition::getAsBoolean); i++) {
            Thread.sleep(100);
        }
        assertTrue(onEdt(condition::getAsBoolean), "waited for " + what + "; dialogs: " + onEdt(MileNixFrameTest::dialogs));
    }

    /**
     * Depth-first search that returns c itself, or the first matching descendant.
     */
    static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            T t = find(child, type);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    static <T extends Window> T showing(Class<T> type) {
        // Returns the first showing window of the type, or null.
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) {
                return type.cast(w);
            }
        }
        return null;
    }

    /** The messages of the option panes showing. */
    static String dialogs() {
        StringBuilder b = new StringBuilder();
        for (Window w : Window.getWindows()) {
            JOptionPane p = w.isShowing() ? find(w, JOptionPane.class) : null;
            if (p != null) {
                Object m = p.getMessage();
                // A message that is a component is searched for its text field, which is then
                // read. Any other message is printed via toString. Each pane adds one bracketed
                // part, so the result is empty when no pane shows.
                JTextComponent text = m instanceof Component ? find((Component) m, JTextComponent.class) : null;
                b.append("[").append(text != null ? text.getText() : m).append("]");
            }
        }
        return b.toString();
    }

    /** Answers the dialog that says the text, giving the input when it asks for one. */
    static void answer(String text, Object input, int option) throws Exception {
        // Waits for a pane whose message contains the text, then sets its input when one is given.
        // Setting the value ends the pane's wait, with option as the chosen button.
        until("a dialog saying " + text, () -> dialogs().contains(text));
        edt(() -> {
            for (Window w : Window.getWindows()) {
                JOptionPane p = w.isShowing() ? find(w, JOptionPane.class) : null;
                if (p != null && String.valueOf(p.getMessage()).contains(text)) {
                    if (input != null) {
                        p.setInputValue(input);
                    }
                    p.setValue(option);
                }
            }
        });
    }

    static File project() throws Exception {
        // The chooser's selected file is the current project, or null when none is open.
        return onEdt(() -> frame.projectChooser.getSelectedFile());
    }

    static void select(String thumbSize) throws Exception {
        // Choosing a size changes the settings, so a later new project or exit asks whether to
        // save.
        edt(() -> frame.settingsWindow.thumbSize.setSelectedItem(thumbSize));
    }

    @BeforeAll
    static void start() throws Exception {
        // Removes what earlier runs left in the config, work and preference folders.
        for (File f : new File[] { CONFIG, WORK, new File(HOME, "prefs-MileNixFrameTest") }) {
            IO.deleteDir(f);
        }
        Fixtures.writePictures(TRIP, 2);
        // Trip holds two pictures and a project with the Tiger skin and 180x180 thumbnails.
        Files.writeString(new File(TRIP, JAP).toPath(), "skin=Tiger\nthumbSize=180x180\n");
        // The check ensures the later delete removes only the script written here.
        assertFalse(ON_START.exists(), "no start script of the program's own");
        // The script sets a global, so seeing it proves startup ran the script.
        Files.writeString(ON_START.toPath(), "se.dradedex.milenix.MileNix.setGlobal(\"onstart\", \"ran\");\n");
        // Exits are caught before the start in case the launcher or the program exits.
        Fixtures.catchExit();
        try {
            // Started as the single-instance launcher starts it
            launcher.SingleInstanceLauncher.main(new String[] { "--main=" + MileNix.class.getName(), new File(TRIP, JAP).getPath() });
            until("the main window", () -> MileNix.initialized && MileNix.getGlobal("onstart") != null);
        } finally {
            // The finally block removes the script even if the start fails.
            ON_START.delete();
        }
        frame = MileNix.mainFrame;
    }

    @AfterEach
    void noDialogLeft() throws Exception {
        // Every test must close the dialogs it opens.
        assertEquals("", onEdt(MileNixFrameTest::dialogs));
    }

    @AfterAll
    static void stop() {
        ON_START.delete();
        Fixtures.allowExit();
    }

    @Test
    @Order(1)
    void startsWithTheProjectGiven() throws Exception {
        // The explorer shows the two pictures once the project has loaded.
        until("the explorer showing the pictures", () -> frame.getRoot() != null && frame.getRoot().getChildren().size() == 2);
        edt(() -> {
            assertTrue(frame.isShowing());
            assertTrue(frame.getTitle().endsWith("Trip]"), frame.getTitle());
            assertEquals(TRIP.getPath(), frame.engine.getDirectory());
            assertEquals("180x180", frame.settingsWindow.thumbSize.getSelectedItem(), "the settings panel shows the project");
            assertEquals("Tiger", frame.mainSettingsPanel.skin.getSelectedItem().toString());
        });
        // The splash window is a private static field, read by reflection.
        java.lang.reflect.Field splash = MileNix.class.getDeclaredField("splash");
        splash.setAccessible(true);
        assertFalse(((Window) splash.get(null)).isVisible(), "the splash screen is gone");
        List<Action> imports = MileNixContext.getInstance().getPluginContext().getImportActions();
        // A welderio import action shows the built-in plug-ins were loaded and started.
        assertTrue(imports.stream().anyMatch(a -> a.getClass().getName().startsWith("welderio.")), "plug-ins loaded and started");
    }

    @Test
    @Order(2)
    void licenceStaysInTrial() throws Exception {
        LicenseManagerImpl mgr = (LicenseManagerImpl) frame.context.getLicenseManager();
        // The expected title part is the upper-cased "unlicensed" message, ". ", and the
        // trial-days message with 30.
        String trial = Msg.get("ui.unlicensed").toUpperCase() + ". " + Msg.get("ui.trialDaysLeft", 30);
        assertTrue(onEdt(frame::getTitle).contains(trial), "a new user has the whole trial: " + frame.getTitle());
        Action activate = onEdt(() -> frame.frameMenus.helpMenuActivateLicenseMenuItem.getAction());
        assertSame(frame.actions.activateLicenseAction, activate);
        // invokeLater, because the action opens modal dialogs that would block edt().
        SwingUtilities.invokeLater(() -> activate.actionPerformed(null));
        // The first pane asks for the code, and the next one reports the refusal.
        answer(Msg.get("ui.enterLicenseCode"), "ABCD-1234", JOptionPane.OK_OPTION);
        answer("did not accept", null, JOptionPane.OK_OPTION);
        mgr.detachLicense();
        assertFalse(mgr.isLicenseValid(), "the licence server refuses every activation");
        assertTrue(onEdt(frame::getTitle).contains(trial));

        // The about box opens through invokeLater; it must show the same licence text as the
        // title.
        SwingUtilities.invokeLater(frame::showAboutBox);
        until("the about box", () -> showing(JAboutWindow.class) != null);
        edt(() -> {
            assertEquals(trial, showing(JAboutWindow.class).license.getText());
            showing(JAboutWindow.class).dispose();
        });
    }

    @Test
    @Order(3)
    void secondStartHandsItsFilesToTheWindow() throws Exception {
        // With COPY, files handed over are copied into the project's folder.
        Config.getConfig().setFileAddMethod(Config.FileAddMethod.COPY);
        File elsewhere = new File(WORK, "elsewhere");
        Fixtures.writePictures(elsewhere, 1);
        File extra = new File(elsewhere, "extra.jpg");
        // Renaming avoids a clash with Trip's own pic0.jpg.
        assertTrue(new File(elsewhere, "pic0.jpg").renameTo(extra));
        secondStart(extra.getPath());
        until("the picture copied into the album", () -> new File(TRIP, "extra.jpg").isFile()
            && frame.getRoot().getChildren().size() == 3);
        // A handed skin is installed into the config's skins folder and announced by a message
        // with its name.
        secondStart(Fixtures.zip(new File(WORK, "Handed.jaskin"), "Handed/index.htt", "<html/>").getPath());
        answer(Msg.get("ui.skinInstalled", "Handed"), null, JOptionPane.OK_OPTION);
        assertTrue(new File(CONFIG, "skins/Handed/index.htt").isFile());
    }

    /** A second start through the launcher: it hands its argument to this program and exits. */
    static void secondStart(String arg) throws Exception {
        // A new JVM runs the launcher with the same config folder. It hands its argument to the
        // running instance and must end with status 0 within 60 s.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path"), "-Dmilenix.config.dir=" + CONFIG.getPath(),
            "launcher.SingleInstanceLauncher", "--main=" + MileNix.class.getName(), arg).inheritIO().start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "the second start ends");
        assertEquals(0, p.exitValue());
    }

    @Test
    @Order(4)
    void savesTheProject() throws Exception {
        // 90x90 replaces the project's 180x180.
        select("90x90");
        edt(() -> {
            // With backups on, saving keeps the previous file as ".bak", which still holds
            // 180x180.
            frame.preferencesWindow.backupProjects.setSelected(true);
            frame.frameMenus.fileMenuSaveItem.doClick();
        });
        Properties saved = readPropertyFile(new File(TRIP, JAP));
        assertEquals("90x90", saved.getProperty("thumbSize"));
        // A project saved beside its pictures records ignoreDirectory instead of a folder.
        assertEquals("true", saved.getProperty("ignoreDirectory"), "a project beside its pictures names no folder");
        assertEquals("180x180", readPropertyFile(new File(TRIP, JAP + ".bak")).getProperty("thumbSize"));

        // Saving as "copy" adds ".jap". The copy becomes the current project, appears in the title
        // and heads the recent list.
        edt(() -> assertTrue(frame.saveProject(new File(TRIP, "copy"))));
        File copy = new File(TRIP, "copy.jap");
        assertEquals("90x90", readPropertyFile(copy).getProperty("thumbSize"), "Save as adds the extension");
        assertEquals(copy, project());
        assertTrue(onEdt(frame::getTitle).endsWith("Trip" + File.separator + "copy.jap]"));
        assertEquals(copy.getAbsoluteFile(), RecentProjectFiles.getInstance().getFiles().get(0));

        // Saving as default writes defaults.jap in the config folder, with the settings and
        // preferences but no picture folder, and leaves the current project as it is.
        edt(() -> frame.frameMenus.fileMenuSaveAsDefaultItem.doClick());
        Properties defaults = readPropertyFile(new File(CONFIG, "defaults.jap"));
        assertEquals("90x90", defaults.getProperty("thumbSize"));
        assertFalse(defaults.containsKey("directory"), "defaults name no image folder");
        assertEquals("true", defaults.getProperty("backupProjects"), "and hold the preferences");
        assertEquals(copy, project());
    }

    @Test
    @Order(5)
    void makesANewProjectAndClosesIt() throws Exception {
        // 124x124 makes an unsaved change, so newProject asks whether to save.
        select("124x124");
        Boolean[] made = new Boolean[1];
        // newProject opens modal dialogs, so it runs through invokeLater. made[0] stays null until
        // it returns.
        SwingUtilities.invokeLater(() -> made[0] = frame.newProject());
        answer(Msg.get("ui.saveChangesToProjectQuestion"), null, JOptionPane.CANCEL_OPTION);
        // Waits for either a return or a dialog, so the next line can show that no new-project
        // dialog opened.
        until("the cancel", () -> made[0] != null || showing(JNewProjectDialog.class) != null);
        assertNull(onEdt(() -> showing(JNewProjectDialog.class)), "a cancel in the save prompt opens no new project dialog");
        assertFalse(made[0]);
        SwingUtilities.invokeLater(frame::newProject);
        // NO discards the change and goes on to the new-project dialog.
        answer(Msg.get("ui.saveChangesToProjectQuestion"), null, JOptionPane.NO_OPTION);
        until("the new project dialog", () -> showing(JNewProjectDialog.class) != null);
        edt(() -> {
            JNewProjectDialog d = showing(JNewProjectDialog.class);
            d.albumName.setText("Fresh");
            d.location.setText(WORK.getPath());
            // Creates the project "Fresh" inside the work folder.
            d.createAction.actionPerformed(null);
        });
        File fresh = new File(WORK, "Fresh");
        until("the project created", () -> new File(fresh, JAP).isFile());
        assertEquals(new File(fresh, JAP), project());
        edt(() -> {
            assertEquals(fresh.getPath(), frame.engine.getDirectory());
            // The new project takes 90x90 from the defaults saved in the earlier test.
            assertEquals("90x90", frame.engine.getThumbSize(), "a new project starts from the defaults");
            assertTrue(frame.getTitle().endsWith("Fresh]"), frame.getTitle());
            // After closing, the title shows no bracketed project and the chooser holds no file.
            assertTrue(frame.closeProject());
            assertFalse(frame.getTitle().contains("["), frame.getTitle());
        });
        assertNull(project());
    }

    @Test
    @Order(6)
    void opensProjectsFromTheRecentListAndByDrop() throws Exception {
        // The COPY add method's action value, which the explorer's drop handling takes.
        int copy = Config.FileAddMethod.COPY.getAction();
        // Dropping a folder that holds a project file opens that project.
        edt(() -> frame.albumExplorer.explorer.handleFileAdd(List.of(TRIP), copy, true));
        assertEquals(new File(TRIP, JAP), project(), "a dropped folder's project");
        File fresh = new File(WORK, "Fresh/" + JAP);
        edt(() -> {
            // Clicks the recent-files item whose path is Fresh's project file.
            for (Component c : frame.frameMenus.fileMenuRecentFilesMenu.getMenuComponents()) {
                if (c instanceof JFileMenuItem && ((JFileMenuItem) c).getFullPath().equals(fresh.getAbsoluteFile())) {
                    ((JFileMenuItem) c).doClick();
                }
            }
        });
        assertEquals(fresh, project());
        // Dropping a .jap file opens it directly.
        edt(() -> frame.albumExplorer.explorer.handleFileAdd(List.of(new File(TRIP, "copy.jap")), copy, true));
        assertEquals(new File(TRIP, "copy.jap"), project());
    }

    @Test
    @Order(7)
    void importsSettings() throws Exception {
        select("160x160");
        edt(() -> {
            // ui2Engine pushes the chosen 160x160 into the engine before the defaults are imported
            // over it.
            frame.ui2Engine();
            frame.frameMenus.importMenuImportDefaultSettingsItem.doClick();
            assertEquals("90x90", frame.engine.getThumbSize());
            assertEquals(TRIP.getPath(), frame.engine.getDirectory(), "imported settings keep the image folder");
        });
        // A local HTTP server on a free port serves a zip holding a project file. The program is
        // given the address plus "/album" and is expected to fetch lifeboat.zip under it. A length
        // of 0 sends the response chunked.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/album/lifeboat.zip", x -> {
            x.sendResponseHeaders(200, 0);
            try (ZipOutputStream zip = new ZipOutputStream(x.getResponseBody())) {
                zip.putNextEntry(new ZipEntry(JAP));
                zip.write(("skin=Tiger\nthumbSize=64x48\ndirectory=/theirs\nskin.logoName=theirs.png\n"
                    + "skin.linkColor=#123456\n").getBytes());
            }
        });
        server.start();
        try {
            SwingUtilities.invokeLater(() -> frame.frameMenus.importMenuImportPublishedSettingsItem.doClick());
            answer(Msg.get("ui.importPublishedSettingsInfo"), "127.0.0.1:" + server.getAddress().getPort() + "/album", JOptionPane.OK_OPTION);
            // The import ends when the engine holds the published 64x48.
            until("the published settings", () -> "64x48".equals(frame.engine.getThumbSize()));
        } finally {
            // stop(0) closes the server at once, even if the import failed.
            server.stop(0);
        }
        edt(() -> {
            assertEquals(TRIP.getPath(), frame.engine.getDirectory());
            // The published skin colour is taken, but their logo and picture folder are not.
            assertEquals("#123456", String.valueOf(frame.engine.getSkinVariables().get("linkColor")));
            assertNotEquals("theirs.png", frame.engine.getSkinVariables().get("logoName"), "another's logo is not copied");
        });
    }

    @Test
    @Order(8)
    void renamesTheProjectFolder() throws Exception {
        File renamed = new File(WORK, "Renamed");
        File jap = new File(renamed, "copy.jap");
        // Renaming moves Trip to "Renamed". The project file, its directory property, the title
        // and the recent list all follow, and Trip's old entry drops out of the list.
        edt(() -> assertTrue(frame.renameProjectDirectory("Renamed")));
        assertFalse(TRIP.exists());
        assertEquals(jap, project());
        assertEquals(renamed.getPath(), readPropertyFile(jap).getProperty("directory"));
        edt(() -> {
            assertEquals(renamed.getPath(), frame.engine.getDirectory(), "the pictures moved with it");
            assertTrue(frame.getTitle().endsWith("Renamed" + File.separator + "copy.jap]"), frame.getTitle());
        });
        List<File> recent = RecentProjectFiles.getInstance().getFiles();
        assertTrue(recent.contains(jap.getAbsoluteFile()) && !recent.contains(new File(TRIP, "copy.jap").getAbsoluteFile()), recent.toString());
        until("the explorer on the renamed folder", () -> renamed.equals(frame.getRoot().getFile()));
    }

    /**
     * Counts how often it is asked at exit and refuses while veto is set. The fields are volatile
     * because the exit may run on another thread than the test.
     */
    static class Veto implements MileNixPlugin {
        volatile boolean veto = true;
        volatile int asked;
        public void init(PluginContext context) { }
        public boolean onExit() { asked++; return !veto; }
    }

    @Test
    @Order(9)
    void exitsAfterAskingWhatMayStopIt() throws Exception {
        Veto plugin = new Veto();
        // Registered at run time next to the loaded plug-ins.
        PluginManager.registerPlugin(plugin);
        // Saving first leaves nothing unsaved, so the exit goes straight to asking the plug-ins.
        edt(() -> frame.frameMenus.fileMenuSaveItem.doClick());
        edt(frame::doExit);
        assertEquals(1, plugin.asked);
        assertNull(Fixtures.exitStatus, "a plug-in vetoed the exit");

        plugin.veto = false;
        // 240x240 makes an unsaved change, so the exit prompts first.
        select("240x240");
        SwingUtilities.invokeLater(frame::doExit);
        answer(Msg.get("ui.saveChangesToProjectQuestion"), null, JOptionPane.CANCEL_OPTION);
        // The empty step waits until the queued exit call has finished on the event thread.
        edt(() -> { });
        // A cancel at the save prompt ends the exit before any plug-in is asked, so the count
        // stays at 1.
        assertEquals(1, plugin.asked, "cancelled at the save prompt");
        assertNull(Fixtures.exitStatus);

        SwingUtilities.invokeLater(frame::doExit);
        // YES saves, then asks the plug-in, which now agrees, and the program exits with status 0.
        answer(Msg.get("ui.saveChangesToProjectQuestion"), null, JOptionPane.YES_OPTION);
        until("the exit", () -> Fixtures.exitStatus != null);
        assertEquals(0, Fixtures.exitStatus);
        assertEquals(2, plugin.asked);
        assertEquals("240x240", readPropertyFile(project()).getProperty("thumbSize"), "saved before exiting");
        // Exiting writes the window state into the defaults file.
        assertTrue(readPropertyFile(new File(CONFIG, "defaults.jap")).containsKey("windowState"), "the window state is kept");
    }
}
