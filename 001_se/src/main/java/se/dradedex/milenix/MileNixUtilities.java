/*
 * Static helpers for a photo album application: migrating legacy keys when a project properties
 * file is read, splitting properties into plain, user. and skin. maps, filling combo boxes from
 * directories, and walking the album folder tree. The tree walks recurse through getChildren to
 * count categories, find the newest modification or addition time, and find the span of camera
 * dates. Camera date spans are cached per folder in its properties and recomputed when that cache
 * is missing or older than the folder's modification time.
 */
package se.dradedex.milenix;

import java.awt.Component;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import se.dradedex.io.ChainedDirectory;
import se.dradedex.util.IO;
import se.dradedex.util.Item;
import se.dradedex.util.NameValue;

public class MileNixUtilities {
    @SuppressWarnings("unchecked")
    public static Properties importProject(File projectFile)
            throws IOException {
        // The canonical form lets the comparison with the default project file match however the
        // path was spelled.
        projectFile = projectFile.getCanonicalFile();
        Properties props = IO.readPropertyFile(projectFile);

        // Except for the default project, the project's own folder becomes the directory when none
        // is stored or ignoreDirectory is true.
        if (!projectFile.equals(MileNixFrame.defaultProjectFile) &&
                (!props.containsKey("directory") || "true".equals(props.getProperty("ignoreDirectory"))))
            props.setProperty("directory", projectFile.getParentFile().getAbsolutePath());
        // sameDirectory is replaced by an explicit outputDirectory copy of the directory; it stays
        // when no directory is set.
        if ("true".equals(props.get("sameDirectory"))) {
            String directory = props.getProperty("directory");
            if (directory != null) {
                props.put("outputDirectory", directory);
                props.remove("sameDirectory");
            }
        }

        // Legacy skin keys map to homepage settings only when homepageAddress is absent. Later
        // checks override earlier ones, so skin.homePageURL wins over skin.homeLink, which wins
        // over skin.uplinkURL, which wins over the uplink choice above.
        if (!props.containsKey("homepageAddress")) {
            String skinUplinkUrl, upLinkUrl;
            if ("true".equals(props.getProperty("skin.useUplink"))) {
                if ((skinUplinkUrl = props.getProperty("skin.uplinkUrl")) != null)
                    props.setProperty("homepageAddress", skinUplinkUrl);
            } else {
                if ((upLinkUrl = props.getProperty("skin.upLinkMain")) != null)
                    props.setProperty("homepageAddress", upLinkUrl);
            }
            String linkText;
            if ((linkText = props.getProperty("skin.upLinkMainTxtA")) != null)
                props.setProperty("homepageLinkText", linkText);
            if ((upLinkUrl = props.getProperty("skin.uplinkURL")) != null)
                props.setProperty("homepageAddress", upLinkUrl);
            if ((upLinkUrl = props.getProperty("skin.homeLink")) != null)
                props.setProperty("homepageAddress", upLinkUrl);
            if ((upLinkUrl = props.getProperty("skin.homePageURL")) != null)
                props.setProperty("homepageAddress", upLinkUrl);
            // skin.homePageLinkText likewise overrides skin.upLinkMainTxtA.
            if ((linkText = props.getProperty("skin.homePageLinkText")) != null)
                props.setProperty("homepageLinkText", linkText);
        }

        // This guarantees the key exists for later readers.
        if (!props.containsKey("albumAddress"))
            props.setProperty("albumAddress", "");

        return props;
    }

    private MileNixUtilities() {
    }

    public static int countComponentTree(JComponent root) {
        // Holding the AWT tree lock keeps the hierarchy from changing mid-count.
        synchronized (root.getTreeLock()) {
            return countComponentTree(root, root.getComponents());
        }
    }

    /**
     * Counts JComponent descendants, not the root itself; a child that is not a JComponent is
     * skipped along with its whole subtree. A root holding a panel with two buttons gives 3.
     */
    private static int countComponentTree(JComponent root,
                                          Component[] components) {
        int count = 0;
        for (Component c : components) {
            if (c instanceof JComponent) {
                count++;
                Component[] children = ((JComponent) c).getComponents();
                if (children.length > 0)
                    count += countComponentTree((JComponent) c, children);
            }
        }

        return count;
    }

