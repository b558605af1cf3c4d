package se.dradedex.imaging.exif;

import java.io.Serializable;

import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifSubIFDDirectory;

/**
 * Turns the raw value of one EXIF tag into what is shown, e.g. a Rational distance into "2.5m".
 */
public interface TagFormatter extends Serializable {

    /**
     * @param exif the directory the tag comes from, for formats that need other tags
     * @param data the tag's raw value
     */
    Object format(ExifSubIFDDirectory exif, Object data) throws MetadataException;
}
