package se.dradedex.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.ImageIcon;

/**
 * Reading parts of JPEG files.
 */
public class JPEGUtil {

    /**
     * The EXIF thumbnail of a JPEG file. The offset is taken as a position in the file; if no JPEG
     * starts there it is taken, as the EXIF tag stores it, relative to the TIFF header of the
     * file's EXIF segment.
     *
     * @throws IOException when no JPEG thumbnail is found at the offset
     */
    public static ImageIcon getEmbeddedThumbnail(File file, int offset, int length) throws IOException {
        if (length <= 0) {
            throw new IOException("No thumbnail in " + file);
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] bytes = read(raf, offset, length);
            if (!isJpeg(bytes)) {
                bytes = read(raf, tiffHeaderPosition(raf) + offset, length);
            }
            if (!isJpeg(bytes)) {
                throw new IOException("No thumbnail at offset " + offset + " in " + file);
            }
            ImageIcon ii = new ImageIcon(bytes);
            if (ii.getIconWidth() <= 0) {
                throw new IOException("Unreadable thumbnail in " + file);
            }
            return ii;
        }
    }

    private static byte[] read(RandomAccessFile raf, long offset, int length) throws IOException {
        if (offset < 0 || offset + length > raf.length()) {
            return new byte[0];
        }
        byte[] bytes = new byte[length];
        raf.seek(offset);
        raf.readFully(bytes);
        return bytes;
    }

    private static boolean isJpeg(byte[] b) {
        return b.length > 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8;
    }

    // Walks the JPEG segments up to the APP1 "Exif\0\0" one; the TIFF header follows its 6 bytes.
    private static long tiffHeaderPosition(RandomAccessFile raf) throws IOException {
        raf.seek(2);
        while (raf.getFilePointer() + 4 < raf.length()) {
            int marker = raf.readUnsignedShort();
            int size = raf.readUnsignedShort();
            long start = raf.getFilePointer();
            if (marker == 0xFFE1) {
                byte[] id = new byte[6];
                raf.readFully(id);
                if (id[0] == 'E' && id[1] == 'x' && id[2] == 'i' && id[3] == 'f' && id[4] == 0) {
                    return start + 6;
                }
            }
            if ((marker & 0xFF00) != 0xFF00 || marker == 0xFFDA) {
                break;
            }
            raf.seek(start + size - 2);
        }
        throw new IOException("No EXIF segment");
    }
}
