/*
 * Models one file or folder of an album on disk and keeps its side data in step. Folder data lives
 * in comments.properties, meta.properties and albumfiles.txt; per-object data lives in a property
 * file and in cached thumbnails under the .milenix folder of the enclosing folder. Reads of
 * comment, title, rating, flag and keywords try an XMP sidecar first when the engine reads XMP,
 * then fall back to the property file or image metadata. Writes go to both, register an undo edit
 * through the factory's undo notifier, and usually fire a property change. Structural edits (move,
 * add, delete, rename) finish by handing a child list back through setChildren, and readObject
 * rebuilds the transient state after deserialisation.
 */
package se.dradedex.milenix;

import com.adobe.xmp.XMPException;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.drew.metadata.iptc.IptcDirectory;
import com.sun.jna.platform.FileUtils;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterRenderer;
import net.milenix.undo.UndoRedoException;
import net.milenix.undo.UndoableDeleteEdit;
import net.milenix.undo.UndoableMoveEdit;
import net.milenix.undo.UndoableNamedEdit;

import org.netbeans.editor.WeakPropertyChangeSupport;

import se.dradedex.explorer.MileNixObject;
import se.dradedex.io.Cached;
import se.dradedex.io.CachedFile;
import se.dradedex.io.LinkFile;
import se.dradedex.util.FileFilters;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.IO;
import se.dradedex.util.JPEGUtil;
import se.dradedex.util.Orientation;
import se.dradedex.util.Scope;

/** Base implementation of AlbumObject. Every file and folder in
 * the model is represented by an instance of AlbumObjectImpl. */

abstract public class AlbumObjectImpl implements AlbumObject, Serializable {

    public static final String WEBLOCATION_EXTENSION = ".webloc";
    /**
     * Maps the names of the files in the folder it sits in to their comments; the static
     * setComment reads and rewrites it, keyed by file name.
     */
    public static final String COMMENTS_FILE_NAME    = "comments.properties";
    /**
     * Holds folder-level keys such as descript and folderIcon; setFolderProperties rewrites it
     * whole and getLastModified counts its time for folders.
     */
    public static final String META_FILE_NAME        = "meta.properties";
    public static final String ALBUMFILES_FILE_NAME  = "albumfiles.txt";
    /**
     * Sits in the folder that holds an object, or holds its link, and contains the cache
     * subfolder; getCachedVersion lists it once to answer existence checks.
     */
    public static final String MILENIX_FOLDER_NAME    = ".milenix";

    /**
     * One-slot memo of the last icon built by getRepresentingIcon. A hit needs both the same
     * bounds and the same crop flag, so asking for a different size replaces the entry instead of
     * adding a second one.
     */
    public static class ThumbnailCache {
        ImageIcon icon;
        Dimension bounds;
        boolean cropToBounds;
        
        void update(ImageIcon icon, Dimension bounds, boolean cropToBounds) {
            this.icon = icon;
            this.bounds = bounds;
            this.cropToBounds = cropToBounds;
        }
        
        /**
         * Testing icon first keeps the initial null bounds from being dereferenced before the
         * first update.
         */
        ImageIcon getIcon(Dimension bounds, boolean cropToBounds) {
            if (icon != null && this.bounds.equals(bounds) &&
                this.cropToBounds == cropToBounds)
                return icon;
            return null;
        }
        
        /**
         * Only the icon is dropped; the stale bounds and flag stay but never match, since a null
         * icon always misses.
         */
        void clear() {
            icon = null;
        }
    }
    
    /**
     * Target box for generated thumbnails: both the subsampling and the ScaleMedium pass in
     * doGetRepresentingIcon aim at 160 by 160.
     */
    public static final Dimension THUMBNAIL_DIMENSION = new Dimension(160, 160);
    
    public static final String CACHE_FOLDER = "cache";
 
    /**
     * Shared icons loaded once from class resources. The folder, broken-link and broken-image
     * icons are returned as they are by doGetRepresentingIcon, while the play, web-location and
     * faint folder icons are stamped or drawn onto thumbnails.
     */
    private static final ImageIcon folderIcon =
        new ImageIcon(MileNixObject.class.getResource("images/folder_closed.png"));
    private static final ImageIcon playIcon =
        new ImageIcon(AlbumBean.class.getResource("images/play.png"));
    private static final ImageIcon faintFolderIcon =
        new ImageIcon(MileNixObject.class.getResource("images/folder_closed_faint.png"));
    private static final ImageIcon brokenLinkIcon =
        new ImageIcon(MileNixObject.class.getResource("images/broken_link.png"));
    private static final ImageIcon brokenImageIcon =
        new ImageIcon(MileNixObject.class.getResource("images/broken_image.png"));
    private static final ImageIcon weblocIcon =
        new ImageIcon(MileNixObject.class.getResource("images/weblocation.png"));
    
    /**
     * Order matters: getTransferData compares against index 0 for the object itself and index 1
     * for a one-element file array.
     */
    private static final DataFlavor[] flavors = {
        AlbumObject.albumObjectFlavor,
        DataFlavor.javaFileListFlavor
    };

    /**
     * Transient fields are not serialised. readObject restores factory, orderer and
     * thumbnailCache; the rest start out null, and category, orientation and the soft-referenced
     * caches are rebuilt on first use.
     */
    transient AlbumObjectFactory factory;
    private transient AlbumObject   parent;
    File            file;
    /**
     * A Boolean so that null can mean not yet known; setFile fills it, and isFolder() fills it on
     * demand.
     */
    private Boolean isFolder;
    long            whenAdded;
    /**
     * Holds IO.webSafe of the name only when it differs from the real name; null means the plain
     * name is already usable, which getWebName relies on.
     */
    String          webSafeName;
    transient Category        category;
    private transient Orientation     orientation;
    /**
     * Memo for getComment; null means not read yet, and setClassicComment overwrites it with
     * whatever it writes.
     */
    String          comment       = null;
    /**
     * Time of the last markAsClean call, exposed through getLastRefreshed; deleteFromParent,
     * setName, setFolderProperties and the undo of add stamp it.
     */
    private long            lastRefreshed;
    boolean         included      = true;
    /**
     * Metadata, properties and the XMP manager are held softly so memory pressure can drop them;
     * each getter rebuilds its value when the referent is gone.
     */
    private transient SoftReference<AlbumObjectMetadata>  albumObjectMetadata;
    transient SoftReference<AlbumObjectProperties>       properties;
    transient SoftReference<XmpManager>                   xmpProperties;
    /**
     * Memo for getRepresentingAlbumObject(); setRepresentingAlbumObject clears and recomputes it.
     */
    protected AlbumObject   representingAlbumObject;
    /**
     * Created lazily by the addPropertyChangeListener methods; firePropertyChange does nothing
     * while it is null.
     */
    protected WeakPropertyChangeSupport changeSupport;
    transient AlbumObjectOrderer          orderer;
    protected transient ThumbnailCache thumbnailCache = new ThumbnailCache();
    private transient Scope               vars;
    private transient FileFilters.BasicImageInfo      imageInfo;
    /**
     * Folder-only map from each entry of this folder's .milenix to itself, built once by
     * getCachedVersion and never refreshed here.
     */
    private transient Map<File,File>           fileCache;
    
    /**
     * Only used when the factory caches files. Non-folders ask their parent folder, whose .milenix
     * listing covers them. Returns null when f is not in that listing, and callers treat null as
     * "absent".
     */
    private synchronized File getCachedVersion( File f ) {
        // The method is synchronized so that two threads cannot both build fileCache. Without file
        // caching, f comes back unchanged and callers test the real file.
        if (!factory.isCached()) return f;
        // A non-folder without a parent has no listing to ask, so it also returns f unchanged.
        if (!isFolder()) {
            AlbumObjectImpl folder = (AlbumObjectImpl) getParent();
            if (folder != null)
                return folder.getCachedVersion(f);
            else
                return f;
        }
        
        // The listing of the .milenix folder is read on the first call and kept. Later lookups are
        // map hits with no file system call.
        if (fileCache == null) {
            //Optimize for file existence checking and return caches files
            fileCache = new HashMap<File,File>();
            // Each CachedFile is both key and value, so a lookup with an equal File returns the
            // cached instance and its stored attributes.
            File mileNixFolder = new File(file, MILENIX_FOLDER_NAME);
            CachedFile[] files = CachedFile.listFiles( mileNixFolder );
            // When listFiles gives null the map stays empty, and every later lookup in this folder
            // returns null.
            if (files != null) {
                for (int i=0; i<files.length; ++i) {
                    fileCache.put( files[i], files[i] );
                }
            }
        }
        return fileCache.get( f );
    }
    
    /**
     * Redraws old into a new image of the same size and the requested type, then flushes old so
     * its cached resources can go; callers must not use old afterwards.
     */
    private BufferedImage cloneBufferedImage(BufferedImage old, int newType) {
        int iw = old.getWidth();
        int ih = old.getHeight();
        BufferedImage bi = new BufferedImage(iw, ih, newType);
        Graphics2D g = bi.createGraphics();
        g.drawImage(old, 0, 0, null);
        g.dispose();
        old.flush();
        return bi;
    }

