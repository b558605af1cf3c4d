package se.dradedex.milenix;

import java.io.File;

/**
 * Decides the file names of the pages an album is made of.
 */
public interface PageNamer {

    /**
     * @param imageDir the image folder the index page shows
     * @param indexNum 0 for the folder's first index page, 1 for the second, ...
     */
    String getIndexName(File imageDir, int indexNum);

    /**
     * @param file the file shown on the slide page
     */
    String getSlideName(File file);
}
