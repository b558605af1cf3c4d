/*
 * Reads a file's image metadata and takes the shutter time, in milliseconds, from the EXIF
 * original-date tag. If the file cannot be read or parsed, it uses the file's modification time
 * instead. Instances come only from getInstance, which runs the reading in the constructor.
 */
package se.dradedex.milenix;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import se.dradedex.imaging.exif.ImageInfoFormatter;

/**
 * 
 * Metadata used by AlbumObject objects.
 */
public class AlbumObjectMetadata implements Serializable {

    /** The metadata from file */
    Metadata metadata;
    
    /** The time extracted from EXIF metadata */
    long cameraDate;
    

    public static AlbumObjectMetadata getInstance(File f) throws IOException {
        return new AlbumObjectMetadata(f);
    }

    private AlbumObjectMetadata(File f) throws IOException {

        // Directories are never read, so metadata stays null and cameraDate stays zero.
        if (!f.isDirectory()) {
            try {
                metadata = ImageMetadataReader.readMetadata(f);

                if (metadata.containsDirectoryOfType(ExifSubIFDDirectory.class)) {
                    Directory exifDirectory = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
                    String sDate = exifDirectory.getString(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);

                    // If the EXIF sub-IFD or its tag is absent, or parsing returns null,
                    // cameraDate stays zero instead of falling back.
                    if (sDate != null) {
                        Date cd = ImageInfoFormatter.parseExifDate(sDate);
                        if (cd != null) {
                            cameraDate = cd.getTime();
                        }
                    }
                }
            } catch (FileNotFoundException | ImageProcessingException ex) {
                // fall back to the file's modification time
                cameraDate = f.lastModified();
            } catch (IOException | RuntimeException ex) {
                // Other failures are logged before the same fallback; metadata keeps whatever was
                // read, possibly null.
                System.err.println("For file " + f.getAbsolutePath());
                ex.printStackTrace(System.err);
                cameraDate = f.lastModified();
            }
        }
    }

    /**
     * Returns zero when no date was found.
     */
    public long getCameraDate() {
        return cameraDate;
    }

    public Metadata getMetadata() {
        return metadata;
    }
}
