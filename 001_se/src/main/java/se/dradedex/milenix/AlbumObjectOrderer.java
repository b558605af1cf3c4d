/*
 * Puts a folder's child album objects in order, using choices stored in that folder's property
 * file. Each getter reads a property and falls back to a default, either "milenix" or the engine's
 * own setting. Each setter writes the folder's properties back at once. sort first checks the file
 * ordering, then whether folders come first, and then builds comparators. The comparator for
 * "milenix" ordering resolves to one of the fixed orderings, or to the engine's comparator.
 */
package se.dradedex.milenix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.dradedex.milenix.AlbumObject.Ordering;
import se.dradedex.util.IO;

/**
 * Orders the children of a folder. The folder's own choices (ordering of files and of folders,
 * folders first, reversed) are kept in the folder's properties; "milenix" ordering follows the
 * engine's settings and "custom" keeps the order given (that of albumfiles.txt).
 */
public class AlbumObjectOrderer {

    /**
     * Keys in the folder's properties. When a key is absent, the getter's default applies.
     */
    private static final String ORDERING = "ordering";
    private static final String FOLDER_ORDERING = "folderOrdering";
    private static final String FOLDERS_FIRST = "foldersFirst";
    private static final String REVERSE_ORDERING = "reverseOrdering";
    private static final String REVERSE_FOLDER_ORDERING = "reverseFolderOrdering";

    private final AlbumObject folder;

    public AlbumObjectOrderer(AlbumObject folder) {
        this.folder = folder;
    }

    /**
     * The defaults for folders-first and reversing come from the engine at each call. Changing the
     * engine setting therefore changes every folder that has stored no value of its own.
     */
    private AlbumBean engine() {
        return folder.getFactory().engine;
    }

    public Ordering getOrdering() {
        return folder.getProperties().get(ORDERING, Ordering.milenix);
    }

    public void setOrdering(Ordering ordering) throws IOException {
        store(ORDERING, ordering, Ordering.milenix);
    }

    public Ordering getFolderOrdering() {
        return folder.getProperties().get(FOLDER_ORDERING, Ordering.milenix);
    }

    public void setFolderOrdering(Ordering ordering) throws IOException {
        store(FOLDER_ORDERING, ordering, Ordering.milenix);
    }

    public boolean isFoldersFirst() {
        return folder.getProperties().get(FOLDERS_FIRST, engine().isDirectoriesFirst());
    }

    public void setFoldersFirst(boolean foldersFirst) throws IOException {
        store(FOLDERS_FIRST, foldersFirst, engine().isDirectoriesFirst());
    }

    public boolean isReverseOrdering() {
        return folder.getProperties().get(REVERSE_ORDERING, engine().isReverseOrder());
    }

    public void setReverseOrdering(boolean reverse) throws IOException {
        store(REVERSE_ORDERING, reverse, engine().isReverseOrder());
    }

    /**
     * Folder reversal falls back to the same engine flag as file reversal.
     */
    public boolean isReverseFolderOrdering() {
        return folder.getProperties().get(REVERSE_FOLDER_ORDERING, engine().isReverseOrder());
    }

    public void setReverseFolderOrdering(boolean reverse) throws IOException {
        store(REVERSE_FOLDER_ORDERING, reverse, engine().isReverseOrder());
    }

    /**
     * A value equal to the default is stored as the absence of the property.
     */
    private void store(String key, Object value, Object def) throws IOException {
        // Suppose the engine puts folders first and setFoldersFirst(true) is called. The key is
        // then removed rather than stored, so a later change to the engine setting still reaches
        // this folder.
        AlbumObjectProperties props = folder.getProperties();
        if (value == null || value.equals(def)) {
            props.remove(key);
        } else {
            props.put(key, value);
        }
        props.store(true);
    }