    /**
     * Pads an undersized image onto a transparent ARGB canvas, centred. Example: a 120x90 image
     * with minimum 160x160 becomes 160x160 with the original drawn at (20, 35). An image already
     * large enough in both axes is returned unchanged.
     */
    private BufferedImage ensureMinimumSize(BufferedImage old, Dimension minSize) {
        if (old.getWidth() >= minSize.width && old.getHeight() >= minSize.height)
            return old;
        BufferedImage im = new BufferedImage(Math.max(minSize.width, old.getWidth()),
                                             Math.max(minSize.height, old.getHeight()),
                                             BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        g.drawImage(old, (im.getWidth() - old.getWidth()) / 2,
                    (im.getHeight() - old.getHeight()) / 2, null);
        g.dispose();
        return im;
    }
    
    /**
     * setFile must run before isFolder() is asked, since it fills the folder flag; only folders
     * get an orderer here.
     */
    AlbumObjectImpl(File file, AlbumObject parent, AlbumObjectFactory factory) {
        this.parent = parent;
        this.factory = factory;
        setFile(file);
        if (isFolder()) {
            orderer = new AlbumObjectOrderer(this);
        }
    }
    
    /**
     * Marker compared against file in getVars; an object whose file equals it gets a fresh scope
     * over the engine's global variables instead of registered ones.
     */
    private static final File NO_FILE = new File("");
    
    /**
     * Forwards events from the AlbumObjectProperties instance to this object's listeners;
     * getProperties builds it each time it creates a properties object.
     */
    private transient PropertyChangeListener propertyChangeListener;
    
    /**
     * Resets the file and the state derived from it together: the folder flag, the cacheing flag
     * on folders when the factory does not cache, and webSafeName. setName and repairLink follow
     * it with invalidate.
     */
    private void setFile(File f) {
        file = f;
        isFolder = Boolean.valueOf(f.isDirectory());
        // When the factory does not cache, a folder that is a Cached file is told not to cache its
        // own data either.
        if( !factory.isCached() && isFolder && f instanceof Cached ) {
            ( (Cached) f ).setCacheing( false );
        }
        // If IO.webSafe changes the name, the changed form is kept here; otherwise the field stays
        // null and getWebName falls back to getName.
        String safe = IO.webSafe(file.getName());
        if (!safe.equals(file.getName()))
            webSafeName = safe;
        else
            webSafeName = null;
    }
    
    /**
     * Null, empty and whitespace-only strings all count as absent.
     */
    private static boolean exists(String s) {
        return s != null && s.trim().length() > 0;
    }
    
    protected abstract Map<String,AlbumObject> getNameMap();
    
    /**
     * Computed on the first call from getRepresentingImageFile and reused after that; nothing in
     * this class resets it.
     */
    @Override
	public FileFilters.BasicImageInfo getImageInfo() throws IOException {
        if (imageInfo == null)
            imageInfo = FileFilters.getBasicImageInfo(getRepresentingImageFile());
        return imageInfo;
    }
    
    /**
     * Follows the folder's folderIcon entry, a path relative to ao that is resolved through
     * getChild. A file is returned directly, while a folder recurses through
     * getRepresentingAlbumObject with the shared visited set, so a chain of folder icons ends at a
     * file or at null. A missing key, a missing child or an unreadable properties file all give
     * null.
     */
    private static AlbumObject doGetRepresentingAlbumObject(AlbumObject ao,
        boolean useThumbForFolderIcon, Set<File> alreadyVisited) {
          
        try {
            Map props = AlbumBean.getFolderProperties(ao.getFile());
            String folderIconPath = (String) props.get("folderIcon");
            if (!exists(folderIconPath))
                return null;
            
            AlbumObject child = ao.getChild(folderIconPath);
            if (child == null)
                return null;
            if( !child.isFolder() )
                return child;
            return getRepresentingAlbumObject(child, useThumbForFolderIcon,
                                              alreadyVisited);
        } catch (IOException e) {
            return null;
        }
    }
    
    /**
     * Memoised. Folders use the folderIcon chain and, when the engine's useThumbForFolderIcon is
     * on, the first usable child. Non-folders are represented by their separate thumbnail file
     * when IO.thumbFile yields a different file that exists. A null result is not stored, so it is
     * searched for again on every call.
     */
    @Override
	public AlbumObject getRepresentingAlbumObject() {
        if (representingAlbumObject == null) {
            if( isFolder() ) {
                representingAlbumObject =
                    getRepresentingAlbumObject(this,
                                               factory.engine.isUseThumbForFolderIcon());
                // A representative that exists but has a stock file-type icon is swapped for its
                // own representative, when it has one.
                if (representingAlbumObject != null &&
                    !representingAlbumObject.isDisplayableImage()) {
                    
                    AlbumObject rep2 =
                        representingAlbumObject.getRepresentingAlbumObject();
                    if (rep2 != null)
                        representingAlbumObject = rep2;
                }
            }
            else {
                File thumbFile = IO.thumbFile(file);
                if( !file.equals(thumbFile) && thumbFile.exists() )
                    representingAlbumObject =
                        factory.createInstance(thumbFile);
            }
        }
        return representingAlbumObject;
    }
    
    /**
     * Not memoised, and force takes the place of the engine's useThumbForFolderIcon setting: true
     * allows falling back to children with images. The same displayable-image substitution as in
     * the no-argument form is applied.
     */
    @Override
    public AlbumObject getRepresentingAlbumObject(boolean force) {
        AlbumObject rep = getRepresentingAlbumObject(this, force);
        if( rep != null && !rep.isDisplayableImage() ) {
            AlbumObject rep2 = rep.getRepresentingAlbumObject();
            if( rep2 != null ) rep = rep2;
        }
        return rep;
    }
    
    /**
     * Starts each search with an empty visited set.
     */
    private static AlbumObject getRepresentingAlbumObject(AlbumObject ao, boolean useThumbForFolderIcon) {
        return getRepresentingAlbumObject( ao, useThumbForFolderIcon, new HashSet<File>() );
    }
    
    /**
     * Every object entered is recorded by its File, so a folderIcon or link cycle stops with null
     * and a logged message instead of recursing forever.
     */
    private static AlbumObject getRepresentingAlbumObject(AlbumObject ao, boolean useThumbForFolderIcon, Set<File> alreadyVisited) {
        if (alreadyVisited.contains(ao.getFile())) {
            System.err.println("Circular folder link detected when entering " +
                               ao.getFile());
            return null;
        }
        alreadyVisited.add(ao.getFile());
        AlbumObject rep = doGetRepresentingAlbumObject( ao, useThumbForFolderIcon, alreadyVisited );
        // Fallback only when the folderIcon route gave nothing. It first takes the first included
        // non-folder child with a displayable image, in list order, then searches subfolders
        // depth-first while sharing the visited set. Any exception while listing gives null.
        if( rep == null && useThumbForFolderIcon ) {
            try {
                List<AlbumObject> children = ao.getChildren();
                for( AlbumObject child: children ) {
                    if( child.isIncluded() && !child.isFolder() &&
                        child.hasDisplayableImage() )
                        return child;
                }
                for( AlbumObject child: children ) {
                    if( child.isFolder() ) {
                        rep = getRepresentingAlbumObject( child, useThumbForFolderIcon, alreadyVisited );
                        if( rep != null )
                            return rep;
                    }
                }
            }
            catch( Exception ex ) { return null; }
        }
        return rep;
    }

    @Override
	public AlbumObject getParent() {
        return parent;
    }
    
    @Override
	public File getFile() {
        return file;
    }
    
    /**
     * Takes the newest time among the file, its property file when present, and, for folders,
     * meta.properties and albumfiles.txt. File.lastModified gives 0 for a missing file, so absent
     * side files never raise the result.
     */
    @Override
	public long getLastModified() {
        long last = file.lastModified();
        // With caching on, getCachedVersion gives null when the property file is not in the
        // .milenix listing, and the file is then skipped.
        File propFile = getCachedVersion( AlbumObjectProperties.getPropertyFile( file ) );
        if (propFile != null)
            last = Math.max( propFile.lastModified(), last );
        if (isFolder()) {
            File metaFile = new File(file, META_FILE_NAME);
            last = Math.max( metaFile.lastModified(), last );
            File albumFilesFile = new File(file, ALBUMFILES_FILE_NAME);
            last = Math.max( albumFilesFile.lastModified(), last );
        }
        return last;
    }
    
    @Override
	public long getWhenAdded() {
        return whenAdded;
    }
    
    /**
     * Handing the parent's own list back through setChildren is how this class tells a folder that
     * a child changed; include changes and renames do the same. No undo edit is registered here.
     */
    @Override
	public void setWhenAdded(long whenAdded) throws IOException {
        long oldWhenAdded = this.whenAdded;
        this.whenAdded = whenAdded;
        if (parent != null)
            parent.setChildren( parent.getChildren() );
        firePropertyChange("whenAdded", oldWhenAdded, whenAdded);
    }

    public long getLastRefreshed() {
        return lastRefreshed;
    }

    @Override
	public Image loadImage() throws IOException {
        return loadImage(false, null);
    }
    
    /**
     * Returns null for objects without a displayable image. With fast loading a subsampling factor
     * is derived from the image info and imageDim; otherwise the image is decoded in full, and
     * imageDim is never read, which is why loadImage() passes null. Raw images take their
     * ImageReadParam from the imageReadParam property, defaulting to the engine's raw parameter.
     * The result is turned to the stored orientation.
     */
    @Override
	public Image loadImage(boolean useFastLoading, Dimension imageDim) throws IOException {
        if (!hasDisplayableImage())
            return null;
        
        int subsampling = 1;

        if (useFastLoading) {
            subsampling = FileFilters.calculateSubsamplingByScale(getImageInfo(), imageDim);
        }
        BufferedImage im =
            FileFilters.loadImage(
                getRepresentingImageFile(),
                subsampling,
                getImageInfo().isRaw()
                ? (ImageReadParam)getProperties().get(
                        "imageReadParam",
                        factory.engine.getRawParam())
                : null
            );
        return GenericRotationSupport.adjustOrientation(im, this);
    }
    
    @Override
	public AlbumObjectFactory getFactory() {
        return factory;
    }
    
    /**
     * Steps the orientation with next, while rotateRight uses previous; both go through
     * setOrientation and so are undoable.
     */
    @Override
	public void rotateLeft() throws FileNotFoundException {
        setOrientation(getOrientation().next());
    }
    
    @Override
	public void rotateRight() throws FileNotFoundException {
        setOrientation(getOrientation().previous());
    }
    
    /**
     * Read lazily from the representing object when there is one, otherwise from this object, so a
     * file with a separate thumbnail file takes that file's orientation.
     */
    @Override
	public Orientation getOrientation() {
        if (orientation == null) {
            AlbumObject rep = getRepresentingAlbumObject();
            if (rep == null)
                rep = this;
            orientation = GenericRotationSupport.getOrientation(rep);
        }
        return orientation;
    }
    
    /**
     * Order matters: the icon memo is cleared first, the old value is captured before
     * GenericRotationSupport writes the new one, and the metadata reference is dropped and
     * reloaded at once so later reads see the rewritten data. Undo and redo call setOrientation
     * again with the captured values.
     */
    @Override
	public void setOrientation(Orientation o) throws FileNotFoundException {
        thumbnailCache.clear();
        final Orientation old = getOrientation();
        GenericRotationSupport.setOrientation(o, this);
        orientation = o;
        albumObjectMetadata = null;
        getMetadata();
        factory.getUndoNotifier().undoableEditHappened(this,
            Msg.get("edit.rotate"),
            () -> setOrientation(old),
            () -> setOrientation(o));
        firePropertyChange("orientation", old, o);
    }
    
    /**
     * Both this flag and useOriginal live in the property file and default to false; their setters
     * store at once and register no undo edit.
     */
    @Override
	public boolean isIncludeOriginal() {
        return getProperties().get("includeOriginal", Boolean.FALSE).booleanValue();
    }
    
    @Override
	public void setIncludeOriginal(boolean includeOriginal) throws FileNotFoundException {
        AlbumObjectProperties props = getProperties();
        props.put("includeOriginal", includeOriginal);
        props.store();
    }
    
    @Override
	public boolean isUseOriginal() {
        return getProperties().get("useOriginal", Boolean.FALSE).booleanValue();
    }
    
    @Override
	public void setUseOriginal(boolean use) throws FileNotFoundException {
        AlbumObjectProperties props = getProperties();
        props.put("useOriginal", use);
        props.store();
    }
    
    /**
     * The parent is stamped with markAsClean before its list changes. Equality is by name, so
     * remove drops the entry with this object's name.
     */
    private void deleteFromParent() throws IOException {
        AlbumObjectImpl pao = (AlbumObjectImpl)parent;
        if (pao != null) {
            pao.markAsClean();
            List<AlbumObject> parentChildren = pao.getChildren();
            parentChildren.remove(this);
            pao.setChildren(parentChildren);
        }
    }
    
    /**
     * Order of steps: clear the classic comment entry, remove the file, then the side files, then
     * the synchronised output, and finally the parent's list entry. Empty real folders are deleted
     * directly, and everything else goes to the system trash with a plain delete as fallback.
     * Links skip the file removal, so only their side files and list entry go and the target
     * stays. Only the empty-folder case registers an undo edit.
     */
    @Override
	public void delete() throws IOException, PermissionException {
        UndoableEdit deleteEdit = null;
        
        // Clearing first removes this name from the folder's comments.properties while the file
        // name is still the current one.
        if (parent != null && !isFolder())
            setClassicComment("");
            
        if (!isLink()) {
            // isFolder here is the cached Boolean field, unboxed.
            if (isFolder && getChildren().isEmpty()) {
                deleteEdit = new UndoableDeleteEdit(this);
                deleteFolderSafely(getFile());
            }
            else {
                // Any Throwable from moveToTrash triggers the fallback. A folder that still has
                // children is refused with PermissionException; a file is deleted directly along
                // with its separate thumbnail.
                try {
                    FileUtils fu = FileUtils.getInstance();
                    fu.moveToTrash(new File[] { file });
                }
                catch (Throwable t) {
                    if (isFolder()) {
                        List<AlbumObject> children = getChildren();
                        if (children.size() > 0)
                            throw new PermissionException(Msg.get("edit.folderNotEmptyError", getName()));
                        deleteFolderSafely(file);
                    }
                    else {
                        file.delete();
                        IO.thumbFile(file).delete();
                    }
                }
            }
            // The separate thumbnail is removed after the main file on every non-link path; the
            // fallback may already have deleted it, hence the existence check.
            File thumbFile = IO.thumbFile(file);
            if( thumbFile.exists() )
                thumbFile.delete();
        }
        File aop = AlbumObjectProperties.getPropertyFile(file);
        if( aop.exists() )
            aop.delete();
        File cachedThumbnailFile = getCachedThumbnailFile(file);
        if (cachedThumbnailFile.exists())
            cachedThumbnailFile.delete();
        
        // The deletion is passed on to an AlbumSynchronizer built for the engine while file and
        // parent still describe the old object.
        AlbumSynchronizer albumSynchronizer =
            new AlbumSynchronizer(factory.engine);
        albumSynchronizer.delete(this);
        
        deleteFromParent();
        
        // deleteEdit is set only for an empty, non-link folder, so other deletions are not
        // undoable through this path.
        if (deleteEdit != null)
            factory.getUndoNotifier().undoableEditHappened(this, deleteEdit);
    }
    
    /**
     * Removes mileNix's own bookkeeping and the OS metadata files (.DS_Store, THUMBS.DB) so a
     * folder holding only those can be removed. Any other content makes the delete fail.
     */
    private static void deleteFolderSafely(File folder) throws PermissionException {
        File f = new File(folder, COMMENTS_FILE_NAME);
        f.delete();
        f = new File(folder, META_FILE_NAME);
        f.delete();
        f = new File(folder, ALBUMFILES_FILE_NAME);
        f.delete();
        File milenixFolder = new File(folder, MILENIX_FOLDER_NAME);
        if (milenixFolder.exists()) {
            deleteDirRecursively(milenixFolder);
        }
        File dsStore = new File(folder, ".DS_Store");
        dsStore.delete();
        File thumbsDb = new File(folder, "THUMBS.DB");
        thumbsDb.delete();
        
        // folder.delete fails on a folder that still has other content; the exists check lets a
        // folder that is already gone count as deleted.
        if (!folder.delete() && folder.exists())
            throw new PermissionException(Msg.get("edit.folderNotEmptyError", folder.getName()));
    }
    
    /**
     * Depth-first delete of a directory tree, removing children before the directory itself.
     * LinkFile entries are deleted as entries and never descended into.
     */
    private static void deleteDirRecursively(File dir) {
        CachedFile[] files = CachedFile.listFiles( dir );
        for (File f: files) {
            if (f.isDirectory() && !(f instanceof LinkFile))
                deleteDirRecursively(f);
            else
                f.delete();
        }
        dir.delete();
    }
    

    /**
     * Appends -1, -2 and so on before the extension until containsName reports the name free,
     * ignoring case. Example: with photo.jpg and photo-1.jpg present, photo.jpg becomes
     * photo-2.jpg; a name without extension such as Trip becomes Trip-1.
     */
    @Override
	public String getUniqueName(String suggestedName) {
        String base = IO.baseName(suggestedName);
        String ext = IO.extensionOf(suggestedName);
        if (ext.length() > 0)
            ext = "." + ext;

        String name = suggestedName;
        int i = 1;
        while (containsName(name))
            name = base + "-" + (i++) + ext;
        return name;
    }

    /**
     * Appends the new folder after the current last child.
     */
    @Override
	public AlbumObject createFolder(String suggestedName) throws IOException {
        return createFolder(getChildren().size(), suggestedName);
    }

    /**
     * Creates the directory, inserts the new object into the child list and switches ordering to
     * custom so that the chosen position is kept. Undo deletes the folder; redo re-creates the
     * directory and re-adds the same object at the same index.
     */
    @Override
	public AlbumObject createFolder(final int index, String suggestedName) throws IOException {
        List<AlbumObject> chldrn = getChildren();
        File folderFile = new File(file, getUniqueName(suggestedName));
        folderFile.mkdir();
        final AlbumObject ao = factory.createInstance(folderFile, this);
        // An index past the end appends, as add(int, Set) does (organizing moves objects out
        // while it creates folders at increasing positions).
        chldrn.add(Math.min(index, chldrn.size()), ao);
        setChildren(chldrn);
        this.setOrdering(Ordering.custom);
        final AlbumObjectImpl ref = this;
        factory.getUndoNotifier().undoableEditHappened(this,
            new UndoableNamedEdit(Msg.get("edit.newFolder")) {
                @Override
				public void doUndo() throws Exception {
                    ao.delete();
                    ref.fireModelChanged();
                }
                @Override
				public void doRedo() throws Exception {
                    ao.getFile().mkdir();
                    ref.add(index, ao);
                    ref.fireModelChanged();
                }
        });
        return ao;
    }

    /**
     * Uses the template system/empty-page.htt under the configured program directory.
     */
    @Override
	public AlbumObject createPage(int index, String suggestedName) throws IOException {
        File progDir = Config.getConfig().progDir;
        return createPage(index, suggestedName, new File(progDir, "system/empty-page.htt"));
    }
    
    /**
     * Like createFolder, but copies original into the folder and records its absolute path under
     * originalPath. Here index goes to List.add unclamped, so it must lie between 0 and the list
     * size. Redo calls createPage again, which picks a fresh unique name and creates a new object.
     */
    @Override
	public AlbumObject createPage(final int index, final String suggestedName, final File original) throws IOException {
        List<AlbumObject> chldrn = getChildren();
       	File pageFile = new File(file, getUniqueName(suggestedName));
        IO.copyFile(original, pageFile);
        final AlbumObject ao = factory.createInstance(pageFile, this);
        chldrn.add(index, ao);
        setChildren(chldrn);
        this.setOrdering(Ordering.custom);
        AlbumObjectProperties props = ao.getProperties();
        props.put("originalPath", original.getAbsolutePath());
        props.store();
        final AlbumObjectImpl ref = this;
        factory.getUndoNotifier().undoableEditHappened(this,
            new UndoableNamedEdit(Msg.get("edit.newPage")) {
                @Override
				public void doUndo() throws Exception {
                    ao.delete();
                    ref.fireModelChanged();
                }
                @Override
				public void doRedo() throws Exception {
                    ref.createPage(index, suggestedName, original);
                    ref.fireModelChanged();
                }
        });
        return ao;
    }

    @Override
	public String getName() {
        return file.getName();
    }
    
    /**
     * Falls back to the plain name when setFile found that name already web safe.
     */
    @Override
	public String getWebName() {
        return webSafeName != null ? webSafeName : getName();
    }
    
    /**
     * Renames on disk and carries the side data along: the comments.properties entry (or the
     * engine directory for the root), the property file, the cached thumbnail and then the
     * synchronised output. A non-folder keeps its extension. It returns false for an empty name,
     * for a name a sibling already uses ignoring case, or when File.renameTo fails.
     */
    @Override
	public boolean setName(String name) {
        String newName = name.trim();
        AlbumSynchronizer albumSynchronizer =
            new AlbumSynchronizer(factory.engine);
        String oldName = file.getName();
        File renamedFile = new File(file.getParentFile(), newName);
        
        // Example: renaming photo.jpg to holiday.png, or to holiday, builds holiday.jpg from the
        // requested base name and the old extension.
        if (!isFolder()  &&  !IO.extensionOf(newName).equalsIgnoreCase(IO.extensionOf(file))) {
            newName = IO.baseName(renamedFile) + "." + IO.extensionOf(file);
            renamedFile = new File(renamedFile.getParentFile(), newName);
        }
        
        // The case-only exception lets photo.jpg become Photo.jpg even though the lower-cased name
        // map already holds that key.
        if (getParent() != null && !oldName.equalsIgnoreCase(newName) && getParent().containsName(newName)
            || name.trim().length() == 0)
            return false;
        
        // A link keeps pointing at the same target; only the link's own name changes, inside the
        // folder that holds the link.
        if (isLink()) {
            LinkFile lf = (LinkFile)file;
            renamedFile = new LinkFile(lf.getLink().getParentFile(), renamedFile.getName(), lf.getTarget());
        }
        
        if (file.renameTo(renamedFile)) {
            if( parent != null )
                setComment( getComment(), renamedFile, file );
            else
                factory.engine.setDirectory(renamedFile.getAbsolutePath());
            File propFile = AlbumObjectProperties.getPropertyFile(file);
            File renamedPropFile = AlbumObjectProperties.getPropertyFile(renamedFile);
            if( propFile.exists() )
                propFile.renameTo( renamedPropFile );
            File thumbFile = getCachedThumbnailFile(file);
            File renamedThumbFile = getCachedThumbnailFile(renamedFile);
            if (thumbFile.exists())
                thumbFile.renameTo(renamedThumbFile);
            
            // The synchronised path is translated both before and after setFile, so the
            // synchronizer receives both the old and the new location.
            File fromTranslated = albumSynchronizer.translate(this);
            setFile(renamedFile);
            invalidate();
            
            File toTranslated = albumSynchronizer.translate(this); 
            albumSynchronizer.moveTo(this, fromTranslated, toTranslated);
            
            // A failure while re-listing the parent is ignored: the rename on disk has already
            // happened and true is still returned.
            try {
                if (parent != null) {
                    ((AlbumObjectImpl)parent).markAsClean();
                    parent.setChildren( parent.getChildren() );
                }
            }
            catch (IOException e) {
                // ignore
            }
            // The category is derived from the file, so it is cleared and recomputed on next use.
            category = null;
            // An object renamed to the engine's resource directory name is hidden automatically; a
            // failure to store that flag is ignored.
            if (newName.equals(factory.engine.getResourceDirectory()))
                try {
                    setHidden(true);
                } catch (FileNotFoundException e) {
                }
            firePropertyChange("name", oldName, newName);
            // Undo renames back to oldName; redo uses the name as first requested, and setName
            // trims it and adjusts the extension again.
            factory.getUndoNotifier().undoableEditHappened(this,
                Msg.get("edit.renameFile"),
                () -> setName(oldName),
                () -> setName(name));
                
            return true;
        }
        
        return false;
    }
    
    void markAsClean() {
        lastRefreshed = System.currentTimeMillis();
    }
    
    /**
     * Sources in order: the memo; for folders, the descript key of the folder properties; then the
     * XMP description when XMP reading is on; then the engine's readComment over the file's
     * metadata. The folder value and the readComment result are stored in the memo, while an XMP
     * value is not. A folder without descript stores null and returns an empty string, so it is
     * read again next time.
     */
    @Override
	public String getComment() {
        if( comment != null ) {
            return comment;
        }
        
        if( isFolder() ) {
            try {
                Map props = getFolderProperties();
                comment = (String)props.get("descript");
                return comment != null ? comment : "";
            }
            catch (IOException ex) {
                return "";
            }
        }
        
        if( factory.engine.isReadXmp() ) {
            // The local comment below shadows the field, which is why an XMP description is never
            // memoised.
            XmpManager mgr = getXmpManager();
            if( mgr != null ) {
                String comment = mgr.getDescription();
                if( comment != null )
                    return comment;
            }
        }
        
        AlbumObjectMetadata meta = getMetadata();
        // readComment gets the parent's file as the folder, or the file's own directory for an
        // object without a parent.
        comment =
            factory.engine.readComment(
                file,
                parent != null ? parent.getFile() : file.getParentFile(),
                meta.metadata
            );
        return comment;
    }
    
    /**
     * Folders store the text as descript in meta.properties. Files update their entry in the
     * folder's comments.properties through the static setComment, with file as both old and new
     * name. The memo is then set, so getComment returns the text without reading it again.
     */
    private void setClassicComment(String newComment)
        throws IOException {
        
        if (isFolder()) {
            Map props = getFolderProperties();
            props.put("descript", newComment);
            setFolderProperties(props);
        }
        else {
            setComment(newComment, file, file);
        }
        comment = newComment;
        
    }
    
    /**
     * Written only when the configuration allows XMP writing and a sidecar manager exists; XMP
     * errors are printed and otherwise ignored, so the classic comment still stands.
     */
    private void setXmpComment(String newComment)
        throws IOException {
        
        if (Config.getConfig().isWriteXmp()) {
            XmpManager xmpProps = getXmpManager();
            if (xmpProps != null) {
                try {
                    xmpProps.setDescription(newComment);
                    xmpProps.save();
                } catch (XMPException ex) {
                    ex.printStackTrace(System.err);
                }
            }
        }
    }
        
    /**
     * Compares with the memo field, not with getComment, so a comment that was never read is
     * always written. newComment must not be null. Undo restores the old memo, using an empty
     * string where it was null.
     */
    @Override
	public void setComment(String newComment)
        throws IOException {
        
        final String oldComment = comment;
        if (newComment.equals(oldComment))
            return;
        
        setClassicComment(newComment);
        setXmpComment(newComment);
        
        factory.getUndoNotifier().undoableEditHappened(this,
            new UndoableNamedEdit(Msg.get("ui.caption")) {
                @Override
				public void doUndo() throws Exception {
                    setComment(oldComment == null ? "" : oldComment);
                }
                @Override
				public void doRedo() throws Exception {
                    setComment(newComment);
                }
            });
        firePropertyChange("comment", oldComment, newComment);
    }
    
    /**
     * Sources in order: the XMP title when XMP reading is on, the title property, then the IPTC
     * object name or headline depending on the engine's title source. An empty string stands for
     * no title.
     */
    @Override
	public String getTitle() {
        
        if( factory.engine.isReadXmp() ) {
            XmpManager xmpProps = getXmpManager();
            if( xmpProps != null ) {
                String title = xmpProps.getTitle();
                if( title != null )
                    return title;
            }
        }
        
        AlbumObjectProperties aop = getProperties();
        String title = (String)aop.get("title");
        if( title == null ) {
            AlbumObjectMetadata aoMeta = getMetadata();
            Metadata md = aoMeta.getMetadata();
            if( md != null &&
                md.containsDirectoryOfType( IptcDirectory.class ) ) {
                
                IptcDirectory iptc =
                    md.getFirstDirectoryOfType(
                        IptcDirectory.class );
                // Any other title source leaves title null, which gives an empty result.
                switch( factory.engine.getTitleSource() ) {
                    case IPTCObjectName:
                        if( iptc.containsTag( IptcDirectory.TAG_OBJECT_NAME ) )
                            title = iptc.getString(
                                IptcDirectory.TAG_OBJECT_NAME );
                        break;
                    case IPTCHeadline:
                        if( iptc.containsTag( IptcDirectory.TAG_HEADLINE ) )
                            title = iptc.getString(
                                IptcDirectory.TAG_HEADLINE );
                        break;
                }
            }
        }
        return title != null ? title : "";
    }
    
    /**
     * An equal title returns true and writes nothing. A different one is written to XMP when
     * allowed and always to the title property, then gets an undo edit and a property change
     * event.
     */
    @Override
	public boolean setTitle(final String newTitle) {
        final String oldTitle = getTitle();
        if( !newTitle.equals(oldTitle) ) {
            if( Config.getConfig().isWriteXmp() ) {
                XmpManager xmpProps = getXmpManager();
                if( xmpProps != null ) {
                   try {
                        xmpProps.setTitle(newTitle);
                        xmpProps.save();
                    } catch (Exception ex) {
                        ex.printStackTrace(System.err);
                    }
                }
            }
            AlbumObjectProperties aop = getProperties();
            aop.put("title", newTitle);
            // The result of save(false) is the return value; whether the XMP write worked does not
            // affect it.
            boolean res = aop.save(false);
            factory.getUndoNotifier().undoableEditHappened(this,
                Msg.get("edit.titleLabel"),
                () -> setTitle(oldTitle),
                () -> setTitle(newTitle));
            firePropertyChange("title", oldTitle, newTitle);
            return res;
        }
        else return true;
    }
    
    /**
     * The XMP rating comes first when reading XMP, then the rating property, and 0 when neither
     * has one.
     */
    @Override
	public int getRating() {
        if( factory.engine.isReadXmp() ) {
            XmpManager xmpProps = getXmpManager();
            if( xmpProps != null ) {
                Integer rating = xmpProps.getRating();
                if( rating != null )
                    return rating;
            }
        }
        AlbumObjectProperties aop = getProperties();
        Integer r = (Integer)aop.get("rating");
        if( r == null )
            r = new Integer(0);
        return r;
    }
    
    /**
     * An unchanged rating writes nothing and registers no undo edit. Unlike setTitle and
     * setKeywords, no property change event is fired.
     */
    @Override
	public void setRating(final int rating) throws FileNotFoundException {
        final int oldRating = getRating();
        if( rating != oldRating ) {
            if( Config.getConfig().isWriteXmp() ) {
                XmpManager xmpProps = getXmpManager();
                if( xmpProps != null ) {
                   try {
                        xmpProps.setRating(rating);
                        xmpProps.save();
                    } catch (Exception ex) {
                        ex.printStackTrace(System.err);
                    }
                }
            }
            AlbumObjectProperties aop = getProperties();
            aop.put("rating", rating);
            aop.store(false);
            factory.getUndoNotifier().undoableEditHappened(this,
                Msg.get("ui.ratingToolTip", rating),
                () -> setRating(oldRating),
                () -> setRating(rating));
        }
    }

    /**
     * An XMPException from the sidecar falls through to the flag property, where a missing entry
     * reads as Flag.NoFlag.
     */
    @Override
	public Flag getFlag() {
        if (factory.engine.isReadXmp()) {
            XmpManager xmpProps = getXmpManager();
            if (xmpProps != null) {
                try {
                    return xmpProps.getFlag();
                } catch (XMPException e) {
                    // ignore, try to read flag from file instead
                }
            }
        }
        AlbumObjectProperties aop = getProperties();
        Flag flag = (Flag)aop.get("flag");
        return flag != null ? flag : Flag.NoFlag;
    }

    /**
     * An empty string removes the keywords property instead of storing it, and getKeywords reads
     * that back as empty.
     */
    @Override
    public void setKeywords(final String keywords) throws FileNotFoundException {
        final String oldKeywords = getKeywords();
        if( !keywords.equals(oldKeywords) ) {
            if( Config.getConfig().isWriteXmp() ) {
                XmpManager xmpProps = getXmpManager();
                if( xmpProps != null ) {
                   try {
                        xmpProps.setKeywords(keywords);
                        xmpProps.save();
                    } catch (Exception ex) {
                        ex.printStackTrace(System.err);
                    }
                }
            }
            AlbumObjectProperties aop = getProperties();
            if ("".equals(keywords))
                aop.remove("keywords");
            else
                aop.put("keywords", keywords);
            aop.store(false);
            factory.getUndoNotifier().undoableEditHappened(this,
                Msg.get("edit.keywords"),
                () -> setKeywords(oldKeywords),
                () -> setKeywords(keywords));
            firePropertyChange("keywords", oldKeywords, keywords);
        }
    }
    
    /**
     * A null XMP value or an XMPException falls back to the keywords property, which defaults to
     * empty.
     */
    @Override
	public String getKeywords() {
        String keywords = null;
        if (factory.engine.isReadXmp()) {
            XmpManager xmpProps = getXmpManager();
            if (xmpProps != null) {
                try {
                    keywords = xmpProps.getKeywords();
                } catch (XMPException e) {
                    // ignore, try to read keywords from file instead
                }
            }
        }
        if (keywords == null) {
            AlbumObjectProperties aop = getProperties();
            keywords = aop.get("keywords", "");
        }
        return keywords != null ? keywords : "";
    }

    /**
     * Flags are compared by reference. NoFlag removes the property instead of storing it, and the
     * undo label is the flag's own toString.
     */
    @Override
	public void setFlag(final Flag flag) throws FileNotFoundException {
        final Flag oldFlag = getFlag();
        if( flag != oldFlag ) {
            if( Config.getConfig().isWriteXmp() ) {
                XmpManager xmpProps = getXmpManager();
                if( xmpProps != null ) {
                   try {
                        xmpProps.setFlag(flag);
                        xmpProps.save();
                    } catch (Exception ex) {
                        ex.printStackTrace(System.err);
                    }
                }
            }
            AlbumObjectProperties aop = getProperties();
            if( flag == Flag.NoFlag )
                aop.remove("flag");
            else
                aop.put("flag", flag);
            aop.store(false);
            factory.getUndoNotifier().undoableEditHappened(this,
                flag.toString(),
                () -> setFlag(oldFlag),
                () -> setFlag(flag));
        }
    }

    /**
     * Pushes the classic comment, the title property and the rating property into the XMP sidecar,
     * and saves once if at least one of them was set; it returns whether it saved. XMP reading is
     * switched off on the engine during the copy so that getComment reads the classic sources, and
     * the finally block restores the previous setting even when something throws.
     */
    public boolean copyFileMetadataToXmp() throws XMPException, IOException {
        boolean readXmp = factory.engine.isReadXmp();
        factory.engine.setReadXmp(false);
        try {
            XmpManager xmpProps = getXmpManager();
            int modCount = 0;
            if( xmpProps == null )
                return false;
            if( getComment().length() > 0 ) {
                xmpProps.setDescription(getComment());
                modCount++;
            }
            AlbumObjectProperties aop = getProperties();
            String title = (String)aop.get("title");
            if( title != null ) {
                xmpProps.setTitle(title);
                modCount++;
            }
            Integer rating = (Integer)aop.get("rating");
            if( rating != null ) {
                xmpProps.setRating(rating);
                modCount++;
            }
            if( modCount > 0 ) {
                xmpProps.save();
                return true;
            }
            else {
                return false;
            }
        }
        finally {
            factory.engine.setReadXmp(readXmp);
        }
    }

    /**
     * The root gives an empty string and its direct children just their name. Example: for the
     * root's child 2020 holding trip/img.jpg the result is 2020/trip/img.jpg.
     */
    @Override
	public String getPathFromRoot() {
        if (parent == null)
            return "";
        if (parent.getParent() == null)
            return getName();
        return parent.getPathFromRoot() + '/' + getName();
    }
    
    /**
     * Reloads from the file whenever the soft reference is empty or cleared. A read failure is
     * rethrown unchecked with the file's path, so callers get an exception rather than null.
     */
    @Override
	public AlbumObjectMetadata getMetadata() {
        AlbumObjectMetadata md =
            albumObjectMetadata != null ? albumObjectMetadata.get() : null;
        if( md == null ) {
            try {
                md = AlbumObjectMetadata.getInstance( file );
                albumObjectMetadata = new SoftReference<AlbumObjectMetadata>(md);
            }
            catch( Exception ex ) {
                throw new RuntimeException
                    ("For file " + getFile().getAbsolutePath(), ex);
            }
        }
        return md;
    }
    
    /**
     * Rebuilt when the soft reference is empty. Each rebuild attaches a new forwarding listener,
     * so changes inside the property object reach this object's listeners as events with the same
     * name.
     */
    @Override
	public AlbumObjectProperties getProperties() {
        AlbumObjectProperties aop =
            properties != null ? properties.get() : null;
        if( aop == null ) {
            aop = AlbumObjectProperties.getInstance( this );
            propertyChangeListener =
                new PropertyChangeListener() {
                    
                    @Override
					public void propertyChange(PropertyChangeEvent evt) {
                        firePropertyChange(evt.getPropertyName(),
                                           evt.getOldValue(),
                                           evt.getNewValue());
                    }

                };
            aop.removePropertyChangeListener(propertyChangeListener);
            aop.addPropertyChangeListener(propertyChangeListener);
            properties = new SoftReference<AlbumObjectProperties>(aop);
        }
        return aop;
    }
    
    /**
     * Folders get null unless a manager is already cached, and a construction failure also gives
     * null; each caller in this class treats null as no sidecar.
     */
    @Override
	public XmpManager getXmpManager() {
        XmpManager xmpProps =
                xmpProperties != null ? xmpProperties.get() : null;
        if (xmpProps == null && !isFolder()) {
            try {
                xmpProps = new XmpManager(this);
                xmpProperties = new SoftReference<XmpManager>(xmpProps);
            } catch (Exception ex) {
                return null;
            }
        }
        return xmpProps;
    }

    /**
     * True when the file exists and FileFilters has no stock icon for it.
     */
    @Override
	public boolean isDisplayableImage() {
        return file.exists() && !FileFilters.hasIcon(file);
    }
    
    /**
     * Broader than isDisplayableImage: an existing cached thumbnail or a supported video format
     * also counts. For web locations getRepresentingImageFile runs first because it fetches the
     * page image into the cache, so the cached thumbnail check can succeed.
     */
    @Override
	public boolean hasDisplayableImage() {
        if (getCategory() == Category.webLocation)
            getRepresentingImageFile();
        return file.exists()
            && (   getCachedThumbnailFile(file).exists()
                || !FileFilters.hasIcon(file)
                || factory.engine.getVideoProcessor().isFormatSupported(file));
    }
    
    @Override
	public boolean isLink() {
        return file instanceof LinkFile;
    }
    
    /** Caches the result of file.isDirectory() to avoid unnecessary file
        system calls. */
    @Override
	public boolean isFolder() {
        if (isFolder == null)
            isFolder = file.isDirectory();
        return isFolder;
    }

    /**
     * Decided once and memoised, and setName clears it. The checks run in order folder, supported
     * image, audio, video, then the file type name for web page templates and web locations, with
     * other as the fallback.
     */
    @Override
	public Category getCategory() {
        if (category == null) {
            if (isFolder())
                category = Category.folder;
            else if (FileFilters.isFileSupported(file))
                category = Category.image;
            else if ("Audio file".equals(FileFilters.getFileCategory(file)))
                category = Category.audio;
            else if (factory.engine.getVideoProcessor().isFormatSupported(file))
                category = Category.video;
            else {
                category = Category.other;
                FileFilters.FileType ft = FileFilters.getFileType(file);
                if (ft != null) {
                    if ("Web page template".equals(ft.name))
                        category = Category.webPage;
                    else if ("Web Location".equals(ft.name))
                        category = Category.webLocation;
                }
            }
        }
        return category;
    }
    
    @Override
	public boolean isIncluded() {
        return included;
    }
    
    /**
     * Stores the flag, hands the parent its list back when the value really changed, then
     * registers undo and fires. The getChild check only logs when the parent's name map holds a
     * different object under this name. A parent is required when the value changes, and an undo
     * entry is registered even when it does not.
     */
    @Override
	public void setIncluded(final boolean included) throws IOException {
        final boolean oldIncluded = this.included;
        this.included = included;
        
        if (included != oldIncluded) {
            if (parent.getChild(getName()) != this)
                System.err.println("AlbumObject detached");
                
            parent.setChildren( parent.getChildren() );
        }
        
        factory.getUndoNotifier().undoableEditHappened(this,
            included ? Msg.get("edit.include") : Msg.get("edit.exclude"),
            () -> setIncluded(oldIncluded),
            () -> setIncluded(included));
        
        firePropertyChange("included", oldIncluded, included);
    }
    
    /**
     * Stored in the property file and false by default. setHidden registers no undo edit and
     * clears the icon memo, since hidden objects get a faded icon.
     */
    @Override
	public boolean isHidden() {
        AlbumObjectProperties aop = getProperties();
        Boolean hidden = (Boolean)aop.get("hidden");
        return hidden != null ? hidden.booleanValue() : false;
    }
    
    @Override
	public void setHidden(boolean hidden)
        throws FileNotFoundException {
        
        boolean oldHidden = isHidden();
        AlbumObjectProperties aop = getProperties();
        aop.put( "hidden", hidden );
        aop.store(false);
        thumbnailCache.clear();
        firePropertyChange("hidden", oldHidden, hidden);
    }
    
    /**
     * Walks up by identity, so an object counts as within itself.
     */
    @Override
	public boolean isWithin(AlbumObject parent) {
        for (AlbumObject ao = this; ao != null; ao = ao.getParent()) {
            if (ao == parent)
                return true;
        }
        return false;
    }
    
    /**
     * Only a link whose target is gone can be repaired, and only to a target that exists; the link
     * keeps its folder and its name.
     */
    @Override
	public boolean repairLink(File newTarget)
        throws IOException {
        
        if (isLink() && !file.exists() && newTarget.exists()) {
            setFile(new LinkFile(((LinkFile)file).getLink().getParentFile(),
                                 file.getName(),newTarget));
            invalidate();
            return true;
        }
        
        return false;
    }
    
    /**
     * Wraps the IOException, which can only come from creating folders, as unchecked.
     */
    @Override
	public AlbumObject getChild(String path) {
        try {
            return getChild(path, false);
        }
        catch( IOException ex ) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Resolves slash-separated paths one segment at a time, looking each segment up in the
     * lower-cased name map. Example: a/b/c.jpg looks up a, then b inside it, then c.jpg; a
     * trailing slash as in a/ ends with the empty path and returns a. With createFolders, a
     * missing segment is created through createFolder. A null name map gives null.
     */
    public AlbumObject getChild(String path, boolean createFolders) throws IOException {
        if (path.length() == 0)
            return this;
        int slashIndex = path.indexOf('/');
        if (slashIndex >= 0) {
            AlbumObject child =
                getChild(path.substring(0, slashIndex), createFolders);
            if (child != null)
                return ((AlbumObjectImpl)child).
                    getChild( path.substring(slashIndex+1), createFolders );
            else
                return null;
        }
        Map<String,AlbumObject> nm = getNameMap();
        AlbumObject child = nm != null ? nm.get(path.toLowerCase()) : null;
        if (child == null && createFolders)
            child = createFolder(path);
        return child;
    }
    
    /**
     * Ignores case, since the name map is keyed by lower-cased names.
     */
    @Override
	public boolean containsName(String name) {
        return getNameMap().containsKey(name.toLowerCase());
    }
    
    /**
     * A position of -1 appends.
     */
    @Override
	public void moveTo(AlbumObject newParent) throws IOException {
        moveTo(newParent, -1);
    }
    
    @Override
	public void moveTo(AlbumObject newParent, String newName) throws IOException {
        moveTo(newParent, newName, -1);
    }
    
    @Override
	public void moveTo(AlbumObject newParent, int position) throws IOException {
        moveTo(newParent, getName(), position);
    }
    
    /**
     * Moves this object into newParent under newName and carries along the thumbnail, the comment
     * entry, the property file and the cached thumbnail, then rewires the parent link and the
     * child lists. A real file is renamed on disk, and a failed rename throws IOException before
     * anything else changes. A link is not renamed: a new LinkFile is made in the new folder, and
     * moving a link into a folder inside itself is refused.
     */
    @Override
	public void moveTo(final AlbumObject newParent, final String newName, final int position) throws IOException {
        final File oldFile = getFile();
        // The undo edit is built first, while the object still has its old parent and file.
        UndoableMoveEdit undoableEdit =
            new UndoableMoveEdit(this, newParent, newName, position);
            
        if (!newParent.isFolder())
            throw new IllegalArgumentException("Argument must be a folder");
        if (newParent.containsName(newName))
            throw new IOException(Msg.get("edit.objectAlreadyExists", newName));
        List chldrn = newParent.getChildren();
        
        AlbumSynchronizer albumSynchronizer =
            new AlbumSynchronizer(factory.engine);
        File fromTranslated = albumSynchronizer.translate(this);
        
        File newFile;
        if (isLink()) {
            newFile = new LinkFile(newParent.getFile(), newName,
                                   file.getAbsoluteFile());
            if (newParent.isWithin(this))
                throw new IOException(Msg.get("edit.moveError",
                                      ((LinkFile)file).getLink(),
                                      ((LinkFile)newFile).getLink()));
        }
        else {
            newFile = new File(newParent.getFile(), newName);
            if (!file.renameTo(newFile))
                throw new IOException(Msg.get("edit.moveError", file, newFile));
            IO.thumbFile(file).renameTo(
                IO.thumbFile(newFile) );
        }
        
        // The comment is read before anything is switched so its entry can move from the old
        // folder's comments.properties to the new one.
        String comment = getComment();
        if (parent != null && comment.length() > 0)
            setComment(comment, newFile, file);
        
        File propFile = AlbumObjectProperties.getPropertyFile(file);
        File renamedPropFile =
            AlbumObjectProperties.getPropertyFile(newFile);
        // The new folder's .milenix may not exist yet, hence mkdir before the rename; the cached
        // thumbnail needs mkdirs because it sits one level deeper, in cache.
        if( propFile.exists() ) {
            renamedPropFile.getParentFile().mkdir();
            propFile.renameTo( renamedPropFile );
        }
        
        File thumbFile = getCachedThumbnailFile(file);
        File renamedThumbFile = getCachedThumbnailFile(newFile);
        if( thumbFile.exists() ) {
            renamedThumbFile.getParentFile().mkdirs();
            thumbFile.renameTo( renamedThumbFile );
        }
        
        // invalidate and deleteFromParent run while file and parent still name the old place; only
        // after them are file and parent switched.
        invalidate();
        deleteFromParent();
        setFile(newFile);
        parent = (AlbumObjectImpl)newParent;
        // A position of -1, or one past the end, means append.
        if (position != -1)
            chldrn.add(Math.min(position, chldrn.size()), this);
        else
            chldrn.add(this);
        newParent.setChildren( chldrn );
        
        // Translating again after the switch gives the new synchronised path to pair with the one
        // taken before the move.
        File toTranslated = albumSynchronizer.translate(this);
        albumSynchronizer.moveTo(this, fromTranslated, toTranslated);
        factory.getUndoNotifier().undoableEditHappened(this, undoableEdit);
        firePropertyChange("moved", oldFile, newFile);
    }
    
    /** Adds the given list of files to the folder represented by this object.
        @throws IOException May indicate that there is a name conflict. */
    @Override
	public void add(List<File> files) throws IOException {
        // Each file becomes a link object in this folder, not a copy. A name clash stops the loop,
        // but the finally block still stores the links added before it.
        List<AlbumObject> children = getChildren();
        try {
            for( File f: files ) {
                if( containsName(f.getName()) )
                    throw new IOException
                        (Msg.get("edit.objectAlreadyExists", f.getName()));
                AlbumObject ao =
                    factory.createInstance(new LinkFile(file, f.getName(), f), this);
                children.add(ao);
            }
        }
        finally {
            setChildren( children );
        }
    }

    /** Adds the given set of AlbumObjects to the end of the folder represented by this object. */
    @Override
	public void add(Set<AlbumObject> files) throws IOException {
        add(getChildren().size(), files);
    }
    
    /**
     * Wraps the single object in a set for the general add.
     */
    public void add(final int index, AlbumObject ao) throws IOException {
        final HashSet<AlbumObject> objects = new HashSet<AlbumObject>();
        objects.add(ao);
        add(index, objects);
    }
    
    /**
     * Reparents every object, then places the set at index. Index counts positions in the list
     * before the objects leave their old places. Example: children [a,b,c,d], objects {b}, index
     * 3: b stands before index 3, so the insert point drops to 2 and the result is [a,c,b,d]. The
     * set's iteration order decides the order within the inserted group.
     */
    @Override
	public void add(final int index, final Set<AlbumObject> objects) throws IOException {
        List<AlbumObject> children = getChildren();
        try {
            for (AlbumObject ao: objects)
                ((AlbumObjectImpl)ao).parent = this;
            // Objects found among the first index entries are removed early; each lowers the
            // insert point by one, and its lower-cased name leaves the name map.
            if (index < children.size()) {
                int indexAfterRemoval = index;
                Iterator<AlbumObject> it = children.iterator();
                for (int i=0; i<index && it.hasNext(); ++i) {
                    AlbumObject ao = it.next();
                    if( objects.contains(ao) ) {
                        getNameMap().remove( ao.getName().toLowerCase() );
                        it.remove();
                        indexAfterRemoval--;
                    }
                }
                // removeAll also drops matching entries after index; equality is by name.
                children.removeAll(objects);
                children.addAll(indexAfterRemoval, objects);
            }
            else {
                // An index at or past the end appends.
                children.removeAll(objects);
                children.addAll(objects);
            }

            // The undo deletes the added objects from disk, recursively for real folders, and it
            // cannot be redone. It is registered before the finally block stores the list.
            factory.getUndoNotifier().undoableEditHappened(this,
                new AbstractUndoableEdit() {
                    @Override
					public String getPresentationName() {
                        return Msg.get("edit.additionOfNItems", objects.size());
                    }
                    @Override
					public void undo() throws CannotUndoException {
                        super.undo();
                        try {
                            for (AlbumObject ao: objects) {
                                if (ao.isFolder() && !ao.isLink()) {
                                    deleteDirRecursively( ao.getFile() );
                                    markAsClean();
                                    ao.getChildren().clear();
                                }
                                ao.delete();
                            }
                            fireModelChanged();
                        }
                        catch( IOException | PermissionException ex ) {
                            throw new UndoRedoException(ex);
                        }
                    }
                    @Override
					public boolean canRedo() {
                        return false;
                    }
                    @Override
					public void redo() throws CannotRedoException {
                        throw new CannotRedoException();
                    }
                });
        }
        finally {
            setChildren( children );
        }
    }
    
    /**
     * Objects get an orderer in the constructor only when they are folders, and in readObject
     * always; of the ordering accessors only setOrdering checks for null.
     */
    @Override
	public Ordering getOrdering() {
        return orderer.getOrdering();
    }
    
    @Override
	public void setOrdering(Ordering ordering) throws IOException {
        if( orderer != null ) {
            Ordering oldOrdering = orderer.getOrdering();
            orderer.setOrdering(ordering);
            firePropertyChange("ordering", oldOrdering, ordering);
        }
    }
    
    @Override
	public Ordering getFolderOrdering() {
        return orderer.getFolderOrdering();
    }
    
    @Override
	public void setFolderOrdering(Ordering folderOrdering) throws IOException {
        orderer.setFolderOrdering(folderOrdering);
    }
    
    @Override
	public boolean isFoldersFirst() {
        return orderer.isFoldersFirst();
    }
    
    @Override
	public void setFoldersFirst(boolean foldersFirst) throws IOException {
        orderer.setFoldersFirst(foldersFirst);
    }
    
    @Override
	public boolean isReverseOrdering() {
        return orderer.isReverseOrdering();
    }
    
    @Override
	public void setReverseOrdering(boolean reverseOrdering) throws IOException {
        orderer.setReverseOrdering(reverseOrdering);
    }
    
    @Override
	public boolean isReverseFolderOrdering() {
        return orderer.isReverseFolderOrdering();
    }
    
    @Override
	public void setReverseFolderOrdering(boolean reverseFolderOrdering) throws IOException {
        orderer.setReverseFolderOrdering(reverseFolderOrdering);
    }
    
    /**
     * Cuts the largest region with the target's aspect ratio. A wider source loses equal strips on
     * both sides, while a taller source keeps a sixth of the spare height above the cut, favouring
     * the top. Example: 300x400 into 160x160 keeps height 300 at y = 100/6 = 16; 400x300 keeps
     * width 300 at x = 50.
     */
    private static BufferedImage cropToShape( BufferedImage bi, Dimension dDim ) {
        Dimension sDim = new Dimension( bi.getWidth(), bi.getHeight() );
        double sAspekt = (double)sDim.width / sDim.height;
        double dAspekt = (double)dDim.width / dDim.height;
        if( sAspekt > dAspekt ) {
            int newWidth = (int)(dAspekt * sDim.height);
            return bi.getSubimage( (sDim.width - newWidth) / 2, 0, newWidth, sDim.height );
        }
        else if( sAspekt < dAspekt ) {
            int newHeight = (int)(sDim.width / dAspekt);
            return bi.getSubimage( 0, (sDim.height - newHeight) / 6, sDim.width, newHeight );
        }
        else {
            return bi;
        }
    }
    
    @Override
	public ImageIcon getRepresentingIcon(Dimension bounds, boolean enlarge)
        throws IOException {
        
        return getRepresentingIcon(bounds, false, enlarge);
    }
    
    /**
     * Memoised per bounds and crop flag. With a representing object, its icon is reused: folders
     * get it padded to at least 160x160 with the faint folder icon drawn centred, and the result
     * is turned to this object's orientation. Otherwise doGetRepresentingIcon supplies either a
     * stock icon, which is only scaled, or an image, which is cropped when fixedShape, turned,
     * filtered and scaled. Videos, web locations and hidden objects are then decorated.
     */
    @Override
	public ImageIcon getRepresentingIcon(Dimension bounds, boolean fixedShape,
                                  boolean enlarge)
        throws IOException {
        
        ImageIcon ii = thumbnailCache.getIcon( bounds, fixedShape );
        if( ii != null )
            return ii;
                                  
        Object o = null;
        if (getRepresentingAlbumObject() != null) {
            ii = representingAlbumObject.getRepresentingIcon(bounds, fixedShape, enlarge);
            if (isFolder()) {
                BufferedImage ri = ensureBuffered(ii);
                ri = ensureMinimumSize(ri, new Dimension(160, 160));
                ri = GraphicsUtilities.duplicate(ri);
                Graphics2D g = (Graphics2D)ri.getGraphics();
                Image fi = faintFolderIcon.getImage();
                int fw = fi.getWidth(null), fh = fi.getHeight(null);
                if (ri.getWidth() < 100 || ri.getHeight() < 100) {
                    fw = (fw*3)/5;
                    fh = (fh*3)/5;
                }
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                   RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.drawImage(fi, (ri.getWidth(null) - fw)/2,
                                (ri.getHeight(null) - fh)/2, fw, fh, null);
                g.dispose();
                ii = new ImageIcon(ri);
            }
            BufferedImage bi = ensureBuffered(ii);
            bi = GenericRotationSupport.adjustOrientation(bi, this);
            ii = new ImageIcon(bi);
        }
        else {
            o = doGetRepresentingIcon(bounds, fixedShape, enlarge);
            if (o instanceof ImageIcon) {
                ii = scaleToFit((ImageIcon)o, bounds, enlarge);
            }
            else {
                BufferedImage bi = (BufferedImage)o;
                if (fixedShape) {
                    bi = cropToShape( bi, bounds );
                }
                bi = GenericRotationSupport.adjustOrientation(bi, this);
                FilterRenderer filterRenderer = new FilterRenderer();
                AlbumObjectProperties props = getProperties();
                FilterList fl = (FilterList)props.get("filterList");
                // With a filter list the image is copied to ARGB, prescale filters run, it is
                // scaled to fit 600x600, and postscale filters run; enlarge is then forced so the
                // result fills bounds. A filter failure is logged and the image as far as it got
                // is used.
                if (fl != null) {
                    try {
                        filterRenderer.setFilterList(fl);
                        // Filters are applied to a TYPE_INT_ARGB copy
                        bi = cloneBufferedImage(bi, BufferedImage.TYPE_INT_ARGB);
                        bi = filterRenderer.applyPrescaleFilters(bi);
                        bi = factory.engine.scaleToFit(bi, new Dimension(600, 600), "ScaleFast");
                        bi = filterRenderer.applyPostscaleFilters(bi);
                    }
                    catch (Throwable t) {
                        System.err.println("Error applying image tools to " + getName() + ": " + t);
                    }
                    ii = scaleToFit(new ImageIcon(bi), bounds, true);
                }
                else
                    ii = scaleToFit(new ImageIcon(bi), bounds, enlarge);
            }
        }
        // Icons 50 pixels wide or less get no play stamp.
        if (getCategory() == Category.video &&
            ii.getIconWidth() > 50) {
            
            BufferedImage bi = ensureBuffered(ii);
            Stamp.press(bi, playIcon.getImage());
        }
        else if ((getCategory() == Category.webLocation) &&
                 !(o instanceof ImageIcon)) {
            BufferedImage bi = ensureBuffered(ii);
            Stamp.press(bi, weblocIcon.getImage(), 0.8f);
      }
      // The faded copy draws the icon at 0.3 alpha with SRC_OVER onto a transparent premultiplied
      // ARGB canvas of the same size.
      if (isHidden()) {
          BufferedImage im = new BufferedImage(ii.getIconWidth(),
                                               ii.getIconHeight(),
                                               BufferedImage.TYPE_INT_ARGB_PRE);
          Graphics2D g = im.createGraphics();
          AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);
          g.setComposite(composite);
          g.drawImage(ii.getImage(), 0, 0, null);
          ii = new ImageIcon(im);
      }
      // The finished, decorated icon is what gets memoised, which is why hiding, rotating and
      // saving a thumbnail all clear the memo.
      thumbnailCache.update(ii, bounds, fixedShape);
      return ii;
    }
    
    /**
     * Returns an ImageIcon for stock cases and a BufferedImage for real thumbnails, which
     * getRepresentingIcon tells apart with instanceof. Sources in order: a broken-link, folder or
     * file-type icon when nothing is displayable; the cached thumbnail; an embedded thumbnail of
     * matching orientation; a subsampled load scaled to 160x160 and saved as the cached thumbnail;
     * and finally the broken-image icon.
     */
    private Object doGetRepresentingIcon(Dimension bounds, boolean fixedShape, boolean enlarge)
        throws IOException {
        
        if( !hasDisplayableImage() ) {
            ImageIcon repIcon = null;
            if (!file.exists())
                repIcon = brokenLinkIcon;
            else if( isFolder() )
                repIcon = folderIcon;
            else
                repIcon = new ImageIcon(FileFilters.getIconFor(file, factory.engine).toURL());
            return repIcon;
        }

        try {
            // Called for its side effect: for web locations and videos it creates the cached
            // thumbnail that is checked just below.
            getRepresentingImageFile();
            File thumbnailFile = IO.thumbFile(file);
            // Unless IO.thumbFile maps the file to itself, the thumbnail under .milenix/cache is
            // used rather than the separate thumbnail file.
            if( !thumbnailFile.equals(file) )
                thumbnailFile = getCachedThumbnailFile(file);
            
            if( thumbnailFile.exists() ) {
                // A thumbnail older than the file only clears the icon memo; it is still loaded
                // and returned on this call.
                if( thumbnailFile.lastModified() < file.lastModified() )
                    thumbnailCache.clear();
                return FileFilters.loadImage(thumbnailFile);
            }
        }
        catch( Exception e ) { /* ignore */ }
        
        try {
            BufferedImage thumb = readEmbeddedThumbnail();
            FileFilters.BasicImageInfo info = getImageInfo();
            // Example: a 160x120 embedded thumbnail for a 3000x4000 image differs in orientation
            // and is discarded, so the image itself is loaded instead.
            if( isPortrait(thumb.getWidth(), thumb.getHeight()) !=
                isPortrait(info.width, info.height) ) {
                throw new IOException("Discarding thumbnail that has different aspect than main image");
            }
            return thumb;
        }
        catch( IOException e ) {
            try {
                // Subsampling brings the decoded image near 160x160 before the medium-quality
                // scale. The result is saved through setRepresentingIcon so later calls find the
                // cached file, and any saving error is ignored.
                int scale =
                    FileFilters.calculateSubsamplingByScale(
                        getImageInfo(),
                        THUMBNAIL_DIMENSION);
                BufferedImage bi = FileFilters.loadImage(file, scale);
                bi = factory.engine.scaleToFit(bi, THUMBNAIL_DIMENSION, "ScaleMedium");
                try {
                    setRepresentingIcon(bi, false);
                }
                catch (Exception e1) {
                    //fail silently
                }
                
                return bi;
            }
            catch( Exception e1 ) {
                return brokenImageIcon;
            }
        }
    }
    
    /**
     * A square image counts as landscape.
     */
    private static boolean isPortrait(int width, int height) {
        return height > width;
    }
    
    /**
     * Tries the EXIF thumbnail first, located by the offset and length tags in the metadata; any
     * failure there falls through to image readers for the file's extension that support
     * thumbnails, reading thumbnail minIndex of image minIndex. Throws IOException when neither
     * source yields one.
     */
    private BufferedImage readEmbeddedThumbnail() throws IOException {
        try {
            AlbumObjectMetadata meta = getMetadata();
            if( meta.metadata != null &&
                meta.metadata.containsDirectoryOfType( ExifThumbnailDirectory.class ) ) {
                
                ExifThumbnailDirectory dir =
                    meta.metadata.getFirstDirectoryOfType(ExifThumbnailDirectory.class);
                if( dir.containsTag( ExifThumbnailDirectory.TAG_THUMBNAIL_OFFSET ) &&
                    dir.containsTag( ExifThumbnailDirectory.TAG_THUMBNAIL_LENGTH ) ) {
                    
                    int thumbOffset =
                        dir.getInt( ExifThumbnailDirectory.TAG_THUMBNAIL_OFFSET );
                    int thumbLength =
                        dir.getInt( ExifThumbnailDirectory.TAG_THUMBNAIL_LENGTH );
                    ImageIcon ii = JPEGUtil.getEmbeddedThumbnail(file, thumbOffset, thumbLength);
                    return ensureBuffered(ii);
                }
            }
        }
        catch( Exception e ) { /* ignore */ }
        
        // try-with-resources closes the stream on every path, including the early return.
        try (ImageInputStream iis = ImageIO.createImageInputStream(file))
        {
            for (Iterator it = FileFilters.getImageReaders(IO.extensionOf(file), iis);
                 it.hasNext();) {
                ImageReader ir = (ImageReader)it.next();
                if (!ir.readerSupportsThumbnails())
                    continue;
                
                try {
                    if( iis == null )
                        continue;
                    ir.setInput(iis);
                    int minIndex = ir.getMinIndex();
                    if (ir.hasThumbnails(minIndex)) {
                        BufferedImage im = ir.readThumbnail(minIndex, minIndex);
                        ir.dispose();
                        return im;
                    }
                }
                catch( RuntimeException ex ) {
                    System.err.println
                        ("Caught " + ex + " for " + file + ":");
                    ex.printStackTrace(System.err);
                }
            }
        }
        
        throw new IOException("No image readers found for " + getName());
    }
    
    /**
     * Resolution order: the file itself when it exists and FileFilters supports it; then, after
     * creating a cached thumbnail where one can be made, the separate thumbnail file, the
     * representing object's image file, null for folders, the cached thumbnail, or null.
     */
    @Override
	public File getRepresentingImageFile() {
        if( file.exists() && FileFilters.isFileSupported(file) )
            return file;
        
        File cacheFile = getCachedThumbnailFile(file);
        if( !cacheFile.exists() ) {
            // Web locations fetch their image once. With an imageURI property it is resolved
            // against the file's URI, and an empty value means no image. Without one the location
            // file is parsed, which also sets comment and title through the undoable setters and
            // records the image URL found. A memoised icon skips the fetch.
            if( getCategory() == Category.webLocation &&
                thumbnailCache.icon == null ) {
                
                try {
                    cacheFile.getParentFile().mkdirs();
                    BufferedImage repIm = null;
                    AlbumObjectProperties props = getProperties();
                    String imageUrl = (String)props.get("imageURI");
                    if (imageUrl != null) {
                        if (imageUrl.length() > 0) {
                            URI rel = getFile().toURI();
                            URI src = rel.resolve(imageUrl);
                            repIm = ImageIO.read(src.toURL());
                        }
                    }
                    else {
                        WebLocation wl = new WebLocation(file);
                        repIm = wl.findRepresentingImage();
                        setComment(wl.getDescription());
                        setTitle(wl.getTitle());
                        if (wl.getImageUrl() != null) {
                            props.put("imageURI",
                                wl.getImageUrl().toExternalForm());
                            props.save();
                        }
                    }
                    
                    // Written as JPEG to the cache path, where hasDisplayableImage and the checks
                    // below find it.
                    if( repIm != null ) {
                        ImageIO.write(repIm, "jpeg", cacheFile);
                    }
                }
                catch( IOException ex ) {
                    System.err.println(ex);
                }
            }
            else {
                // Videos get a frame written to the cache, taken at the videoPosition property
                // when set. The reported duration, frame rate and size are stored, and the
                // orientation too unless one is already stored. On IOException the partial cache
                // file is deleted, while an aborted operation is ignored.
                VideoProcessor vp = factory.engine.getVideoProcessor();
                if (vp.isFormatSupported(file)) {
                    cacheFile.getParentFile().mkdirs();
                    try {
                        VideoProcessor.VideoInfo vi =
                           vp.createThumbnailFile(
                               file, cacheFile, (TimeCode) getProperties().get("videoPosition"));
                        Orientation o = vi.orientation;
                        if( cacheFile.exists() ) {
                            AlbumObjectProperties props = getProperties();
                            if( !props.containsKey("orientation") )
                                props.put("orientation", o);
                            if( vi.duration != null )
                                props.put("videoDuration", vi.duration);
                            if( vi.fps != null )
                                props.put("videoFPS", vi.fps);
                            if( vi.dim != null ) {
                                props.put("videoWidth", vi.dim.width);
                                props.put("videoHeight", vi.dim.height);
                            }
                            props.store();
                        }
                    }
                    catch( IOException ex ) {
                        ex.printStackTrace(System.err);
                        cacheFile.delete();
                    }
                    catch( OperationAbortedException ex ) { }
                }
            }
        }
        File thumb = IO.thumbFile(file);
        if( thumb.exists() )
            return thumb;
        else if( getRepresentingAlbumObject() != null )
            return representingAlbumObject.getRepresentingImageFile();
        else if( isFolder() )
            return null;
        else if( cacheFile.exists() ) {
            return cacheFile;
        }
        else
            return null;
    }
    
    /**
     * Stores the choice as folderIcon, a path relative to this folder built from the two root
     * paths, or removes the key for null. It then recomputes the memo, clears the icon memo and
     * fires with the old and new representatives. IO errors are printed, and the memo may be left
     * null.
     */
    @Override
	public void setRepresentingAlbumObject(AlbumObject rep) {
        try {
            AlbumObject oldRep = getRepresentingAlbumObject();
            Map props = getFolderProperties();
            // Clearing the memo before writing makes the recomputation below read the new
            // folderIcon.
            representingAlbumObject = null;
            if( rep == null )
                props.remove("folderIcon");
            else {
                String path =
                    IO.relativePath(rep.getPathFromRoot(),
                                    getPathFromRoot());
                
                props.put("folderIcon", path);
            }
            setFolderProperties(props);
            representingAlbumObject = getRepresentingAlbumObject();
            updateRepresentingIcon();
            firePropertyChange(
                "representingAlbumObject", oldRep, representingAlbumObject );
        }
        catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
    }
    
    /**
     * Builds the web path of the representative's generated thumbnail: its folder path, then the
     * engine's thumbnail directory, then the thumbnail prefix plus the engine's target name for
     * the file. The search always allows children, whatever the engine setting; there is no path
     * without a representative.
     */
    @Override
	public String getThumbnailPath() {
        AlbumObject rep = getRepresentingAlbumObject(this, true);
        if( rep != null ) {
            String pathFromRoot = rep.getPathFromRoot();
            String path = "";
            int slashIndex = pathFromRoot.lastIndexOf('/');
            String name;
            // A representative directly under the root has no slash, so its folder part stays
            // empty.
            if( slashIndex == -1 )
                name = pathFromRoot;
            else {
                path = pathFromRoot.substring(0, slashIndex);
                name = pathFromRoot.substring(slashIndex + 1);
            }
            path = IO.combinePaths(path, factory.engine.getThumbnailDirectory());
            path =
                IO.combinePaths(
                    path,
                    factory.engine.getThumbnailPrefix() + factory.engine.getTargetName(name));
            return path;
        }
        return null;
    }

    /**
     * Scales by the larger of the two ratios so the whole image fits inside the box with its
     * aspect kept. Without enlarge, an image that already fits is returned unchanged. Example:
     * 640x480 into 160x160 gives ratios 4 and 3, so 4 is used and the result is 160x120; with
     * enlarge, 80x60 becomes 160x120.
     */
    public static ImageIcon scaleToFit(ImageIcon ii, Dimension boundingBox, boolean enlarge) {
        int width = ii.getIconWidth();
        int height = ii.getIconHeight();
        
        if( !enlarge && width <= boundingBox.width && height <= boundingBox.height )
            return ii;

        double widthScale = (double)width / boundingBox.width;
        double heightScale = (double)height / boundingBox.height;
        double maxScale = Math.max(widthScale, heightScale);
        
        int newWidth = (int)(width / maxScale);
        int newHeight = (int)(height / maxScale);
        
        BufferedImage scaled = ensureBuffered(ii.getImage(), width, height);
        scaled = GraphicsUtilities.getFasterScaledInstance(
            scaled, newWidth, newHeight,
            RenderingHints.VALUE_INTERPOLATION_BILINEAR,
            true);

        return new ImageIcon(scaled);
    }
    
    private static BufferedImage ensureBuffered(ImageIcon ii) {
        return ensureBuffered(ii.getImage(), ii.getIconWidth(), ii.getIconHeight());
    }
    
    /**
     * A BufferedImage is returned as is, so drawing on the result changes that icon's image;
     * anything else is copied onto a premultiplied ARGB canvas of the given size.
     */
    private static BufferedImage ensureBuffered(Image img, int iw, int ih) {
        if (img instanceof BufferedImage)
            return (BufferedImage)img;
            
        BufferedImage bi =
            new BufferedImage(iw, ih, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D g = bi.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return bi;
    }
    
    @Override
	public String toString() {
        return getName();
    }
    
    /**
     * Equality and hash use only the name, compared with case, and the remove and removeAll calls
     * in this class rely on that.
     */
    @Override
	public boolean equals(Object o) {
        if (!(o instanceof AlbumObject))
            return false;
        AlbumObjectImpl otherAO = (AlbumObjectImpl)o;
        return getName().equals(otherAO.getName());
    }
    
    @Override
	public int hashCode() {
        return getName().hashCode();
    }
    
    /**
     * Null listeners are ignored, and the support object is only created on first registration.
     */
    @Override
	public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        if (listener == null) {
            return;
        }
        if (changeSupport == null) {
            changeSupport = new WeakPropertyChangeSupport();
        }
        changeSupport.addPropertyChangeListener(listener);
    }

    @Override
	public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        if (listener != null && changeSupport != null) {
            changeSupport.removePropertyChangeListener(listener);
        }
    }

