/*
 * Tree node for a folder album object that fills in its children lazily. The first getChildCount
 * call adds one child node for each folder among the object's children, skipping files. invalidate
 * drops the children so that the next count rebuilds them. isLeaf is always false, so every folder
 * shows an expander before it is loaded. Two nodes are equal when their album objects are equal.
 */
package se.dradedex.explorer;

import java.util.List;
import java.util.Objects;

import javax.swing.tree.DefaultMutableTreeNode;

import se.dradedex.milenix.AlbumObject;

/**
 * Creates nodes for the folder tree in Explorer mode.
 * The name of the node is the folder name.
 */
public class FolderTreeNode extends DefaultMutableTreeNode
{
    /**
     * Set before initialize runs, so a folder whose children list is null is not reread on every
     * count.
     */
    boolean initialized;
    /**
     * This is the album object that this folder represents
     */
    private final AlbumObject ao;

    public FolderTreeNode(AlbumObject ao)
    {
        super(ao.getName());
        this.ao = ao;
    }

    @Override
    public boolean isLeaf()
    {
        return false;
    }

    /**
     * Returns the album object with which this folder is associated
     */
    public AlbumObject getAlbumObject()
    {
        return ao;
    }

    @Override
    public int getChildCount()
    {
        if (!initialized)
        {
            initialized = true;
            initialize();
        }
        return super.getChildCount();
    }

    public void invalidate()
    {
        removeAllChildren();
        initialized = false;
    }

    void initialize()
    {
        List<AlbumObject> albumObjectChildren = ao.getChildren();
        if (albumObjectChildren == null)
        {
            return;
        }
        for (AlbumObject albumObject : albumObjectChildren)
        {
            // Only folders become nodes, and other children are skipped.
            if (!albumObject.isFolder())
            {
                continue;
            }
            add(new FolderTreeNode(albumObject));
        }
        initialized = true;
    }

    @Override
    public int hashCode()
    {
        // Every node returns 7. This is consistent with equals, because equal nodes always share a
        // hash.
        int hash = 7;

        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final FolderTreeNode other = (FolderTreeNode) obj;
        if (!Objects.equals(this.ao, other.ao))
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return ao.getName();
    }

}
