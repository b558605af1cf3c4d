package se.dradedex.util;

import java.io.File;

/**
 * An exception that knows the file it arose in, e.g. the template or script being run.
 */
public interface ContextualException {

    File getFile();
}
