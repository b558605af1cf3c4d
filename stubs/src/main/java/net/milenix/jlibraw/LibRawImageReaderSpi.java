/*
 * Stand-in for the native LibRaw binding (net.milenix.jlibraw): an ImageIO reader for camera RAW
 * files that hands decoding to Debian's LibRaw tools (package libraw-bin: dcraw_emu, raw-identify).
 */
package net.milenix.jlibraw;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

public class LibRawImageReaderSpi extends ImageReaderSpi {

    static final String[] SUFFIXES = { "3fr", "arw", "cr2", "cr3", "crw", "dcr", "dng", "erf", "iiq", "kdc",
        "mef", "mos", "mrw", "nef", "nrw", "orf", "pef", "raf", "raw", "rw2", "rwl", "sr2", "srf", "srw", "x3f" };
    private static final Set<String> suffixSet = new HashSet<>(Arrays.asList(SUFFIXES));

    public LibRawImageReaderSpi() {
        super("LibRaw", "1.0", new String[] { "raw", "RAW" }, SUFFIXES, new String[] { "image/x-raw" },
                "net.milenix.jlibraw.LibRawImageReader", new Class<?>[] { ImageInputStream.class }, null,
                false, null, null, null, null, false, null, null, null, null);
    }

    /** True for the file extension (without dot, any case) of a RAW format LibRaw reads. */
    public static boolean isFormatSupported(String extension) {
        return suffixSet.contains(extension.toLowerCase(Locale.ROOT));
    }

    /**
     * Recognises the RAW formats that don't pass for plain TIFF: Canon CR2 and CR3, Fuji RAF,
     * Olympus ORF and Panasonic RW2. Others are found by their file extension.
     */
    @Override
    public boolean canDecodeInput(Object source) throws IOException {
        if (!(source instanceof ImageInputStream)) {
            return false;
        }
        ImageInputStream in = (ImageInputStream) source;
        byte[] head = new byte[16];
        in.mark();
        try {
            in.readFully(head);
        } catch (IOException eof) {
            return false;
        } finally {
            in.reset();
        }
        String s = new String(head, java.nio.charset.StandardCharsets.ISO_8859_1);
        return s.startsWith("FUJIFILM")
                || s.startsWith("IIRO") || s.startsWith("IIRS") || s.startsWith("MMOR")
                || s.startsWith("IIU\0")
                || (s.startsWith("II*\0") && s.startsWith("CR", 8))
                || s.startsWith("ftypcrx", 4);
    }

    @Override
    public ImageReader createReaderInstance(Object extension) {
        return new LibRawImageReader(this);
    }

    @Override
    public String getDescription(Locale locale) {
        return "Camera RAW reader (LibRaw dcraw_emu)";
    }
}
