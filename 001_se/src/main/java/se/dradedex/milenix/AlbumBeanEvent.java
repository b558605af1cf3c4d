package se.dradedex.milenix;

import java.io.File;
import java.util.EventObject;

/**
 * Progress event of album making (and of other long jobs that report through album bean
 * listeners, such as remote deletes). A listener can ask the sender to stop by calling
 * abortProcessing(); the sender checks isAborted() after delivering the event.
 */
public class AlbumBeanEvent extends EventObject {

    /** Folder being processed, null when the sender is not working on local files */
    public final File dir;
    /** Folder path as shown to the user */
    public final String directory;
    /** What is being done, typically the name of the current file */
    public volatile String msg;
    /** Number of the current object within the folder (1 based), and the folder's object count */
    public final int imageNum, imageSum;
    /** Files processed so far, and the files to process in all */
    public final int processedFiles, totalFiles;
    private volatile boolean aborted;

    public AlbumBeanEvent(Object source, File dir, String directory, String msg, int imageNum,
            int imageSum, int processedFiles, int totalFiles) {
        super(source);
        this.dir = dir;
        this.directory = directory;
        this.msg = msg;
        this.imageNum = imageNum;
        this.imageSum = imageSum;
        this.processedFiles = processedFiles;
        this.totalFiles = totalFiles;
    }

    public AlbumBeanEvent(Object source, String directory, String msg, int imageNum, int imageSum,
            int processedFiles, int totalFiles) {
        this(source, null, directory, msg, imageNum, imageSum, processedFiles, totalFiles);
    }

    /**
     * Asks the sender to stop processing.
     */
    public void abortProcessing() {
        aborted = true;
    }

    public boolean isAborted() {
        return aborted;
    }
}
