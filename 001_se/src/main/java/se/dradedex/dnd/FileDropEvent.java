package se.dradedex.dnd;

import java.io.File;
import java.util.EventObject;
import java.util.List;

/**
 * Files dropped on a JFileDropPanel.
 */
public class FileDropEvent extends EventObject {

    private final List<File> files;

    public FileDropEvent(Object source, List<File> files) {
        super(source);
        this.files = files;
    }

    /** The first of the dropped files (a drop always has at least one). */
    public File getFirstFile() {
        return files.get(0);
    }
}
