package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;

import se.dradedex.util.IO;

/**
 * Accepts the scripts of a tools folder: files whose extension is that of an installed script
 * language (bsh, js, …).
 */
public class ToolFileFilter implements FileFilter {

    @Override
    public boolean accept(File f) {
        if (!f.isFile()) {
            return false;
        }
        String ext = IO.extensionOf(f);
        for (ScriptLanguage sl : ScriptLanguage.values()) {
            if (sl.getExtension().equals(ext)) {
                return true;
            }
        }
        return false;
    }
}
