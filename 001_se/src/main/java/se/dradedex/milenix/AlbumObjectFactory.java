package se.dradedex.milenix;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.Serializable;

import net.milenix.undo.UndoHandler;
import net.milenix.undo.UndoNotifier;

/**
 * A factory used to create AlbumObjects
 * 
 */
public class AlbumObjectFactory implements Serializable, PropertyChangeListener {

    AlbumBean engine;

    /** Reusable filter instance based on the settings of the engine */
    protected AlbumFileFilter filter;

    /** If thumbnails should be cached or not */
    private boolean cacheThumbnails = true;

    /** Whether to include AlbumObjects that have been marked as excluded */
    private boolean includeExcluded = true;

    /** Whether to include files that don't exist */
    private boolean includeMissing = true;

    /** Whether this factory should return cached instances or not */
    private boolean cached = false;

    /** If AlbumObjects returned are for album making */
    private boolean forAlbumMaking = false;

    /** Reference to the undo handler */
    private UndoNotifier undoNotifier;

    /**
     * Create a new instance which listens to directory changes of the given engine.
     */
    public AlbumObjectFactory(AlbumBean engine) {
        this.undoNotifier = UndoHandler.getDummyNotifier();
        this.engine = engine;
        engine.addPropertyChangeListener("directory", this);
    }

    /**
     * Create the AlbumObject for the specified file and return this object
     */
    public AlbumObject createInstance(File file) {
        return createInstance(file, (AlbumObject)null);
    }

    /**
     * Create the AlbumObject for the specified file, using the folder of the context as parent
     */
    public AlbumObject createInstance(File file, FileNamerContext context) {
        return createInstance(file, context.getFolder());
    }

    /**
     * Create the AlbumObject for the specified file and its parent and return this object
     */
    public AlbumObject createInstance(File file, AlbumObject parent) {
        return new FileAlbumObject(file, parent, this);
    }

    /**
     * Returns whether thumbnails should be cached.
     * 
     * @return Whether to cache thumbnails or not
     */
    public boolean isCacheThumbnails() {
        return cacheThumbnails;
    }

    /**
     * Set whether thumbnails should be cached.
     * 
     * @param cacheThumbnails Whether to cache thumbnails or not
     */
    public void setCacheThumbnails(boolean cacheThumbnails) {
        this.cacheThumbnails = cacheThumbnails;
    }

    /**
     * Returns whether instances that have been marked as excluded should be
     * included or not
     */
    public boolean isIncludeExcluded() {
        return includeExcluded;
    }

    /**
     * Set whether instances that have been marked as excluded should be included.
     * 
     * @param includeExcluded Whether to include excluded files
     */
    public void setIncludeExcluded(boolean includeExcluded) {
        this.includeExcluded = includeExcluded;
    }

    /**
     * Returns whether files that don't exist should be included or not
     */
    public boolean isIncludeMissing() {
        return includeMissing;
    }

    /**
     * Set whether AlbumObjects should be created even though their files don't exist.
     * 
     * @param includeMissing Whether to include missing files
     */
    public void setIncludeMissing(boolean includeMissing) {
        this.includeMissing = includeMissing;
    }

    /**
     * Return whether this factory creates new instances as files changes, or if it caches
     * 
     * @return true if so, default is false
     */
    public boolean isCached() {
        return cached;
    }

    /**
     * Set whether to create new instances as files changes, or if this factory should cache
     */
    public void setCached(boolean cached) {
        this.cached = cached;
    }

    /**
     * Whether the album objects of this factory are for album making or not
     */
    boolean isForAlbumMaking() {
        return forAlbumMaking;
    }

    /**
     * Set whether the album objects of this factory are for album making
     * */
    void setForAlbumMaking(boolean forAlbumMaking) {
        this.forAlbumMaking = forAlbumMaking;
    }

    /**
     * Get the filter which will be used for filtering out only those file which are treatable by
     * mileNix.
     * 
     * @return An AlbumFileFilter instance
     */
    public AlbumFileFilter getFilter() {
        if (filter == null)
            filter = new AlbumFileFilter(engine);
        return filter;
    }

    /**
     * Listens to changes in directory.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Invalidate the filter
        filter = null;
    }

    public UndoNotifier getUndoNotifier() {
        return undoNotifier;
    }

    public void setUndoNotifier(UndoNotifier undoNotifier) {
        this.undoNotifier = undoNotifier;
    }

}
