/*
 * Stand-in for the native LibRaw binding (net.milenix.jlibraw): an ImageIO reader for camera RAW
 * files that hands decoding to Debian's LibRaw tools (package libraw-bin: dcraw_emu, raw-identify).
 */
package net.milenix.jlibraw;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.IIOException;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads a RAW file by running dcraw_emu on it, which writes the developed picture as 8 bit PPM
 * to its standard output. The size comes from raw-identify. The input stream is copied to a
 * temporary file first, as the tools read files.
 */
public class LibRawImageReader extends ImageReader {

    private static final Pattern OUTPUT_SIZE = Pattern.compile("Output size:\\s*(\\d+)\\s*x\\s*(\\d+)");
    private static final Pattern FLIP = Pattern.compile("(?i)flip:\\s*(\\d+)");
    private static final long TIMEOUT_SECONDS = 120;

    private File rawFile;
    private long start;
    private int width = -1, height = -1;

    public LibRawImageReader(ImageReaderSpi spi) {
        super(spi);
    }

    @Override
    public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
        super.setInput(input, seekForwardOnly, ignoreMetadata);
        forget();
        try {
            start = input instanceof ImageInputStream ? ((ImageInputStream) input).getStreamPosition() : 0;
        } catch (IOException ex) {
            start = 0;
        }
    }

    @Override
    public int getNumImages(boolean allowSearch) {
        return 1;
    }

    @Override
    public int getWidth(int imageIndex) throws IOException {
        identify(imageIndex);
        return width;
    }

    @Override
    public int getHeight(int imageIndex) throws IOException {
        identify(imageIndex);
        return height;
    }

    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException {
        checkIndex(imageIndex);
        return Collections.singletonList(ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_3BYTE_BGR)).iterator();
    }

    @Override
    public ImageReadParam getDefaultReadParam() {
        return new RAWImageReadParam();
    }

    @Override
    public IIOMetadata getStreamMetadata() {
        return null;
    }

    @Override
    public IIOMetadata getImageMetadata(int imageIndex) throws IOException {
        checkIndex(imageIndex);
        return null;
    }

    @Override
    public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException {
        // Only the source subsampling factors of the param are used; the source region,
        // subsampling offsets and destination settings are ignored, whereas ImageIO's ImageReader
        // contract has read apply them.
        checkIndex(imageIndex);
        RAWImageReadParam raw = param instanceof RAWImageReadParam ? (RAWImageReadParam) param : new RAWImageReadParam();
        int sx = param == null ? 1 : param.getSourceXSubsampling();
        int sy = param == null ? 1 : param.getSourceYSubsampling();
        List<String> cmd = new ArrayList<>();
        cmd.add("dcraw_emu");
        // Half size is developed straight from the sensor data and is twice as fast; it is enough
        // when every second pixel would be dropped anyway.
        boolean half = sx >= 2 && sy >= 2;
        if (half) {
            cmd.add("-h");
        }
        cmd.add(raw.isCameraWhiteBalance() ? "-w" : "-a");
        cmd.add("-b");
        cmd.add(String.valueOf(raw.getBrightness()));
        cmd.add("-H");
        cmd.add(String.valueOf(raw.getHighlightMode()));
        cmd.add("-Z");
        cmd.add("-");
        cmd.add(source().getAbsolutePath());
        // There is no clearAbortRequest call here, and abortRequested is never polled during the
        // read, so ImageReader.abort does not stop a read under way, unlike ImageIO readers that
        // follow its advice.
        processImageStarted(imageIndex);
        BufferedImage full = run(cmd, this::readPPM);
        BufferedImage result = subsample(full, half ? sx / 2 : sx, half ? sy / 2 : sy);
        processImageComplete();
        return result;
    }

    @Override
    public void reset() {
        super.reset();
        forget();
    }

    @Override
    public void dispose() {
        forget();
    }

    private void checkIndex(int imageIndex) {
        if (imageIndex != 0) {
            throw new IndexOutOfBoundsException("A RAW file holds one picture: " + imageIndex);
        }
    }

    private void forget() {
        if (rawFile != null) {
            rawFile.delete();
            rawFile = null;
        }
        width = height = -1;
    }

    /** The input as a file the tools can read. */
    private File source() throws IOException {
        if (rawFile == null) {
            if (!(getInput() instanceof ImageInputStream)) {
                throw new IllegalStateException("No input set");
            }
            ImageInputStream in = (ImageInputStream) getInput();
            File f = File.createTempFile("libraw", ".raw");
            f.deleteOnExit();
            in.seek(start);
            try (OutputStream out = Files.newOutputStream(f.toPath())) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            rawFile = f;
        }
        return rawFile;
    }

    private void identify(int imageIndex) throws IOException {
        checkIndex(imageIndex);
        if (width >= 0) {
            return;
        }
        String info = run(List.of("raw-identify", "-v", source().getAbsolutePath()),
                in -> new String(in.readAllBytes(), StandardCharsets.UTF_8));
        Matcher m = OUTPUT_SIZE.matcher(info);
        if (!m.find()) {
            throw new IIOException("Not a RAW file LibRaw knows");
        }
        int w = Integer.parseInt(m.group(1)), h = Integer.parseInt(m.group(2));
        // The output size is given before turning: flips 5 and 6 turn by a quarter.
        Matcher f = FLIP.matcher(info);
        boolean turned = f.find() && (Integer.parseInt(f.group(1)) == 5 || Integer.parseInt(f.group(1)) == 6);
        width = turned ? h : w;
        height = turned ? w : h;
    }

    private interface OutputReader<T> {
        T read(InputStream in) throws IOException;
    }

    private static <T> T run(List<String> cmd, OutputReader<T> reader) throws IOException {
        File err = File.createTempFile("libraw", ".err");
        try {
            Process p;
            try {
                p = new ProcessBuilder(cmd).redirectError(err).start();
            } catch (IOException ex) {
                throw new IIOException(cmd.get(0) + " not found: install LibRaw's tools (libraw-bin)", ex);
            }
            T result;
            try (InputStream in = new BufferedInputStream(p.getInputStream())) {
                result = reader.read(in);
            } catch (IOException ex) {
                p.destroy();
                throw new IIOException(cmd.get(0) + " failed: " + Files.readString(err.toPath()).trim(), ex);
            }
            try {
                if (!p.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    p.destroyForcibly();
                    throw new IIOException(cmd.get(0) + " took too long");
                }
            } catch (InterruptedException ex) {
                p.destroyForcibly();
                Thread.currentThread().interrupt();
                throw new IIOException("Interrupted", ex);
            }
            if (p.exitValue() != 0) {
                throw new IIOException(cmd.get(0) + " failed: " + Files.readString(err.toPath()).trim());
            }
            return result;
        } finally {
            err.delete();
        }
    }

    /** Reads a binary 8 bit PPM (P6) into an image. */
    private BufferedImage readPPM(InputStream in) throws IOException {
        if (in.read() != 'P' || in.read() != '6') {
            throw new IIOException("dcraw_emu wrote no PPM picture");
        }
        int w = headerNumber(in), h = headerNumber(in), max = headerNumber(in);
        if (max > 255) {
            throw new IIOException("16 bit PPM is not expected");
        }
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
        byte[] data = ((DataBufferByte) im.getRaster().getDataBuffer()).getData();
        byte[] row = new byte[w * 3];
        for (int y = 0; y < h; y++) {
            int off = 0;
            while (off < row.length) {
                int n = in.read(row, off, row.length - off);
                if (n < 0) {
                    throw new IIOException("PPM picture ends early");
                }
                off += n;
            }
            int base = y * w * 3;
            for (int x = 0; x < row.length; x += 3) {
                data[base + x] = row[x + 2];
                data[base + x + 1] = row[x + 1];
                data[base + x + 2] = row[x];
            }
            processImageProgress(100f * (y + 1) / h);
        }
        return im;
    }

    /** The next number of a PPM header, skipping white space and # comments. */
    private static int headerNumber(InputStream in) throws IOException {
        int c = in.read();
        while (c == '#' || Character.isWhitespace(c)) {
            if (c == '#') {
                while (c != '\n' && c != -1) {
                    c = in.read();
                }
            }
            c = in.read();
        }
        int n = 0;
        if (c < '0' || c > '9') {
            throw new IIOException("Bad PPM header");
        }
        while (c >= '0' && c <= '9') {
            n = n * 10 + (c - '0');
            c = in.read();
        }
        return n;
    }

    private static BufferedImage subsample(BufferedImage im, int sx, int sy) {
        if (sx <= 1 && sy <= 1) {
            return im;
        }
        sx = Math.max(1, sx);
        sy = Math.max(1, sy);
        int w = (im.getWidth() + sx - 1) / sx, h = (im.getHeight() + sy - 1) / sy;
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out.setRGB(x, y, im.getRGB(x * sx, y * sy));
            }
        }
        return out;
    }
}
