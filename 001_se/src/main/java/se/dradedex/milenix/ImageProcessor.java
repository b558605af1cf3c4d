package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import javax.script.ScriptException;

import se.dradedex.tags.ElementException;

/**
 * Makes the images of an album folder: slides, thumbnails, scaled and high resolution images,
 * converted videos. Several worker threads run processImages on the same objects at once; the
 * shared counter hands each object to exactly one of them.
 */
public interface ImageProcessor {

    /**
     * Processes the objects whose index the counter hands out until it passes the last one.
     *
     * @param dir the image folder
     * @param outputDir the folder's output folder
     */
    void processImages(AlbumBean engine, AlbumBean.Counter counter, File dir, File outputDir, AlbumObject[] objects)
            throws IOException, OperationAbortedException, ElementException, ScriptException;

    /**
     * Makes the images of one object. Failures are reported to the engine's listeners.
     *
     * @param outputNames names of the files that were in the output folder before processing
     * @param eventObject progress event; listeners may abort through it
     */
    void processImage(AlbumBean engine, AlbumObject ao, File outputDir, Set<String> outputNames, AlbumBeanEvent eventObject);
}
