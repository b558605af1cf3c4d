package se.dradedex.milenix;

/**
 * Album bean listener that is also told when each folder is started and finished, and can abort
 * making by returning FolderVisitResult.abort.
 */
public interface AlbumBeanListener2 extends AlbumBeanListener {

    FolderVisitResult folderProcessingStarted(AlbumObject folder);

    FolderVisitResult folderProcessingFinished(AlbumObject folder);
}
