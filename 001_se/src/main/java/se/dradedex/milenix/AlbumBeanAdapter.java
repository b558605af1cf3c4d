package se.dradedex.milenix;

import java.io.File;

/**
 * Convenience base for album bean listeners: every callback ignores the event and folder visits
 * proceed, so subclasses override only what they need.
 */
public class AlbumBeanAdapter implements AlbumBeanListener2 {

    @Override
    public void imageProcessingStarted(AlbumBeanEvent e) {
        // Ignored unless overridden
    }

    @Override
    public void imageProcessingFinished(AlbumBeanEvent e) {
        // Ignored unless overridden
    }

    @Override
    public void errorOccured(Throwable t, File f) {
        // Ignored unless overridden
    }

    @Override
    public FolderVisitResult folderProcessingStarted(AlbumObject folder) {
        return FolderVisitResult.proceed;
    }

    @Override
    public FolderVisitResult folderProcessingFinished(AlbumObject folder) {
        return FolderVisitResult.proceed;
    }
}
