package se.dradedex.milenix;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A folder of a transformed album structure (by date, by initial, flattened, ...). Its children
 * are the objects a transformer puts in it, not the content of a folder on disk; the image files
 * stay where they are. The root of a transformed structure stands for the image folder itself;
 * folders below it have virtual files.
 */
public class VirtualFolder extends AlbumObjectImpl {

    private final List<AlbumObject> children = new ArrayList<AlbumObject>();
    private transient Map<String, AlbumObject> nameMap;

    public VirtualFolder(File file, VirtualFolder parent, AlbumObjectFactory factory) {
        super(file, parent, factory);
    }

    /**
     * Adds the object of a file (image, video, folder on disk, ...) as the last child.
     */
    public synchronized void add(File f) {
        add(factory.createInstance(f, this));
    }

    /**
     * Adds a folder as the last child.
     */
    public synchronized void add(VirtualFolder folder) {
        add((AlbumObject) folder);
    }

    private void add(AlbumObject ao) {
        children.add(ao);
        nameMap = null;
        representingAlbumObject = null;
    }

    @Override
    public synchronized List<AlbumObject> getChildren() {
        return children;
    }

    /**
     * Reorders or replaces the children in memory only; a virtual structure is made anew from
     * its transformer and has no order file.
     */
    @Override
    public synchronized void setChildren(List<AlbumObject> newChildren) {
        if (newChildren != children) {
            children.clear();
            children.addAll(newChildren);
        }
        nameMap = null;
        representingAlbumObject = null;
        firePropertyChange("children", null, children);
    }

    @Override
    protected synchronized Map<String, AlbumObject> getNameMap() {
        if (nameMap == null) {
            nameMap = new HashMap<String, AlbumObject>();
            for (AlbumObject ao : children) {
                nameMap.put(ao.getName().toLowerCase(), ao);
            }
        }
        return nameMap;
    }

    @Override
    public synchronized void invalidate() {
        nameMap = null;
        representingAlbumObject = null;
        thumbnailCache.clear();
    }
}
