package se.dradedex.milenix;

import java.io.File;

/**
 * Decides the name an image folder's file gets in the album.
 */
public interface FileNamer {

    /**
     * @param file the source file
     * @param context the folder being named; makes names unique within it
     * @return the file's name in the album
     */
    String getName(File file, FileNamerContext context);
}
