package se.dradedex.io;

import java.io.File;

/**
 * A file shown under another name, e.g. a web safe one, without being renamed: it reads and
 * writes the target file, while getName gives the new name. Folder, size, date and existence are
 * the target's, which may itself be a link or cached file.
 */
public class RenamedFile extends File {

    private final File target;
    private final String name;

    public RenamedFile(File target, String name) {
        super(target.getPath());
        this.target = target;
        this.name = name;
    }

    /** The file as it is named on disk (or in its folder's list, for a link). */
    public File getTarget() {
        return target;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getParent() {
        return target.getParent();
    }

    @Override
    public File getParentFile() {
        return target.getParentFile();
    }

    @Override
    public boolean exists() {
        return target.exists();
    }

    @Override
    public boolean isDirectory() {
        return target.isDirectory();
    }

    @Override
    public long lastModified() {
        return target.lastModified();
    }

    @Override
    public long length() {
        return target.length();
    }

    @Override
    public String toString() {
        return target + " as " + name;
    }
}
