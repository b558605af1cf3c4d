package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;

/**
 * Selects the files and folders of an image folder that become album objects, following the
 * engine's settings: the ignore and include patterns, the engine's own output folders, the
 * control files the program keeps beside the images, and the file types it can show.
 */
public class AlbumFileFilter implements FileFilter {

    /** Files holding settings for their folder rather than album content */
    private static final String[] CONTROL_FILES = {
        AlbumBean.CUSTOM_ORDER_FILE, "meta.properties", "comments.properties"
    };

    private final AlbumBean engine;
    private final Set<String> ignoreDirs;
    private final Pattern ignorePattern;
    private final Pattern includePattern;
    private final File outputDir;
    private boolean ignoreControlFiles = true;

    /**
     * Filter with all of the engine's settings; folders are accepted unless they are output
     * folders.
     */
    public AlbumFileFilter(AlbumBean engine) {
        this(engine, defaultIgnoreDirs(engine), engine.getIgnorePattern());
    }

    /**
     * @param ignoreDirs names of folders to leave out, or null to leave out all folders
     * @param ignorePattern regular expression for names to leave out, null or empty for none
     */
    public AlbumFileFilter(AlbumBean engine, Set<String> ignoreDirs, String ignorePattern) {
        this.engine = engine;
        this.ignoreDirs = ignoreDirs;
        this.ignorePattern = compile(ignorePattern);
        this.includePattern = compile(engine.getIncludePattern());
        this.outputDir = engine.getDirectory().length() > 0 ? engine.getInterpretedOutputDirectory().getAbsoluteFile() : null;
    }

    private static Pattern compile(String regex) {
        return regex != null && regex.length() > 0 ? Pattern.compile(regex) : null;
    }

    private static Set<String> defaultIgnoreDirs(AlbumBean engine) {
        Set<String> dirs = new HashSet<String>();
        dirs.add(engine.getThumbnailDirectory());
        dirs.add(engine.getSlideDirectory());
        dirs.add(engine.getCloseupDirectory());
        dirs.add(engine.getHiResDirectory());
        dirs.add(engine.getResourceDirectory());
        dirs.add(AlbumObjectImpl.MILENIX_FOLDER_NAME);
        return dirs;
    }

    /**
     * The names of the folders this filter leaves out. The set is live, so callers may change
     * it (e.g. to show the project's own resource folder).
     */
    public Set<String> getIgnoreDirs() {
        return ignoreDirs;
    }

    /**
     * Whether files holding folder settings (albumfiles.txt, meta.properties, ...) are left out.
     * Default true.
     */
    public void setIgnoreControlFiles(boolean ignoreControlFiles) {
        this.ignoreControlFiles = ignoreControlFiles;
    }

    @Override
    public boolean accept(File f) {
        String name = f.getName();
        if (ignorePattern != null && ignorePattern.matcher(name).matches()) {
            return false;
        }
        if (f.isDirectory()) {
            // The album output folder may lie inside the image folder; it must not become part
            // of the album itself.
            return ignoreDirs != null && !ignoreDirs.contains(name)
                    && (outputDir == null || !outputDir.equals(f.getAbsoluteFile()));
        }
        if (isControlFile(name)) {
            return !ignoreControlFiles;
        }
        if (includePattern != null && !includePattern.matcher(name).matches()) {
            return false;
        }
        // A camera's thumbnail file belongs to the video beside it
        if (IO.isThumbFile(f)) {
            return false;
        }
        // Pictures, videos and the file types the program knows (and has an icon for)
        return FileFilters.isFileSupported(f) || FileFilters.getFileType(f) != null
                || engine.getVideoProcessor().isFormatSupported(f);
    }

    private static boolean isControlFile(String name) {
        for (String cf : CONTROL_FILES) {
            if (cf.equalsIgnoreCase(name)) {
                return true;
            }
        }
        // Property files, and project files (with their backups) saved in the image folder
        String lower = name.toLowerCase();
        return lower.endsWith(AlbumObjectProperties.FILE_EXTENSION) || lower.endsWith(MileNixFrame.PROJECT_EXTENSION)
                || lower.endsWith(MileNixFrame.PROJECT_EXTENSION + ".bak");
    }
}
