package se.dradedex.milenix;

import java.io.File;
import java.util.EventListener;

/**
 * Receives progress and error reports while an album is made.
 */
public interface AlbumBeanListener extends EventListener {

    void imageProcessingStarted(AlbumBeanEvent e);

    void imageProcessingFinished(AlbumBeanEvent e);

    /**
     * An object failed; making goes on with the next one.
     */
    void errorOccured(Throwable t, File f);
}
