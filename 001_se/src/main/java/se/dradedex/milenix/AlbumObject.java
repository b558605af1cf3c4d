package se.dradedex.milenix;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;

import se.dradedex.explorer.MileNixObject;
import se.dradedex.util.FileFilters;
import se.dradedex.util.Orientation;
import se.dradedex.util.Scope;

/**
 * An album object is either a picture (or any other file actually) or a folder
 * 
 */
public interface AlbumObject extends Transferable {

    /** Represents a MileNix Object. Used to drop MileNixObjects in the explorer. */
    public static final DataFlavor albumObjectFlavor = new DataFlavor(
            MileNixObject.class, "MileNix object");

    /** Ordering */
    enum Ordering {
        /** Default ordering as defined by mileNix */
        milenix,
        /** Custom ordering defined by users */
        custom,
        /** Ordering by date */
        date,
        /** Ordering by the date the shutter was pressed */
        cameraDate,
        /** Ordering by the date the image was added to the album */
        addedDate,
        /** Ordering by rating */
        rating,
        /** Ordering by name (file name) */
        name,
        /** Ordering by simple name (last part of filename (without extension)) */
        simpleName,
        /** Ordering by title */
        title,
        /** Ordering by comment */
        comment,
        /** Ordering by category */
        category,
    }

    /**
     * Get the parent of this album object or null if there is no
     */
    AlbumObject getParent();

    /**
     * Get the global file belonging to this album object
     */
    public File getFile();

    /**
     * Get the object factory that created this instance
     */
    public AlbumObjectFactory getFactory();

    /**
     * The last modification time for the underlying file if there is one
     */
    public long getLastModified();

    /**
     * The time the image was added to the album
     */
    public long getWhenAdded();

    /**
     * Sets the time the image was added to the album
     * 
     * @param timeAdded
     *            The time
     */
    public void setWhenAdded(long timeAdded) throws IOException;

    /**
     * Load and return the image that represents this album object
     * 
     * @param returnDefaultImageOnException
     *            Tells whether an exception should be thrown if the image could
     *            not be loaded, or if a missing-icon should be returned
     */
    public Image loadImage(boolean returnDefaultImageOnException, Dimension maxsize)
            throws IOException;

    /**
     * Convenience method to load and return the image that represents this album
     * object
     * 
     * @throws java.io.IOException if the image could not be loaded
     */
    public Image loadImage() throws IOException;

    /**
     * Get the file name without path
     */
    public String getName();

    /**
     * Get the name that should be used in the web pages
     */
    public String getWebName();

    /**
     * Rename this album object to the specified name (which must simply be a name, not a path)
     * 
     * @return true if the name was actually changed
     */
    public boolean setName(String name);

    /**
     * Get the comment of this image
     */
    public String getComment();

    /**
     * Set the comment of this image
     */
    public void setComment(String comment) throws IOException;

    /**
     * Get the title of this image
     */
    public String getTitle();

    /**
     * Set the title of this image
     * 
     * @return true if the title was actually set
     */
    public boolean setTitle(String title) throws IOException;

    /**
     * Get the rating of this image
     */
    public int getRating();

    /**
     * Set the rating of this image
     */
    public void setRating(int rating) throws IOException;

    /**
     * Gets the flag of this image
     */
    public Flag getFlag();

    /**
     * Sets the flag representing important/unimportant files
     */
    public void setFlag(Flag flag) throws IOException;

    /**
     * Get the keywords of this image as a comma delimited list
     */
    public String getKeywords();

    /**
     * Set the keywords of this image as a list of
     * comma-delimited values
     */
    public void setKeywords(String keyword) throws IOException;

    /**
     * Get the metadata of this image
     */
    public AlbumObjectMetadata getMetadata();

    /**
     * Get some important properties for this image
     */
    public AlbumObjectProperties getProperties();

    /**
     * Returns the XMPManager of this album object
     * 
     * @return the XMPManager
     */
    public XmpManager getXmpManager();

    /**
     * Rotates the image 90 degrees left
     */
    public void rotateLeft() throws IOException;

    /**
     * Rotates the image 90 degrees right
     */
    public void rotateRight() throws IOException;

    /**
     * Get the orientation of this image
     */
    public Orientation getOrientation();

