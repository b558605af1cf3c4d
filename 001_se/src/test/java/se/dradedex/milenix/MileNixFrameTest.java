package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.Permission;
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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

import com.sun.net.httpserver.HttpServer;

import se.dradedex.util.IO;

/**
 * The main window's jobs, in one running program started as `MileNix Trip/milenix-settings.jap`:
 * J1 start, J38 licence, J4 files handed over, J7 save, J5 new/close, J6 open, J8 import
 * settings, J9 rename, J39 exit.
 */
@TestMethodOrder(OrderAnnotation.class)
@Timeout(value = 3, unit = TimeUnit.MINUTES)
class MileNixFrameTest {
    static final File HOME = new File(System.getProperty("user.home"));
    static final File CONFIG = new File(HOME, "cfg-MileNixFrameTest");
    static final File WORK = new File(HOME, "work-MileNixFrameTest");
    static final File TRIP = new File(WORK, "Trip");
    static final File ON_START = new File("system/onstart.bsh");
    static volatile Integer exitStatus;
    static MileNixFrame frame;

    static {
        System.setProperty("milenix.config.dir", CONFIG.getPath());
        System.setProperty("java.util.prefs.userRoot", new File(HOME, "prefs-MileNixFrameTest").getPath());
    }

    interface Step { void run() throws Exception; }

    static void edt(Step step) throws Exception {
        onEdt(() -> { step.run(); return null; });
    }

    static <T> T onEdt(Callable<T> c) throws Exception {
        Object[] result = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = c.call();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        @SuppressWarnings("unchecked") T t = (T) result[0];
        return t;
    }