    @Override
	public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        if (listener == null) {
            return;
        }
        if (changeSupport == null) {
            changeSupport = new WeakPropertyChangeSupport();
        }
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }
    
    /**
     * Events are dropped until some listener has registered.
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        if (changeSupport == null) {
            return;
        }
        changeSupport.firePropertyChange(this, propertyName, oldValue, newValue);
    }
    
    /**
     * Fires modelChanged with both values null; the undo edits of createFolder, createPage and add
     * fire it after changing children.
     */
    @Override
    public void fireModelChanged() {
        firePropertyChange("modelChanged", null, null);
    }
    
    /**
     * Moves or updates a file's entry in comments.properties. The old name is removed from the old
     * folder's map; when old and new maps are the same file, the comment is put there, or removed
     * when empty, in a single write. Otherwise the old map is written without the entry and the
     * new folder's map, read if present, gets the comment. setClassicComment passes the same file
     * twice, so only its own entry changes. IO errors are printed.
     */
    static void setComment(String comment, File file, File oldFile)
    {
        boolean done = false;
        try {
            File oldMapFile =
                new File(getAlbumParentFile(oldFile), COMMENTS_FILE_NAME);
            File newMapFile =
                new File(getAlbumParentFile(file), COMMENTS_FILE_NAME);
            
            if( oldMapFile.exists() ) {
                Map map = IO.readMapFile(oldMapFile);
                if( oldFile != null )
                    map.remove(oldFile.getName());
                if( newMapFile.equals(oldMapFile) ) {
                    if( comment.length() > 0 )
                        map.put(file.getName(), comment);
                    else
                        map.remove(file.getName());
                    done = true;
                }
                IO.writeMapFile(map, oldMapFile);
                if( done )
                    return;
            }
            Map map = new HashMap();
            if( newMapFile.exists() )
                map = IO.readMapFile(newMapFile);
            if( comment.length() > 0 )
                map.put(file.getName(), comment);
            else
                map.remove(file.getName());
            IO.writeMapFile(map, newMapFile);
        }
        catch( IOException ex ) {
            ex.printStackTrace(System.err);
        }
    }
    
    private Map getFolderProperties() throws IOException {
        return AlbumBean.getFolderProperties(file);
    }
    
    /**
     * Replaces meta.properties with the whole map, then stamps lastRefreshed; the children are
     * loaded before the write.
     */
    private void setFolderProperties(Map properties) throws IOException {
        getChildren();
        IO.writeMapFile(properties, new File(file, META_FILE_NAME));
        markAsClean();
    }
    
    /**
     * A copy is returned so callers cannot change the shared array that getTransferData indexes.
     */
    @Override
	public DataFlavor[] getTransferDataFlavors() {
        return flavors.clone();
    }

    @Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
        for( DataFlavor f: flavors )
            if( flavor.equals(f) )
                return true;
        return false;
    }

    /**
     * The object flavour hands over this instance; the file list flavour gives a one-element array
     * holding file.
     */
    @Override
	public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException, IOException {
        
        if( flavor.equals(flavors[0]) )
            return this;
        else if( flavor.equals(flavors[1]) )
            return new File[]{file};
        else
            throw new UnsupportedFlavorException(flavor);
    }

    /**
     * Saves the image as the cached JPEG only when the factory caches thumbnails, and then clears
     * the memo so the next request builds from it. changed decides whether imageUpdated fires;
     * doGetRepresentingIcon passes false.
     */
    @Override
	public void setRepresentingIcon(BufferedImage thumbnail, boolean changed)
        throws IOException {
        
        if (factory.isCacheThumbnails()) {
            File thumbnailFile = getCachedThumbnailFile(file);
            thumbnailFile.getParentFile().mkdirs();
            FileFilters.saveJPEG(thumbnail, thumbnailFile, factory.engine);
            thumbnailCache.clear();
        }
        if (changed) {
            firePropertyChange("imageUpdated", null, null);
        }
    }
    
    /**
     * Clears the memo and fires imageUpdated without touching any file.
     */
    @Override
	public void updateRepresentingIcon() {
        thumbnailCache.clear();
        firePropertyChange("imageUpdated", null, null);
    }
    
    static File getCacheFolder(File f) {
        return new File(getMileNixFolder(f), CACHE_FOLDER);
    }

    /**
     * Example: for photos/trip/img.jpg the path is photos/trip/.milenix/cache plus the engine's
     * target name for img.jpg; for the folder photos/trip itself it lands in
     * photos/.milenix/cache.
     */
    private File getCachedThumbnailFile(File f) {
        return new File(getCacheFolder(f),
                        factory.engine.getTargetName(f.getName()));
    }
                               
    /**
     * For links, the folder holding the link counts, not the target's, so .milenix data stays with
     * the album.
     */
    static File getAlbumParentFile(File f) {
        return f instanceof LinkFile ? ((LinkFile)f).getLink().getParentFile()
                                     : f.getParentFile();
    }
    
    static File getMileNixFolder(File f) {
        return new File(getAlbumParentFile(f), MILENIX_FOLDER_NAME);
    }
                               
    /**
     * Transient state is rebuilt after deserialisation. The factory comes from the current
     * MileNixContext, and every object gets an orderer, folder or not.
     */
    private void readObject(ObjectInputStream ois)
        throws ClassNotFoundException, IOException {
        System.out.println("Read object called");
        ois.defaultReadObject();
        factory = MileNixContext.getInstance().getAlbumObjectfactory();
        orderer = new AlbumObjectOrderer( this );
        thumbnailCache = new ThumbnailCache();
    }
    
    /**
     * Returns the scope without starting registration, unlike getVars; null until setVars runs.
     */
    Scope peekVars() {
        return vars;
    }
    
    /**
     * When vars is unset, the engine registers variables for this object, passing the output
     * directory of this folder for folders or of the parent folder for files; the result is
     * whatever vars holds after that call. An object whose file equals NO_FILE gets a fresh scope
     * over the global variables each time, and it is not stored.
     */
    @Override
	public Scope getVars() {
        if (vars == null)
            try {
                AlbumBean engine = factory.engine;
                // isFolder here is the Boolean field, unboxed directly.
                if (isFolder)
                    engine.registerVariables(
                        this,
                        new File(
                            engine.getInterpretedOutputDirectory(),
                            getPathFromRoot()),
                        true );
                else
                    if (NO_FILE.equals(file))
                        return new Scope(engine.globalVariables);
                    else
                        engine.registerVariables(
                            this,
                            new File(
                                engine.getInterpretedOutputDirectory(),
                                getParent().getPathFromRoot()),
                            true );
            }
            catch( Exception ex ) {
                // Registration failures are rethrown unchecked with this object's name.
                throw new RuntimeException
                    ("Cannot register variables for " + getName(), ex);
            }
        return vars;
    }
    
    @Override
	public void setVars(Scope vars) {
        this.vars = vars;
    }
    
}