    /**
     * Sets the orientation of this image
     * 
     * @param orientation
     *            The orientation
     */
    public void setOrientation(Orientation orientation) throws IOException;

    /**
     * Gives the info as to whether this original image is to be included in the
     * album
     */
    public boolean isIncludeOriginal();

    /**
     * Sets the info as to whether this original image is to be included in the
     * album
     */
    public void setIncludeOriginal(boolean include) throws IOException;

    /**
     * Gives the info as to whether this original image is to be used instead of the
     * processed image in the album
     */
    public boolean isUseOriginal();

    /**
     * Sets the info as to whether this original image is to be used in the album
     * instead of it's copy
     */
    public void setUseOriginal(boolean use) throws IOException;

    /**
     * Delete this file or directory
     */
    public void delete() throws IOException, PermissionException;

    /**
     * Create and add a new folder with specified name into this directory
     */
    public AlbumObject createFolder(String name) throws IOException;

    /**
     * Create and add a new folder with specified name into this directory and
     * when the create-operation succeeds insert it at the specified position
     */
    public AlbumObject createFolder(int position, String name) throws IOException;

    /**
     * Create and add a new product page (title or ending pages) with specified
     * name into this directory and when the create-operation succeeds insert it
     * at the specified position
     */
    public AlbumObject createPage(int position, String name) throws IOException;

    /**
     * Create and add a new product page (title or ending pages) with specified
     * name into this directory and when the create-operation succeeds insert it
     * at the specified position
     */
    public AlbumObject createPage(int position, String name, File src) throws IOException;

    /**
     * Certain file formats are not displayable as images by mileNix (although
     * Java happens to know how to display them).
     * 
     * @return true if this image is consisting of an image that will be
     *         displayable by mileNix.
     */
    public boolean isDisplayableImage();

    /**
     * Check whether this album object has a representing image
     */
    public boolean hasDisplayableImage();

    /**
     * Tells whether this AlbumObject represents a link in the filesystem
     * 
     */
    public boolean isLink();
    
    /**
     * Returns true if this file is a folder, returns false if it's a file or if
     * it does not exist
     */
    public boolean isFolder();

    /**
     * Get the category matching the name of this image's containing folder
     */
    public Category getCategory();

    /**
     * Returns true if this file is to be included in the album
     */
    public boolean isIncluded();

    /**
     * Sets whether this file is to be included in the album
     */
    public void setIncluded(boolean included) throws IOException;

    /**
     * Returns true if this file is to be considered as hidden
     */
    public boolean isHidden();

    /**
     * Checks if this file is within the given folder parameter
     */
    public boolean isWithin(AlbumObject parent);

    /**
     * Sets whether this file is to be considered as hidden. A hidden file is
     * usually not shown by the File Explorer
     */
    public void setHidden(boolean hidden) throws IOException;

    /**
     * Get a list of all children for a folder album object, 
     * returns an empty list for other files
     */
    public List<AlbumObject> getChildren();

    /**
     * Finds and returns the child with the given name within the current album object
     */
    public AlbumObject getChild(String name);

    /**
     * Set all children of this folder and store the order
     */
    public void setChildren(List<AlbumObject> children) throws IOException;

    /**
     * Returns whether the current folder contains the given file
     */
    public boolean containsName(String name);

    /**
     * Moves this file to the containing folder of the target parameter and
     * adjust it's order in the containing folder
     */
    public void moveTo(AlbumObject target) throws IOException;

    /**
     * Moves this file to the containing folder of the target parameter and
     * places it within the target folder at the given position
     */
    public void moveTo(AlbumObject target, int position) throws IOException;

    /**
     * Moves this file to a new containing folder (given by target parameter)
     * and renames it to the given name.
     */
    public void moveTo(AlbumObject target, String name) throws IOException;

    /**
     * Moves this file to a new containing folder (given by target parameter),
     * renames it to the given name and places it at the given position
     */
    public void moveTo(AlbumObject target, String name, int position) throws IOException;

    /**
     * Checks whether this album already holds a file with the given name, increases a counter
     * at the end of the file name if needed, strips invalid characters from the name
     */
    public String getUniqueName(String name);

