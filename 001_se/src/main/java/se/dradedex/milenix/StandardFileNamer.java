package se.dradedex.milenix;

import java.io.File;

import se.dradedex.util.IO;

/**
 * Names files after their source file, made safe for the web (no spaces or characters that need
 * encoding in addresses).
 */
public class StandardFileNamer implements FileNamer {

    @Override
    public String getName(File file, FileNamerContext context) {
        return context.makeUnique(IO.webSafe(file.getName()));
    }
}
