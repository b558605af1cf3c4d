package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The project files used last, the latest first, at most as many as the preferences' "recent
 * projects" number. The list is kept in recent-projects.txt in the configuration folder, one path
 * a line, and saved on every change.
 */
public class RecentProjectFiles {

    /** Told of changes to the list. */
    public static interface Listener {
        /** Files were added, removed or reordered. */
        void structureChanged(RecentProjectFiles list);

        /** A file of the list was replaced by another (e.g. saved under a new name). */
        void projectFileRenamed(RecentProjectFiles list, File oldName, File newName);
    }

    private static RecentProjectFiles instance;

    private final File storeFile;
    private final List<File> files = new ArrayList<File>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    private RecentProjectFiles(File storeFile) {
        this.storeFile = storeFile;
        if (storeFile.isFile()) {
            try {
                for (String line : Files.readAllLines(storeFile.toPath(), StandardCharsets.UTF_8)) {
                    if (line.trim().length() > 0) {
                        File f = new File(line.trim());
                        if (!files.contains(f)) {
                            files.add(f);
                        }
                    }
                }
            } catch (IOException ex) {
                MileNix.logger.warning("Can't read " + storeFile + ": " + ex);
            }
        }
        trim();
        // A smaller limit in the preferences shortens the list at once.
        Config.getConfig().addPropertyChangeListener("recentProjects", evt -> {
            if (trim()) {
                changed();
            }
        });
    }

    public static synchronized RecentProjectFiles getInstance() {
        if (instance == null) {
            instance = new RecentProjectFiles(new File(MiniConfig.getMiniConfig().configDir, "recent-projects.txt"));
        }
        return instance;
    }

    /** A copy of the list, the latest first. */
    public synchronized List<File> getFiles() {
        return new ArrayList<File>(files);
    }

    /** Puts a file first in the list (moving it there if listed). */
    public void addFile(File file) {
        file = file.getAbsoluteFile();
        synchronized (this) {
            files.remove(file);
            files.add(0, file);
            trim();
        }
        changed();
    }

    /** Replaces a file by another in its place; the new file goes first when the old isn't listed. */
    public void replaceFile(File oldFile, File newFile) {
        newFile = newFile.getAbsoluteFile();
        synchronized (this) {
            files.remove(newFile);
            int index = oldFile != null ? files.indexOf(oldFile.getAbsoluteFile()) : -1;
            if (index >= 0) {
                files.set(index, newFile);
            } else {
                files.add(0, newFile);
            }
            trim();
        }
        save();
        for (Listener l : listeners) {
            l.projectFileRenamed(this, oldFile, newFile);
        }
    }

    public void clear() {
        synchronized (this) {
            files.clear();
        }
        changed();
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** @return true when files were dropped */
    private synchronized boolean trim() {
        int max = Math.max(0, Config.getConfig().getRecentProjects());
        boolean trimmed = false;
        while (files.size() > max) {
            files.remove(files.size() - 1);
            trimmed = true;
        }
        return trimmed;
    }

    private void changed() {
        save();
        for (Listener l : listeners) {
            l.structureChanged(this);
        }
    }

    private synchronized void save() {
        List<String> lines = new ArrayList<String>();
        for (File f : files) {
            lines.add(f.getPath());
        }
        try {
            storeFile.getParentFile().mkdirs();
            Files.write(storeFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            MileNix.logger.warning("Can't save " + storeFile + ": " + ex);
        }
    }
}
