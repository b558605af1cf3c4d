package se.dradedex.explorer;

import static org.junit.jupiter.api.Assertions.*;
import static se.dradedex.explorer.ExplorerHarness.*;

import java.awt.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixFrame;

public class ExplorerJobsTest {
    static MileNixFrame frame;

    @BeforeAll
    static void startWindow() throws Exception {
        frame = start("a.jpg", "b.jpg", "c.jpg");
    }

    @Test
    void probe() throws Exception {
        Thread.sleep(3000);
        for (Window w : Window.getWindows()) System.out.println("WIN " + w.getClass() + " " + w.isShowing());
        AlbumObject root = frame.albumExplorer.getRootFolder();
        System.out.println("ROOT " + root.getFile() + " " + root.getChildren());
        System.out.println("CUR " + frame.albumExplorer.getCurrentFolder());
    }
}
