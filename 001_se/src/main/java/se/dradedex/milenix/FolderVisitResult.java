package se.dradedex.milenix;

/**
 * What an AlbumBeanListener2 wants the engine to do after a folder callback.
 */
public enum FolderVisitResult {
    /** Go on making the album */
    proceed,
    /** Stop making the album (the engine throws OperationAbortedException) */
    abort
}
