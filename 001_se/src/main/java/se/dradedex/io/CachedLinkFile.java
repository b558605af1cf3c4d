package se.dradedex.io;

import java.io.File;

/**
 * A LinkFile that asks the file system about its target only once: whether it exists, is a
 * folder, its size and date. A target that is itself a CachedFile (as found by listing its
 * folder) already knows these, so nothing is asked at all.
 */
public class CachedLinkFile extends LinkFile implements Cached {

    private Boolean exists, directory;
    private Long lastMod, length;
    private boolean cacheing = true;

    protected CachedLinkFile(File parent, String name, File target) {
        super(parent, name, target);
    }

    /**
     * A link named name in the folder parent to the target, which need not exist (a missing
     * target shows a link whose original is gone).
     */
    public static File create(File parent, String name, File target) {
        return new CachedLinkFile(parent, name, target);
    }

    @Override
    public void setCacheing(boolean cacheing) {
        this.cacheing = cacheing;
        if (target instanceof Cached) {
            ((Cached) target).setCacheing(cacheing);
        }
        if (!cacheing) {
            exists = directory = null;
            lastMod = length = null;
        }
    }

    // The target knows for itself when it is a cached file listed with its folder.
    private boolean targetCached() {
        return cacheing && target instanceof CachedFile;
    }

    @Override
    public boolean exists() {
        if (targetCached()) {
            return target.exists();
        }
        if (!cacheing) {
            return super.exists();
        }
        if (exists == null) {
            exists = super.exists();
        }
        return exists;
    }

    @Override
    public boolean isDirectory() {
        if (targetCached()) {
            return target.isDirectory();
        }
        if (directory == null || !cacheing) {
            directory = super.isDirectory();
        }
        return directory;
    }

    @Override
    public long lastModified() {
        if (targetCached()) {
            return target.lastModified();
        }
        if (!cacheing) {
            return super.lastModified();
        }
        if (lastMod == null) {
            lastMod = super.lastModified();
        }
        return lastMod;
    }

    @Override
    public boolean setLastModified(long time) {
        if (targetCached()) {
            return target.setLastModified(time);
        }
        boolean ok = super.setLastModified(time);
        if (ok) {
            lastMod = time;
        }
        return ok;
    }

    @Override
    public long length() {
        if (targetCached()) {
            return target.length();
        }
        if (!cacheing) {
            return super.length();
        }
        if (length == null) {
            length = super.length();
        }
        return length;
    }
}