    static void until(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            if (onEdt(condition::getAsBoolean)) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what + "; dialogs showing: " + onEdt(MileNixFrameTest::dialogs));
    }

    static String dialogs() {
        StringBuilder b = new StringBuilder();
        for (Window w : Window.getWindows()) {
            JOptionPane p = w.isShowing() ? find(w, JOptionPane.class) : null;
            if (p != null) {
                Object m = p.getMessage();
                javax.swing.text.JTextComponent text = m instanceof Component ? find((Component) m, javax.swing.text.JTextComponent.class) : null;
                b.append("[").append(text != null ? text.getText() : m).append("] ");
            }
        }
        return b.toString();
    }

    /** The option pane of a showing dialog whose message holds the text. */
    static JOptionPane pane(String text) throws Exception {
        JOptionPane[] found = new JOptionPane[1];
        until("a dialog saying " + text, () -> {
            for (Window w : Window.getWindows()) {
                JOptionPane p = w.isShowing() ? find(w, JOptionPane.class) : null;
                if (p != null && String.valueOf(p.getMessage()).contains(text)) {
                    found[0] = p;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T t = find(child, type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    static void answer(JOptionPane pane, Object input, int option) throws Exception {
        edt(() -> {
            if (input != null) {
                pane.setInputValue(input);
            }
            pane.setValue(option);
        });
    }

    static void writeProject(File dir, String... keysAndValues) throws Exception {
        Properties p = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        try (OutputStream out = new FileOutputStream(new File(dir, MileNixFrame.PROJECT_FILE_NAME))) {
            p.store(out, null);
        }
    }

    static Properties read(File f) throws Exception {
        return IO.readPropertyFile(f);
    }

    static File project() throws Exception {
        return onEdt(() -> frame.projectChooser.getSelectedFile());
    }

    @BeforeAll
    @SuppressWarnings("removal")
    static void start() throws Exception {
        for (File f : new File[] { CONFIG, WORK, new File(HOME, "prefs-MileNixFrameTest") }) {
            IO.deleteDir(f);
        }
        MileNixConsoleTest.writePictures(TRIP, 2);
        writeProject(TRIP, "skin", "Tiger", "thumbSize", "180x180");
        assertFalse(ON_START.exists(), "no start script of the program's own");
        Files.writeString(ON_START.toPath(), "se.dradedex.milenix.MileNix.setGlobal(\"onstart\", \"ran\");\n");
        ON_START.deleteOnExit();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            MileNix.main(new String[] { new File(TRIP, MileNixFrame.PROJECT_FILE_NAME).getPath() });
            until("the main window", () -> MileNix.initialized && MileNix.getGlobal("onstart") != null);
        } finally {
            ON_START.delete();
        }
        frame = MileNix.mainFrame;
    }

    @AfterEach
    void noErrorShown() throws Exception {
        String shown = onEdt(MileNixFrameTest::dialogs);
        assertEquals("", shown, "no dialog left open");
    }

    @AfterAll
    @SuppressWarnings("removal")
    static void stop() {
        ON_START.delete();
        System.setSecurityManager(null);
    }

    @Test
    @Order(1)
    void startsWithTheProjectGiven() throws Exception {
        assertEquals("ran", MileNix.getGlobal("onstart"), "system/onstart.bsh ran");
        until("the explorer showing the pictures", () -> frame.getRoot() != null && frame.getRoot().getChildren().size() == 2);
        edt(() -> {
            assertTrue(frame.isShowing());
            assertTrue(frame.getTitle().endsWith("Trip]"), frame.getTitle());
            assertEquals(TRIP.getCanonicalFile(), new File(frame.engine.getDirectory()).getCanonicalFile());
            assertEquals("180x180", frame.engine.getThumbSize());
            assertEquals("180x180", frame.settingsWindow.thumbSize.getSelectedItem(), "the settings panel shows the project");
            assertEquals("Tiger", frame.mainSettingsPanel.skin.getSelectedItem().toString());
        });
        java.lang.reflect.Field splash = MileNix.class.getDeclaredField("splash");
        splash.setAccessible(true);
        assertFalse(((Window) splash.get(null)).isVisible(), "the splash screen is gone");
        List<Action> imports = MileNixContext.getInstance().getPluginContext().getImportActions();
        assertTrue(imports.stream().anyMatch(a -> a.getClass().getName().startsWith("welderio.")),
            "the WeldeRio plug-in was loaded and started");
    }

    @Test
    @Order(2)
    void licenceStaysInTrial() throws Exception {
        LicenseManagerImpl mgr = (LicenseManagerImpl) frame.context.getLicenseManager();
        String trial = Msg.get("ui.unlicensed").toUpperCase() + ". " + Msg.get("ui.trialDaysLeft", 30);
        assertTrue(onEdt(frame::getTitle).contains(trial), "a new user has the whole trial: " + frame.getTitle());

        Action activate = onEdt(() -> frame.frameMenus.helpMenuActivateLicenseMenuItem.getAction());
        assertSame(frame.actions.activateLicenseAction, activate);
        SwingUtilities.invokeLater(() -> activate.actionPerformed(null));
        answer(pane(Msg.get("ui.enterLicenseCode")), "ABCD-1234", JOptionPane.OK_OPTION);
        answer(pane("did not accept"), null, JOptionPane.OK_OPTION);
        assertFalse(mgr.isLicenseValid(), "the licence server refuses every activation");
        mgr.detachLicense();
        assertFalse(mgr.isLicenseValid());
        assertTrue(onEdt(frame::getTitle).contains(trial));

        SwingUtilities.invokeLater(frame::showAboutBox);
        until("the about box", () -> find(about(), javax.swing.JLabel.class) != null);
        edt(() -> {
            JAboutWindow box = about();
            assertEquals(trial, box.license.getText());
            box.dispose();
        });
    }

    static JAboutWindow about() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JAboutWindow && w.isShowing()) {
                return (JAboutWindow) w;
            }
        }
        return null;
    }

    @Test
    @Order(3)
    void secondStartHandsItsFilesToTheWindow() throws Exception {
        Config.getConfig().setFileAddMethod(Config.FileAddMethod.COPY);
        File elsewhere = new File(WORK, "elsewhere");
        MileNixConsoleTest.writePictures(elsewhere, 1);
        File pic = new File(elsewhere, "pic0.jpg");
        assertTrue(pic.renameTo(new File(elsewhere, "extra.jpg")));
        MileNix.secondaryMain(new String[] { new File(elsewhere, "extra.jpg").getPath() });
        until("the picture copied into the album", () -> new File(TRIP, "extra.jpg").isFile());
        until("the explorer showing it", () -> frame.getRoot().getChildren().size() == 3);
    }

    @Test
    @Order(4)
    void savesTheProject() throws Exception {
        File jap = new File(TRIP, MileNixFrame.PROJECT_FILE_NAME);
        edt(() -> {
            frame.preferencesWindow.backupProjects.setSelected(true);
            frame.settingsWindow.thumbSize.setSelectedItem("90x90");
            frame.frameMenus.fileMenuSaveItem.doClick();
        });
        assertEquals("90x90", read(jap).getProperty("thumbSize"));
        assertEquals("true", read(jap).getProperty("ignoreDirectory"), "a project beside its pictures names no folder");
        assertEquals("180x180", read(new File(TRIP, MileNixFrame.PROJECT_FILE_NAME + ".bak")).getProperty("thumbSize"));

        edt(() -> assertTrue(frame.saveProject(new File(TRIP, "copy"))));
        File copy = new File(TRIP, "copy.jap");
        assertEquals("90x90", read(copy).getProperty("thumbSize"), "Save as adds the extension");
        assertEquals(copy, project());
        assertTrue(onEdt(frame::getTitle).endsWith("Trip" + File.separator + "copy.jap]"));
        assertEquals(copy.getAbsoluteFile(), RecentProjectFiles.getInstance().getFiles().get(0));

        edt(() -> frame.frameMenus.fileMenuSaveAsDefaultItem.doClick());
        Properties defaults = read(new File(CONFIG, "defaults.jap"));
        assertEquals("90x90", defaults.getProperty("thumbSize"));
        assertFalse(defaults.containsKey("directory"), "defaults name no image folder");
        assertEquals("true", defaults.getProperty("backupProjects"), "and hold the preferences");
        assertEquals(copy, project());
    }

    @Test
    @Order(5)
    void makesANewProjectAndClosesIt() throws Exception {
        edt(() -> frame.settingsWindow.thumbSize.setSelectedItem("124x124"));
        SwingUtilities.invokeLater(frame::newProject);
        answer(pane(Msg.get("ui.saveChangesToProjectQuestion")), null, JOptionPane.NO_OPTION);
        until("the new project dialog", () -> newProjectDialog() != null);
        edt(() -> {
            JNewProjectDialog d = newProjectDialog();
            d.albumName.setText("Fresh");
            d.location.setText(WORK.getPath());
            d.createAction.actionPerformed(null);
        });
        File fresh = new File(WORK, "Fresh");
        File jap = new File(fresh, MileNixFrame.PROJECT_FILE_NAME);
        until("the project created", jap::isFile);
        assertEquals(jap, project());
        edt(() -> {
            assertEquals(fresh.getAbsolutePath(), frame.engine.getDirectory());
            assertEquals("90x90", frame.engine.getThumbSize(), "a new project starts from the defaults");
            assertTrue(frame.getTitle().endsWith("Fresh]"), frame.getTitle());
            assertTrue(frame.closeProject());
            assertFalse(frame.getTitle().contains("["), frame.getTitle());
        });
        assertNull(project());
    }

    static JNewProjectDialog newProjectDialog() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JNewProjectDialog && w.isShowing()) {
                return (JNewProjectDialog) w;
            }
        }
        return null;
    }

    @Test
    @Order(6)
    void opensProjectsFromTheRecentListAndByDrop() throws Exception {
        edt(() -> frame.albumExplorer.explorer.handleFileAdd(List.of(TRIP), Config.FileAddMethod.COPY.getAction(), true));
        until("the dropped folder's project", () -> new File(TRIP, MileNixFrame.PROJECT_FILE_NAME).equals(frame.projectChooser.getSelectedFile()));
        edt(() -> assertEquals(TRIP.getPath(), frame.engine.getDirectory()));

        File fresh = new File(WORK, "Fresh/" + MileNixFrame.PROJECT_FILE_NAME);
        edt(() -> {
            for (Component c : frame.frameMenus.fileMenuRecentFilesMenu.getMenuComponents()) {
                if (c instanceof JFileMenuItem && ((JFileMenuItem) c).getFullPath().equals(fresh.getAbsoluteFile())) {
                    ((JFileMenuItem) c).doClick();
                }
            }
        });
        assertEquals(fresh, project());
        edt(() -> frame.albumExplorer.explorer.handleFileAdd(List.of(new File(TRIP, "copy.jap")), Config.FileAddMethod.COPY.getAction(), true));
        assertEquals(new File(TRIP, "copy.jap"), project());
    }

    @Test
    @Order(7)
    void importsSettings() throws Exception {
        edt(() -> {
            frame.settingsWindow.thumbSize.setSelectedItem("160x160");
            frame.ui2Engine();
            frame.frameMenus.importMenuImportDefaultSettingsItem.doClick();
            assertEquals("90x90", frame.engine.getThumbSize());
            assertEquals(TRIP.getPath(), frame.engine.getDirectory(), "imported settings keep the image folder");
        });

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/album/lifeboat.zip", x -> {
            x.sendResponseHeaders(200, 0);
            try (ZipOutputStream zip = new ZipOutputStream(x.getResponseBody())) {
                zip.putNextEntry(new ZipEntry("milenix-settings.jap"));
                zip.write("skin=Tiger\nthumbSize=64x48\ndirectory=/theirs\nskin.logoName=theirs.png\nskin.linkColor=#123456\n".getBytes());
            }
        });
        server.start();
        try {
            SwingUtilities.invokeLater(() -> frame.frameMenus.importMenuImportPublishedSettingsItem.doClick());
            answer(pane(Msg.get("ui.importPublishedSettingsInfo")),
                "127.0.0.1:" + server.getAddress().getPort() + "/album", JOptionPane.OK_OPTION);
            until("the published settings", () -> "64x48".equals(frame.engine.getThumbSize()));
        } finally {
            server.stop(0);
        }
        edt(() -> {
            assertEquals(TRIP.getPath(), frame.engine.getDirectory());
            assertEquals("#123456", String.valueOf(frame.engine.getSkinVariables().get("linkColor")));
            assertNotEquals("theirs.png", frame.engine.getSkinVariables().get("logoName"), "another's logo is not copied");
        });
    }

    @Test
    @Order(8)
    void renamesTheProjectFolder() throws Exception {
        File renamed = new File(WORK, "Renamed");
        assertEquals(new File(TRIP, "copy.jap"), project());
        edt(() -> assertTrue(frame.renameProjectDirectory("Renamed")));
        assertFalse(TRIP.exists());
        File jap = new File(renamed, "copy.jap");
        assertEquals(jap, project());
        assertEquals(renamed.getPath(), read(jap).getProperty("directory"));
        edt(() -> {
            assertEquals(renamed.getPath(), frame.engine.getDirectory(), "the pictures moved with it");
            assertTrue(frame.getTitle().endsWith("Renamed" + File.separator + "copy.jap]"), frame.getTitle());
        });
        List<File> recent = RecentProjectFiles.getInstance().getFiles();
        assertTrue(recent.contains(jap.getAbsoluteFile()) && !recent.contains(new File(TRIP, "copy.jap").getAbsoluteFile()), recent.toString());
        until("the explorer on the renamed folder", () -> renamed.equals(frame.getRoot().getFile()));
    }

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
        PluginManager.registerPlugin(plugin);
        edt(() -> frame.frameMenus.fileMenuSaveItem.doClick());
        edt(frame::doExit);
        assertEquals(1, plugin.asked);
        assertNull(exitStatus, "a plug-in vetoed the exit");

        plugin.veto = false;
        edt(() -> frame.settingsWindow.thumbSize.setSelectedItem("240x240"));
        SwingUtilities.invokeLater(frame::doExit);
        answer(pane(Msg.get("ui.saveChangesToProjectQuestion")), null, JOptionPane.CANCEL_OPTION);
        edt(() -> { });
        assertEquals(1, plugin.asked, "cancelled at the save prompt");
        assertNull(exitStatus);

        SwingUtilities.invokeLater(frame::doExit);
        answer(pane(Msg.get("ui.saveChangesToProjectQuestion")), null, JOptionPane.YES_OPTION);
        until("the exit", () -> exitStatus != null);
        assertEquals(0, exitStatus);
        assertEquals(2, plugin.asked);
        assertEquals("240x240", read(project()).getProperty("thumbSize"), "saved before exiting");
        assertTrue(read(new File(CONFIG, "defaults.jap")).containsKey("windowState"), "the window state is kept");
    }
}
