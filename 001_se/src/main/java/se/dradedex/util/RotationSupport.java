package se.dradedex.util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;

/**
 * Reads and writes the EXIF orientation tag of picture files and turns images upright.
 */
public class RotationSupport {

    /**
     * The EXIF orientation tag value (1–8) of a file.
     *
     * @throws IOException when the file cannot be read or has no orientation tag
     */
    public static int getOrientation(File file) throws IOException {
        try {
            Metadata meta = ImageMetadataReader.readMetadata(file);
            ExifIFD0Directory dir = meta.getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (dir == null || !dir.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                throw new IOException("No orientation tag in " + file);
            }
            return dir.getInt(ExifIFD0Directory.TAG_ORIENTATION);
        } catch (ImageProcessingException | MetadataException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    /**
     * Writes the orientation tag into a JPEG file's EXIF data without recompressing the picture.
     *
     * @throws IOException when the file is not a JPEG or cannot be rewritten
     */
    public static void setOrientation(int value, File file) throws IOException {
        try {
            if (!isJpeg(file)) {
                throw new IOException("Not a JPEG file: " + file);
            }
            IImageMetadata md = Sanselan.getMetadata(file);
            TiffImageMetadata exif = md instanceof JpegImageMetadata ? ((JpegImageMetadata) md).getExif() : null;
            // A JPEG without EXIF data gets an EXIF segment holding just the orientation.
            TiffOutputSet out = exif != null ? exif.getOutputSet() : new TiffOutputSet();
            TiffOutputDirectory root = out.getOrCreateRootDirectory();
            root.removeField(TiffConstants.TIFF_TAG_ORIENTATION);
            root.add(TiffOutputField.create(TiffConstants.TIFF_TAG_ORIENTATION, out.byteOrder, Integer.valueOf(value)));
            ByteArrayOutputStream bos = new ByteArrayOutputStream((int) file.length() + 1024);
            new ExifRewriter().updateExifMetadataLossless(file, bos, out);
            long lastModified = file.lastModified();
            IO.writeBytes(bos.toByteArray(), file);
            file.setLastModified(lastModified);
        } catch (ImageReadException | ImageWriteException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    private static boolean isJpeg(File file) throws IOException {
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            return in.read() == 0xFF && in.read() == 0xD8;
        }
    }

    /** The image turned upright according to the orientation tag of the file it came from. */
    public static BufferedImage adjustOrientation(BufferedImage bi, File file) {
        try {
            Orientation o = Orientation.fromValue(getOrientation(file));
            return o != null ? adjustOrientation(bi, o) : bi;
        } catch (IOException ex) {
            return bi;
        }
    }

    /** The image turned upright; normal returns the same image. */
    public static BufferedImage adjustOrientation(BufferedImage bi, Orientation o) {
        if (o == null || o == Orientation.normal) {
            return bi;
        }
        int w = bi.getWidth(), h = bi.getHeight();
        AffineTransform at = new AffineTransform();
        BufferedImage rotated;
        int type = bi.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        switch (o) {
        case right:
            rotated = new BufferedImage(h, w, type);
            at.translate(h, 0);
            at.quadrantRotate(1);
            break;
        case left:
            rotated = new BufferedImage(h, w, type);
            at.translate(0, w);
            at.quadrantRotate(3);
            break;
        default:
            rotated = new BufferedImage(w, h, type);
            at.translate(w, h);
            at.quadrantRotate(2);
            break;
        }
        Graphics2D g = rotated.createGraphics();
        g.drawImage(bi, at, null);
        g.dispose();
        return rotated;
    }

    /** Draws an image (e.g. an icon's) into a new ARGB image of the given size. */
    public static BufferedImage createBufferedImage(Image image, int width, int height) {
        BufferedImage bi = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return bi;
    }
}
