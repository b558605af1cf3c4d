package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Thrown when a folder (typically through a link) contains itself, which would make a walk of
 * the folder tree endless. The message shows the chain of folders that leads back to the folder.
 */
public class CircularFolderReferenceException extends IOException {

    public CircularFolderReferenceException(File folder, Collection<File> path) {
        super(Msg.get("engine.circularFolderReferenceError", describe(folder, path)));
    }

    /**
     * E.g. "a -> a/b -> a/b/link -> a", starting where the loop starts.
     */
    private static String describe(File folder, Collection<File> path) {
        StringBuilder sb = new StringBuilder();
        boolean inLoop = false;
        for (File f : path) {
            if (f.equals(folder)) {
                inLoop = true;
            }
            if (inLoop) {
                sb.append(f.getPath()).append(" -> ");
            }
        }
        return sb.append(folder.getPath()).toString();
    }
}
