package se.dradedex.milenix.io;

import java.io.File;

/**
 * The folder of a virtual folder in a transformed album structure (a date, an initial, ...): it
 * has a path below a real folder so pages can be made for it, but nothing on disk. It counts as
 * an existing folder, holds no files of its own and takes its date from the real folder above it.
 */
public class VirtualDirectory extends File {

    private final File realParent;

    public VirtualDirectory(File parent, String name) {
        super(parent, name);
        File p = parent;
        while (p instanceof VirtualDirectory) {
            p = ((VirtualDirectory) p).realParent;
        }
        realParent = p;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public boolean isDirectory() {
        return true;
    }

    @Override
    public boolean isFile() {
        return false;
    }

    @Override
    public long lastModified() {
        return realParent != null ? realParent.lastModified() : 0;
    }

    @Override
    public long length() {
        return 0;
    }

    @Override
    public String[] list() {
        return new String[0];
    }

    @Override
    public File[] listFiles() {
        return new File[0];
    }

    @Override
    public File[] listFiles(java.io.FileFilter filter) {
        return new File[0];
    }

    @Override
    public File[] listFiles(java.io.FilenameFilter filter) {
        return new File[0];
    }
}
