package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import se.dradedex.util.IO;

/** J6: the recent projects list of the File menu, kept in recent-projects.txt, latest first. */
class RecentProjectFilesTest {
    static final File CONFIG = new File(System.getProperty("user.home"), "cfg-RecentProjectFilesTest");

    static {
        System.setProperty("milenix.config.dir", CONFIG.getPath());
    }

    static List<File> files(String... paths) {
        List<File> l = new ArrayList<>();
        for (String p : paths) {
            l.add(new File(p).getAbsoluteFile());
        }
        return l;
    }

    @Test
    void keepsTheLatestProjectsFirst() throws Exception {
        IO.deleteDir(CONFIG);
        CONFIG.mkdirs();
        File store = new File(CONFIG, "recent-projects.txt");
        Files.write(store.toPath(), List.of("/p/a.jap", "", "  /p/b.jap ", "/p/a.jap", "/p/c.jap", "/p/x.jap"));
        Config.getConfig().setRecentProjects(3);
        RecentProjectFiles recent = RecentProjectFiles.getInstance();
        assertEquals(files("/p/a.jap", "/p/b.jap", "/p/c.jap"), recent.getFiles());

        List<String> events = new ArrayList<>();
        recent.addListener(new RecentProjectFiles.Listener() {
            public void structureChanged(RecentProjectFiles list) { events.add("changed"); }
            public void projectFileRenamed(RecentProjectFiles list, File o, File n) { events.add(o.getName() + ">" + n.getName()); }
        });
        recent.addFile(new File("/p/c.jap"));
        assertEquals(files("/p/c.jap", "/p/a.jap", "/p/b.jap"), recent.getFiles(), "moved first, not listed twice");
        recent.addFile(new File("rel.jap"));
        assertEquals(files("rel.jap", "/p/c.jap", "/p/a.jap"), recent.getFiles(), "kept absolute; the oldest dropped");
        recent.replaceFile(new File("/p/c.jap"), new File("/p/e.jap"));
        assertEquals(files("rel.jap", "/p/e.jap", "/p/a.jap"), recent.getFiles(), "a renamed project keeps its place");
        recent.replaceFile(new File("/p/gone.jap"), new File("/p/f.jap"));
        assertEquals(files("/p/f.jap", "rel.jap", "/p/e.jap"), recent.getFiles());
        Config.getConfig().setRecentProjects(1);
        assertEquals(files("/p/f.jap"), recent.getFiles(), "a smaller limit shortens the list at once");
        assertEquals(List.of(new File("/p/f.jap").getAbsolutePath()), Files.readAllLines(store.toPath()));
        assertEquals(List.of("changed", "changed", "c.jap>e.jap", "gone.jap>f.jap", "changed"), events);
        recent.clear();
        assertEquals(List.of(), Files.readAllLines(store.toPath()));
    }
}