    /**
     * Repair this link to point to a new file
     * 
     * @return true if the file is restored
     */
    public boolean repairLink(File newFile) throws IOException;

    /**
     * Adds the given files to this folder
     */
    public void add(List<File> files) throws IOException;
    
    /**
     * Adds the given AlbumObjects to this folder at the given position
     */
    public void add(int position, Set<AlbumObject> toAdd) throws IOException;
    
    /**
     * Adds the given AlbumObjects to this folder at the end
     */
    public void add(Set<AlbumObject> toAdd) throws IOException;

    /**
     * Returns the current ordering of this AlbumObject
     */
    public Ordering getOrdering();

    /**
     * Sets the ordering to use for a folder's children
     */
    public void setOrdering(Ordering ordering) throws IOException;

    /**
     * Returns the folder ordering of this folder (folders only)
     */
    public Ordering getFolderOrdering();

    /**
     * Set the folder ordering for this folder (folders only)
     */
    public void setFolderOrdering(Ordering ordering) throws IOException;

    /**
     * Returns whether to put folders first when sorting
     */
    public boolean isFoldersFirst();

    /**
     * Set whether to put folders first when sorting
     */
    public void setFoldersFirst(boolean foldersFirst) throws IOException;

    /**
     * Returns whether this folder's children are ordered in reverse order
     */
    public boolean isReverseOrdering();

    /**
     * Set whether this folder's children are ordered in reverse order
     */
    public void setReverseOrdering(boolean reverse) throws IOException;

    /**
     * Returns whether this folder's subfolders are ordered in reverse order
     */
    public boolean isReverseFolderOrdering();

    /**
     * Set whether this folder's subfolders are ordered in reverse order
     */
    public void setReverseFolderOrdering(boolean reverse) throws IOException;
    /**
     * Set a custom icon
     */
    public void setRepresentingIcon(BufferedImage image, boolean useForSubfolders) throws IOException;
    
    /**
     * Returns the representing AlbumObject
     */
    public AlbumObject getRepresentingAlbumObject();
    
    /**
     * Returns an AlbumObject which icon will represent this folder
     * 
     * @param parent If true, revert to parent folder if no image can be found
     */
    public AlbumObject getRepresentingAlbumObject(boolean parent);

    /**
     * Sets the representing AlbumObject
     */
    public void setRepresentingAlbumObject(AlbumObject albumObject);

    /**
     * Update the representing icon to ensure it's valid
     */
    public void updateRepresentingIcon();

    /**
     * Invalidates the current icon
     */
    public void invalidate();

    /**
     * Returns an icon which will represent this album object
     * 
     * @param dim The size limit for the returned icon
     * @return The icon
     * @throws java.io.IOException
     */
    public ImageIcon getRepresentingIcon(Dimension dim, boolean getBigIcon) throws IOException;
    
    /**
     * Returns an icon which will represent this album object
     * 
     * @param dim The size limit for the returned icon
     * @param getBigIcon Should we get an icon that is bigger than thumb size
     * @param parent Should we check parent icon
     * @return The icon
     * @throws java.io.IOException
     */
    public ImageIcon getRepresentingIcon(Dimension dim, boolean getBigIcon, boolean parent) throws IOException;

    /**
     * Get the BasicImageInfo for this object
     */
    public FileFilters.BasicImageInfo getImageInfo() throws IOException;

    /**
     * Get the file this AlbumObject represents
     * 
     * @return the corresponding file or null if there is none
     */
    public File getRepresentingImageFile();

    /** Get the path of this file after the thumbnail has been created */
    public String getThumbnailPath();

    /** Register a change listener to any property of this image */
    public void addPropertyChangeListener(PropertyChangeListener listener);

    /** Return the path of this object counted from the root (no leading 
     * slash sign, separator is unix slash)
     */
    public String getPathFromRoot();

    /**
     * Removes the given PropertyChangeListener
     */
    public void removePropertyChangeListener(PropertyChangeListener listener);

    /**
     * Register a change listener for a specific property
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    /** Returns the variable scope for this album object */
    public Scope getVars();
   
    /**
     * Sets the variable scope for this album object
     * @param vars Scope to set
     */
    public void setVars(Scope vars);

    /**
     * Fires a property change event for engine with file as source
     */
    public void fireModelChanged();

}
