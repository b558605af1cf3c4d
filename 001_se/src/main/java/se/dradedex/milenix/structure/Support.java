package se.dradedex.milenix.structure;

import java.util.List;

import se.dradedex.milenix.AlbumObject;

/**
 * Helpers shared by the structure transformers and organize dialogs.
 */
public class Support {

    private Support() {
    }

    /**
     * Collect objects into dest. With recursive set, folders are replaced by their contents,
     * leaving out hidden and excluded folders; otherwise folders are collected like files.
     *
     * @return dest
     */
    public static List<AlbumObject> toList(List<AlbumObject> objects, List<AlbumObject> dest, boolean recursive) {
        if (objects == null) {
            return dest;
        }
        for (AlbumObject ao : objects) {
            if (ao.isFolder() && recursive) {
                if (!ao.isHidden() && ao.isIncluded()) {
                    toList(ao.getChildren(), dest, true);
                }
            } else {
                dest.add(ao);
            }
        }
        return dest;
    }
}
