package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import se.dradedex.util.IO;

/**
 * Makes the "lifeboat" that is published beside an album: a zip from which the album's project can
 * be recovered. It holds the project settings (milenix-settings.jap, first, as Import published
 * settings reads the first .jap entry) and the album objects' property files (captions, ratings,
 * order, …) under their paths relative to the image folder.
 */
public class RecoveryTool {

    private RecoveryTool() {
    }

    /**
     * Writes the lifeboat of the context's engine and the album under root to out, and closes out.
     */
    public static void createLifeboat(MileNixContext context, AlbumObject root, OutputStream out) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            File tmp = File.createTempFile("lifeboat", MileNixFrame.PROJECT_EXTENSION);
            try {
                ProjectSettings settings = new ProjectSettings(context.getEngine());
                settings.save(tmp);
                zip.putNextEntry(new ZipEntry(MileNixFrame.PROJECT_FILE_NAME));
                Files.copy(tmp.toPath(), zip);
                zip.closeEntry();
            } finally {
                tmp.delete();
            }
            addProperties(zip, root, root.getFile());
        }
    }

    private static void addProperties(ZipOutputStream zip, AlbumObject ao, File rootDir) throws IOException {
        File propertyFile = ao.getProperties().getFile();
        if (propertyFile != null && propertyFile.isFile()) {
            String path = IO.relativePath(propertyFile, rootDir).replace(File.separatorChar, '/');
            // Property files outside the image folder (of linked objects) have no place in it.
            if (!path.startsWith("..") && !path.contains(":") && !new File(path).isAbsolute()) {
                zip.putNextEntry(new ZipEntry(path));
                Files.copy(propertyFile.toPath(), zip);
                zip.closeEntry();
            }
        }
        if (ao.isFolder()) {
            for (AlbumObject child : ao.getChildren()) {
                addProperties(zip, child, rootDir);
            }
        }
    }
}