    /**
     * Returns the objects in this folder's order. The array given is left as it is.
     */
    public AlbumObject[] sort(AlbumObject[] objects) {
        Ordering ordering = getOrdering();
        if (ordering == Ordering.custom) {
            // Custom ordering skips all later steps, including folders-first and reversing. The
            // copy is returned so the caller's array is never touched.
            return objects.clone();
        }
        List<AlbumObject> folders = new ArrayList<AlbumObject>();
        List<AlbumObject> files = new ArrayList<AlbumObject>();
        for (AlbumObject ao : objects) {
            (ao.isFolder() ? folders : files).add(ao);
        }
        // In this case the folder ordering and the folder reversal play no part.
        if (!isFoldersFirst()) {
            // Folders and files are ordered together by the file ordering
            List<AlbumObject> all = new ArrayList<AlbumObject>(Arrays.asList(objects));
            sort(all, ordering, isReverseOrdering());
            return all.toArray(new AlbumObject[all.size()]);
        }
        Ordering folderOrdering = getFolderOrdering();
        // A custom folder ordering skips the whole sort call, so the folder reverse flag is not
        // applied to folders either.
        if (folderOrdering != Ordering.custom) {
            sort(folders, folderOrdering, isReverseFolderOrdering());
        }
        sort(files, ordering, isReverseOrdering());
        // For example, folders [B, A] with name ordering and files [y, x] give [A, B, x, y].
        List<AlbumObject> result = new ArrayList<AlbumObject>(folders);
        result.addAll(files);
        return result.toArray(new AlbumObject[result.size()]);
    }

    /**
     * A null comparator leaves the list in the order given, and the reverse flag can still flip
     * it.
     */
    private void sort(List<AlbumObject> list, Ordering ordering, boolean reverse) {
        Comparator<AlbumObject> c = comparator(ordering);
        if (c != null) {
            // Stable, so equal objects keep the order they were given in
            Collections.sort(list, c);
        }
        // Reversing comes after sorting. Rating ordering then puts the lowest rated first, and
        // equal items swap places.
        if (reverse) {
            Collections.reverse(list);
        }
    }

    /**
     * The engine's comparator is raw, so it is called without type checks.
     */
    @SuppressWarnings("unchecked")
    private Comparator<AlbumObject> comparator(Ordering ordering) {
        switch (ordering) {
            // The engine's comparator wins over its image-ordering name. A name that matches none
            // of the constants falls back to date ordering.
            case milenix: {
                AlbumBean engine = engine();
                final Comparator custom = engine.getCustomImageOrdering();
                if (custom != null) {
                    // The engine's custom comparator compares files
                    return (a, b) -> custom.compare(a.getFile(), b.getFile());
                }
                String io = engine.getImageOrdering();
                if (AlbumBean.ORDER_BY_ADDED_DATE.equals(io)) {
                    return comparator(Ordering.addedDate);
                } else if (AlbumBean.ORDER_BY_CAMERA_DATE.equals(io)) {
                    return comparator(Ordering.cameraDate);
                } else if (AlbumBean.ORDER_BY_NAME.equals(io)) {
                    return comparator(Ordering.name);
                } else if (AlbumBean.ORDER_BY_SIMPLE_NAME.equals(io)) {
                    return comparator(Ordering.simpleName);
                }
                return comparator(Ordering.date);
            }
            case date:
                return Comparator.comparingLong(AlbumObject::getLastModified);
            case cameraDate:
                // The camera date is read from each object's metadata for every comparison.
                return Comparator.comparingLong(ao -> ao.getMetadata().getCameraDate());
            case addedDate:
                return Comparator.comparingLong(AlbumObject::getWhenAdded);
            case rating:
                // Best rated first
                return Comparator.comparingInt(AlbumObject::getRating).reversed();
            case name:
                return (a, b) -> a.getName().compareToIgnoreCase(b.getName());
            // Names are compared after IO.baseName, ignoring case.
            case simpleName:
                return (a, b) -> IO.baseName(a.getName()).compareToIgnoreCase(IO.baseName(b.getName()));
            case title:
                return (a, b) -> nonNull(a.getTitle()).compareToIgnoreCase(nonNull(b.getTitle()));
            case comment:
                return (a, b) -> nonNull(a.getComment()).compareToIgnoreCase(nonNull(b.getComment()));
            case category:
                // Categories sort in the enum's declaration order.
                return Comparator.comparingInt(ao -> ao.getCategory().ordinal());
            // Custom ordering, and any value not listed, gets no comparator.
            default:
                return null;
        }
    }

    /**
     * A missing title or comment sorts as an empty string, so it comes before any text.
     */
    private static String nonNull(String s) {
        return s != null ? s : "";
    }
}