    public static void fillCombo(JComboBox combo, File dir,
                                 FileFilter filter) {
        // A non-directory leaves the combo untouched.
        if (!dir.isDirectory())
            return;

        fillCombo(combo, new ChainedDirectory(dir), filter);
    }

    public static void fillCombo(final JComboBox combo,
                                 ChainedDirectory dir, FileFilter filter) {
        File[] files = dir.listFiles(filter);
        // Sorting ignores case, so "b.css" comes after "A.css".
        Arrays.sort(files, new Comparator() {
            public int compare(Object o1, Object o2) {
                return String.CASE_INSENSITIVE_ORDER.compare(((File) o1)
                        .getName(), ((File) o2).getName());
            }
        });
        // The extension check is case-insensitive. Stylesheets are added as Item with their base
        // name, other files as NameValue carrying the File itself.
        for (File f : files)
            if (f.getName().toLowerCase().endsWith(".css"))
                combo.addItem(new Item(f.getName(), IO.baseName(f)));
            else
                combo.addItem(new NameValue<File>(f.getName(), f));
    }

    public static Map getUserVariables(Properties props) {
        return getPrefixedVariables(props, "user.");
    }

    public static Map getSkinVariables(Properties props) {
        return getPrefixedVariables(props, "skin.");
    }

    public static Map getOrdinaryVariables(Properties props) {
        Map theMap = new HashMap();
        for (Map.Entry e : props.entrySet()) {
            // Only keys without any dot count as ordinary, so "title" is kept while "user.title"
            // is not.
            if (e.getKey().toString().indexOf('.') == -1)
                theMap.put(e.getKey().toString(), e.getValue().toString());
        }
        return theMap;
    }

    private static Properties getPrefixedVariables(Properties props, String prefix) {
        Properties theMap = new Properties();

        for (Map.Entry item : props.entrySet()) {
            String name = item.getKey().toString();
            // The prefix is stripped, so with "skin." the key "skin.color" becomes "color"; values
            // are stored as strings.
            if (name.startsWith(prefix))
                theMap.put(name.substring(prefix.length()),
                        item.getValue().toString());
        }

        return theMap;
    }

