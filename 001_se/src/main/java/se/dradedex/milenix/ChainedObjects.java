package se.dradedex.milenix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.dradedex.util.IO;

/**
 * Chains the pages of an album across folders, for skins that browse the whole album in one
 * sequence: the slide after a folder's last object is the first slide of the next folder, and
 * index pages link to the previous and next folder. The chains follow the album's order, depth
 * first, with the objects the album will contain.
 */
public class ChainedObjects {

    private final AlbumBean engine;
    private final List<AlbumObject> objects = new ArrayList<AlbumObject>();
    private final List<AlbumObject> folders = new ArrayList<AlbumObject>();
    private final Map<AlbumObject, Integer> objectIndex = new HashMap<AlbumObject, Integer>();
    private final Map<AlbumObject, Integer> folderIndex = new HashMap<AlbumObject, Integer>();

    public ChainedObjects(AlbumObject root, AlbumBean engine) {
        this.engine = engine;
        if (root != null) {
            collect(root);
        }
        for (int i = 0; i < objects.size(); i++) {
            objectIndex.put(objects.get(i), i);
        }
        for (int i = 0; i < folders.size(); i++) {
            folderIndex.put(folders.get(i), i);
        }
    }

    private void collect(AlbumObject folder) {
        folders.add(folder);
        List<AlbumObject> children = folder.getChildren();
        if (children == null) {
            return;
        }
        boolean webLocationSlides = engine.getSkinProperties().isMakeWebLocationSlides();
        List<AlbumObject> subFolders = new ArrayList<AlbumObject>();
        for (AlbumObject ao : children) {
            if (!ao.isIncluded()) {
                continue;
            }
            if (ao.isFolder()) {
                subFolders.add(ao);
            } else if (ao.getCategory() != Category.webPage
                    && (ao.getCategory() != Category.webLocation || webLocationSlides)) {
                objects.add(ao);
            }
        }
        // A folder's own objects come before those of its subfolders
        if (engine.isSubdirs()) {
            for (AlbumObject sub : subFolders) {
                collect(sub);
            }
        }
    }

    /**
     * @param folder true for the folder chain, false for the object (slide) chain
     * @return the object before ao in its chain, or null
     */
    public AlbumObject getPrevious(AlbumObject ao, boolean folder) {
        return neighbour(ao, folder, -1);
    }

    public AlbumObject getNext(AlbumObject ao, boolean folder) {
        return neighbour(ao, folder, 1);
    }

    private AlbumObject neighbour(AlbumObject ao, boolean folder, int step) {
        List<AlbumObject> chain = folder ? folders : objects;
        Integer i = (folder ? folderIndex : objectIndex).get(ao);
        if (i == null || i + step < 0 || i + step >= chain.size()) {
            return null;
        }
        return chain.get(i + step);
    }

    /**
     * Link from ao's page to the page of the previous object (its slide page) or folder (its
     * first index page), or null when there is none.
     */
    public String getPreviousPath(AlbumObject ao, boolean folder) {
        return path(ao, getPrevious(ao, folder), folder);
    }

    public String getNextPath(AlbumObject ao, boolean folder) {
        return path(ao, getNext(ao, folder), folder);
    }

    private String path(AlbumObject from, AlbumObject to, boolean folder) {
        if (to == null) {
            return null;
        }
        PageNamer namer = engine.getPageNamer() != null ? engine.getPageNamer() : new StandardPageNamer(engine);
        String path;
        if (folder) {
            // From the folder's output folder to the other folder's output folder
            path = IO.combinePaths(IO.relativePath(to.getPathFromRoot(), from.getPathFromRoot()),
                    namer.getIndexName(to.getFile(), 0));
        } else {
            // From the slides folder of one folder to that of another
            String slides = engine.getSlideDirectory();
            path = IO.combinePaths(IO.relativePath(IO.combinePaths(to.getParent().getPathFromRoot(), slides),
                    IO.combinePaths(from.getParent().getPathFromRoot(), slides)), namer.getSlideName(to.getFile()));
        }
        if (path.startsWith("./")) {
            path = path.substring(2);
        }
        return engine.isUrlEncode() ? IO.urlEncode(path) : path;
    }
}
