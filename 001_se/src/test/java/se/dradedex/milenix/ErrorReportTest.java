/*
 * Shows the splash screen, reports a start error from another thread, and checks that the error
 * report window replaces the splash while that thread stays blocked until the report is disposed.
 * The test polls for up to about ten seconds. It then reads the report's text on the event thread,
 * expecting the exception line and a frame from this test.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** A failed start replaces the splash screen by the error report window (JErrorFrame). */
public class ErrorReportTest {

    @Test
    void failedStartShowsTheReport() throws Exception {
        SplashScreen splash = new SplashScreen();
        SwingUtilities.invokeAndWait(() -> splash.setVisible(true));
        // onError is called off the event thread because it blocks until the report is closed; the
        // exception is created here, so the stack trace names this test class.
        Thread start = new Thread(() -> splash.onError(new IllegalStateException("no skins folder")));
        start.start();
        JErrorFrame report = null;
        for (int i = 0; i < 100 && report == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w instanceof JErrorFrame && w.isShowing()) report = (JErrorFrame) w;
        }
        assertNotNull(report, "the error report window");
        assertFalse(splash.isShowing());
        assertTrue(start.isAlive(), "the start waits while the report is read");
        JErrorFrame r = report;
        SwingUtilities.invokeAndWait(() -> {
            String text = AlbumWindowsTest.find(r, JTextArea.class).getText();
            assertTrue(text.contains("java.lang.IllegalStateException: no skins folder"), text);
            assertTrue(text.contains("at se.dradedex.milenix.ErrorReportTest"), "with the stack trace");
        });
        SwingUtilities.invokeAndWait(r::dispose);
        // After dispose the blocked thread must end within 5 s.
        start.join(5000);
        assertFalse(start.isAlive());
    }
}