    public static boolean hasWebPages(AlbumObject folder) {
        if (!folder.isFolder())
            return false;

        // Only direct children are checked, so web pages in subfolders do not count.
        for (AlbumObject ao : folder.getChildren()) {
            if (ao.getCategory() == Category.webPage && ao.isIncluded())
                return true;
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    public static CategoryCounters countCategories(AlbumObject folder)
            throws CircularFolderReferenceException {
        return countCategories(folder, new CategoryCounters(), true);
    }

    @SuppressWarnings("unchecked")
    public static CategoryCounters countCategories(AlbumObject folder,
                                                   boolean countSubFolders) {
        return countCategories(folder, new CategoryCounters(), countSubFolders);
    }

    public static CategoryCounters countCategories(AlbumObject folder,
                                                   CategoryCounters counters, boolean countSubFolders) {
        return countCategories(folder, counters,
                new LinkedHashSet<File>(), countSubFolders);
    }

    private static CategoryCounters countCategories(
            AlbumObject folder, CategoryCounters counters,
            LinkedHashSet<File> visited,
            boolean countSubFolders) {
        // The folder is marked before its children, so a child that resolves to the same file is
        // not walked again.
        visited.add(folder.getFile());
        List<AlbumObject> children = folder.getChildren();
        if (children != null) {
            for (AlbumObject ao : children) {
                // A hidden folder's own category is not counted either, while hidden non-folder
                // items still are.
                if (ao.isIncluded() && !(ao.isFolder() && ao.isHidden())) { // Skip hidden folders and their contents
                    // Included folders are counted under their own category as well as walked
                    // into.
                    counters.increase(ao.getCategory());
                    if (!visited.contains(ao.getFile()) && countSubFolders &&
                            ao.isFolder()) {
                        if (!visited.contains(ao.getFile()))
                            counters = countCategories(ao, counters, visited, countSubFolders);
                    }
                }
            }
        }

        return counters;
    }

    @SuppressWarnings("unchecked")
    public static CategoryCounters countCategories(List<AlbumObject> objects,
                                                   CategoryCounters counters, boolean countSubFolders) {
        return countCategories(objects, counters,
                new LinkedHashSet<File>(), countSubFolders);
    }

    // Visited folders are tracked to avoid counting the same folder twice
    private static CategoryCounters countCategories(List<AlbumObject> objects,
                                                    CategoryCounters counters, LinkedHashSet<File> visited,
                                                    boolean countSubFolders) {
        // Unlike the folder variant, this list walk counts every object, included or not, and
        // marks a folder visited only just before descending into it.
        if (objects != null)
            for (AlbumObject ao : objects) {
                counters.increase(ao.getCategory());
                if (!visited.contains(ao.getFile()) && countSubFolders &&
                        ao.isFolder()) {
                    visited.add(ao.getFile());
                    counters = countCategories(ao.getChildren(), counters,
                            visited, countSubFolders);
                }
            }

        return counters;
    }

    public static long deepLastModified(AlbumObject folder) throws IOException {
        // With an uncached factory, the folder is recreated before the recursive walk from a new
        // factory that uses the same engine but has caching on.
        if (!folder.getFactory().isCached()) {
            AlbumObjectFactory factory = new AlbumObjectFactory(folder.getFactory().engine);
            factory.setCached(true);
            folder = factory.createInstance(folder.getFile());
        }
        return doDeepLastModified(folder);
    }

    private static long doDeepLastModified(AlbumObject folder)
            throws IOException {
        long lastModified = folder.getLastModified();
        List<AlbumObject> children = folder.getChildren();
        if (children != null) {
            for (AlbumObject ao : children) {
                // A subfolder contributes its deep value, which already includes its own
                // modification time. Exclusion is not checked, so every child counts.
                long lm = ao.getLastModified();
                if (ao.isFolder())
                    lm = doDeepLastModified(ao);
                if (lm > lastModified)
                    lastModified = lm;
            }
        }

        return lastModified;
    }

    public static DateRange getDeepCameraDates(AlbumObject folder) {
        if (!folder.isFolder())
            throw new IllegalArgumentException(
                    "Passed AlbumObject is not a folder: " + folder);
        if (!folder.getFactory().isCached()) {
            AlbumObjectFactory factory = new AlbumObjectFactory(folder.getFactory().engine);
            factory.setCached(true);
            folder = factory.createInstance(folder.getFile());
        }
        return doGetDeepCameraDates(folder);
    }

    private static DateRange doGetDeepCameraDates(AlbumObject folder) {
        DateRange range = getCameraDates(folder);
        // Zero means no dates. Long.MAX_VALUE stands in so the minimum comparison works, and it is
        // mapped back to 0 on return.
        long firstCameraDate = (range.first == 0) ? Long.MAX_VALUE : range.first;
        long lastCameraDate = range.last;
        for (AlbumObject ao : folder.getChildren()) {
            if (ao.isIncluded() && ao.isFolder()) {
                // Excluded subfolders are skipped. For example, an own range of (0, 0) with
                // subfolders at (100, 200) and (50, 150) gives (50, 200).
                DateRange r = doGetDeepCameraDates(ao);
                if (r.first > 0 && r.first < firstCameraDate)
                    firstCameraDate = r.first;
                if (r.last > lastCameraDate)
                    lastCameraDate = r.last;
            }
        }

        return new DateRange(firstCameraDate != Long.MAX_VALUE ? firstCameraDate : 0,
                lastCameraDate);
    }

    public static DateRange getCameraDates(AlbumObject folder) {
        AlbumObjectProperties props = folder.getProperties();
        long cameraDatesUpdatedDate = props.get("cameraDatesUpdatedDate", 0L);
        long firstCameraDate = props.get("firstCameraDate", 0L);
        long lastCameraDate = props.get("lastCameraDate", 0L);

        // Dates are recomputed when either stored date is zero or the cache was written before the
        // folder's last modification.
        if (firstCameraDate == 0 || lastCameraDate == 0 ||    // Cache not set; calculate dates
                cameraDatesUpdatedDate < folder.getLastModified())   // Folder has been modified; refresh cache
        {
            MileNix.logger.finer("Cache miss for " + folder);

            firstCameraDate = Long.MAX_VALUE;
            lastCameraDate = 0L;
            props.remove("firstCameraDate");
            props.remove("lastCameraDate");
            props.remove("cameraDatesUpdatedDate");

            // Each child's metadata is requested in parallel before the sequential scan below
            // reads it.
            folder.getChildren().parallelStream().forEach(child -> child.getMetadata());
            for (AlbumObject ao : folder.getChildren()) {
                if (ao.isIncluded() && !ao.isFolder()) {
                    long cameraDate = ao.getMetadata().getCameraDate();
                    // Children without a camera date (0) are ignored, and folders and excluded
                    // items are skipped.
                    if (cameraDate != 0) {
                        if (cameraDate < firstCameraDate)
                            firstCameraDate = cameraDate;
                        if (cameraDate > lastCameraDate)
                            lastCameraDate = cameraDate;
                    }
                }
            }

            // Nothing is stored when no child had a date, so the next call recomputes; the
            // removals above are saved either way.
            if (firstCameraDate != Long.MAX_VALUE && lastCameraDate != 0) {
                props.put("firstCameraDate", firstCameraDate);
                props.put("lastCameraDate", lastCameraDate);
                props.put("cameraDatesUpdatedDate", System.currentTimeMillis());
            }
            props.save(true);
        }

        return new DateRange(firstCameraDate != Long.MAX_VALUE ? firstCameraDate : 0, lastCameraDate);
    }

    /**
     * Clears the cached camera dates of this folder and, recursively, of every subfolder, whether
     * included or not.
     */
    private static void deleteCameraDateCache(AlbumObject folder) {
        AlbumObjectProperties props = folder.getProperties();
        props.remove("firstCameraDate");
        props.remove("lastCameraDate");
        props.remove("cameraDatesUpdatedDate");
        props.save();

        for (AlbumObject ao : folder.getChildren()) {
            if (ao.isFolder())
                deleteCameraDateCache(ao);
        }
    }

    public static long getLastAdded(AlbumObject folder) {
        long lastAdded = 0L;
        for (AlbumObject ao : folder.getChildren()) {
            // Only direct, included, non-hidden files count; with none, the result is 0.
            if (ao.isIncluded() && !ao.isHidden() && !ao.isFolder()) {
                long la = ao.getWhenAdded();
                if (la > lastAdded)
                    lastAdded = la;
            }
        }

        return lastAdded;
    }

    public static long getDeepLastAdded(AlbumObject folder) {
        long lastAdded = 0L;
        for (AlbumObject ao : folder.getChildren()) {
            if (ao.isIncluded() && !ao.isHidden()) {
                long la = ao.getWhenAdded();
                // A non-hidden included folder contributes the newest addition time found inside
                // it rather than its own, so an empty subfolder adds 0.
                if (ao.isFolder())
                    la = getDeepLastAdded(ao);

                if (la > lastAdded)
                    lastAdded = la;
            }
        }

        return lastAdded;
    }

    public static boolean isDirty(File dest, AlbumObject source) {
        long destLastMod = dest.lastModified();
        // File.lastModified returns 0 for a missing file, so a missing destination is always
        // dirty.
        if (destLastMod == 0)
            return true;

        long lastMod = source.getLastModified();
        File rep = source.getRepresentingImageFile();
        long repLastMod = (rep != null) ? rep.lastModified() : 0;
        // A change to the representing image also marks the destination dirty: a destination at
        // 1000, source at 900 and image at 1200 gives dirty.
        lastMod = Math.max(lastMod, repLastMod);

        return lastMod > destLastMod;
    }

    public static boolean isDirty(File dest, File source) {
        long destLastMod = dest.lastModified();
        if (destLastMod == 0)
            return true;

        // Equal times count as up to date.
        return source.lastModified() > destLastMod;
    }
}
