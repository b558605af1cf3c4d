package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;

/**
 * Thrown when a path that must be a folder (e.g. the project's image folder) is not one.
 */
public class NotADirectoryException extends IOException {

    public NotADirectoryException(String message, File file) {
        super(message + (file != null ? ": " + file : ""));
    }
}
