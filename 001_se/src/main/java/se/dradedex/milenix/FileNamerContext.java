package se.dradedex.milenix;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * What a file namer needs to know while the objects of one folder are named: the folder, and the
 * names already given in it (compared ignoring case), so every object gets a name of its own.
 */
public class FileNamerContext {

    private final AlbumObject folder;
    private final Set<String> usedNames = new HashSet<String>();

    public FileNamerContext(AlbumObject folder) {
        this.folder = folder;
    }

    public AlbumObject getFolder() {
        return folder;
    }

    /**
     * Returns the name, or when it is taken, the name with "-2", "-3", ... before its extension,
     * and marks the result as taken.
     */
    public synchronized String makeUnique(String name) {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int i = 2; usedNames.contains(candidate.toLowerCase(Locale.ROOT)); i++) {
            candidate = base + '-' + i + ext;
        }
        usedNames.add(candidate.toLowerCase(Locale.ROOT));
        return candidate;
    }
}
