package se.dradedex.util;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ServiceRegistry;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.SwingUtilities;

import marcoschmidt.ImageInfo;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.Sanselan;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.VideoProcessor;
import se.dradedex.tags.Element;
import se.dradedex.tags.Elements;

/**
 * Contains static methods for loading images and creating iterators over supported image files.
 * No instances of this class should be created, just use its method statically.
 */
public class FileFilters {

    public static final String MEDIA_FILE = "Media file";
    public static final String FLASH_VIDEO = "Flash Video";
    public static final String AUDIO_FILE = "Audio file";
    public static final String WEB_PAGE_TEMPLATE = "Web page template";
    public static final String WEB_LOCATION = "Web Location";

    // Standard image formats that we handle directly (not by Image IO)
    private final static Set<String> classicTypes = new HashSet<String>();

    // Image formats that we handle by Image IO
    private final static Set<String> imageIOTypes = new HashSet<String>();

    // Image formats that we handle by Sanselan
    private final static Set<String> sanselanTypes = new HashSet<String>();

    static {
        classicTypes.add("jpg");
        classicTypes.add("jpeg");
        classicTypes.add("jpe");
        classicTypes.add("gif");
        classicTypes.add("png");

        // Captures only the suffixes of plugins registered at class load time. Plugins added later
        // are not counted as supported.
        String[] types = ImageIO.getReaderFileSuffixes();
        imageIOTypes.addAll(Arrays.asList(types));
        imageIOTypes.add("mpo");

        sanselanTypes.add("tiff");
        sanselanTypes.add("tif");
        sanselanTypes.add("psd");
        sanselanTypes.add("pnm");
        sanselanTypes.add("pgm");
        sanselanTypes.add("pbm");
        sanselanTypes.add("ppm");

        // Runs at class load, so every reader lookup made through this class already sees the
        // standard JPEG reader before the CMYK one.
        reorderImageReaders();
    }

    public static void saveJPEG(BufferedImage img, File file, AlbumBean engine) throws IOException {
        saveJPEG(img, file, engine, null);
    }

    public static void saveJPEG(BufferedImage img, File file, AlbumBean engine, IIOMetadata metaData) throws IOException {
        // Quality is a percent; for example 85 becomes 0.85f.
        saveJPEG(img, file, engine, metaData, engine.getQualityPercent() / 100f);
    }

    /*
     * Save a buffered image using the usual ImageIO methods. The meta data is being replaced by
     * the specified meta data and the encoding in that meta data will be applied to plain JPEGs
     * (progressiveness and Huffman optimization).
     * You can skip the copying of meta data by providing null for this parameter.
     */
    public static byte[] saveJPEG(BufferedImage img, File file, AlbumBean engine, IIOMetadata metaData, float compressionQuality) throws IOException {
        // The format comes from the file's extension in lower case. When there is no file, "jpeg"
        // is used and the bytes are returned.
        return saveImage(img, file, file != null ? IO.extensionOf(file).toLowerCase() : "jpeg", engine, metaData, compressionQuality);
    }

    public static byte[] saveImage(BufferedImage img, File file, String formatName, AlbumBean engine, IIOMetadata metaData) throws IOException {
        return saveImage(img, file, formatName, engine, metaData, engine.getQualityPercent() / 100f);
    }

    /*
     * Save a buffered image using the usual ImageIO methods. For JPEG format you can
     * optionally also set the meta data and the encoding in that meta data will be applied to
     * plain JPEGs (progressiveness and Huffman optimization). Just pass null for meta data if you don't need it.
     * Returns a byte[] with the encoded content if file is null, otherwise null.
     */
    public static byte[] saveImage(BufferedImage img, File file, String formatName, AlbumBean engine, IIOMetadata metaData, float compressionQuality) throws IOException {
        // An existing target file is deleted before anything is written.
        if (file != null && file.exists()) {
            file.delete();
        }
        formatName = formatName.toLowerCase();
        // Every format except PNG is flattened onto the album's background color when the image
        // has transparency. The copy is TYPE_INT_BGR, which has no alpha.
        if (!"png".equals(formatName) && img.getTransparency() != Transparency.OPAQUE) {
            BufferedImage bi = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_BGR);
            Graphics2D g = bi.createGraphics();
            g.drawImage(img, 0, 0, engine.getImageBackgroundColor(), null);
            g.dispose();
            img = bi;
        }

        Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName(formatName);
        ImageWriter iw;
        while (it.hasNext()) {
            iw = it.next();
            ImageWriteParam param = iw.getDefaultWriteParam();

            // With progressive mode on, writers that cannot write progressive are passed over
            // while another writer remains. The last writer is used whatever it supports.
            if (engine.isProgressiveMode() && !param.canWriteProgressive() && it.hasNext()) {
                // Try for a plugin that supports progressive format
                continue;
            }

            // Compression and progressive settings are applied to every format except PNG.
            if (!"png".equals(formatName)) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(compressionQuality);
                if (engine.isProgressiveMode() && param.canWriteProgressive()) {
                    param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
                }
            }

            ByteArrayOutputStream bos = null;
            final ImageOutputStream ios;
            if (file != null) {
                ios = ImageIO.createImageOutputStream(file);
                if (ios == null) {
                    throw new IOException("Can't write to image file " + file.getAbsolutePath());
                }
            } else {
                bos = new ByteArrayOutputStream();
                ios = ImageIO.createImageOutputStream(bos);
            }

            iw.setOutput(ios);
            if (metaData != null) {
                // Huffman optimization is enabled only when metadata is supplied.
                ImageTypeSpecifier type = ImageTypeSpecifier.createFromRenderedImage(img);
                IIOMetadata metaDefault = iw.getDefaultImageMetadata(type, param);
                Node sofDefault = lookupNode(metaDefault, "sof");
                replaceSOFMarker(metaData, sofDefault);
                // Huffman tables optimization
                if (param instanceof JPEGImageWriteParam) {
                    ((JPEGImageWriteParam) param).setOptimizeHuffmanTables(true);
                }
            }
            try {
                iw.write(null, new IIOImage(img, null, metaData), param);
            } finally {
                iw.dispose();
                ios.close();
            }
            // Only the first usable writer writes. The result is null when a file was given or
            // when no writer exists for the format.
            return bos != null ? bos.toByteArray() : null;
        }
        return null;
    }

    /*
     * Check if the supplied file is a JPEG image file or not, simply by looking at the extension.
     */
    public static boolean isJPEGImage(File f) {
        // ".jpe" is not counted here, even though classicTypes includes it.
        String name = f.getName().toLowerCase();
        return name.endsWith(".jpg") || name.endsWith(".jpeg");
    }

    /*
     * Get the meta data for the supplied file, or null if no reader for it can be found.
     */
    public static IIOMetadata getMetaData(File file) throws IOException {
        IIOMetadata meta = null;
        try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
            Iterator it = getImageReaders(IO.extensionOf(file), iis);
            if (it.hasNext()) {
                ImageReader ir = (ImageReader) it.next();
                ir.setInput(iis);
                try {
                    meta = ir.getImageMetadata(ir.getMinIndex());
                } catch (IOException ex) {
                    // Some cameras write malformed JPEG files where the first "meta data segment" is missing and instead the
                    // "image segment" comes first. We'll try to add the needed header before meta data here.
                    if (ex.getMessage() != null && ex.getMessage().endsWith("without prior JFIF!")) {
                        // The retry only happens for this one message. Any other IOException from
                        // reading metadata is swallowed and leaves meta null. The retry reuses the
                        // same reader on a freshly opened, patched stream of the same file.
                        try (FileInputStream fis = new FileInputStream(file);
                             ImageInputStream iis2 = ImageIO.createImageInputStream(new PatchInputStream(new BufferedInputStream(fis)))) {
                            ir.setInput(iis2);
                            meta = ir.getImageMetadata(ir.getMinIndex());
                        }
                    }
                }
            }
            return meta;
        }
    }

    public static boolean isFileSupported(File file) {

        if (file.isDirectory()) {
            return false;
        }

        String extension = getExtensionOf(file);

        // Directories are never supported. Supported means the extension is in any of the three
        // sets.
        return classicTypes.contains(extension) ||
                imageIOTypes.contains(extension) ||
                sanselanTypes.contains(extension);
    }

    /**
     * Returns true if the image has an icon, i.e. if it is file but not an image
     */
    public static boolean isMediaFile(File file) {
        // Directories have an icon but are not media files.
        boolean mediaFile = hasIcon(file);
        if (file.isDirectory()) {
            return false;
        } else {
            return mediaFile;
        }
    }

    public static String getFileCategory(File f) {
        FileType type = (FileType) getOtherTypes().get(getExtensionOf(f));
        if (type != null) {
            return type.name;
        } else {
            return null;
        }
    }

    public static FileType getFileType(File f) {
        return (FileType) getOtherTypes().get(getExtensionOf(f));
    }

    public static boolean hasIcon(File file) {
        if (file.isDirectory()) {
            return true;
        }

        // Supported images never use an icon.
        if (isFileSupported(file)) {
            return false;
        }

        String ext = getExtensionOf(file);
        return getOtherTypes().containsKey(ext) ||
                VideoProcessor.createInstance(null).isFormatSupported(ext);
    }

    public static File getIconFor(File f) {
        return getIconFor(f, null);
    }

    /*
     * Get the icon file for the file file. If a file type for the file can't be found, this
     * method will return null.
     * Use the specified engine's skin folder first for the icon image or look in system folder if not found there.
     */
    public static File getIconFor(File f, AlbumBean engine) {
        Config c = Config.getConfig();

        String ext;
        if (f.isDirectory()) {
            ext = FOLDER_KEY;
        } else {
            ext = getExtensionOf(f);
        }
        FileType ft = (FileType) getOtherTypes().get(ext);
        if (ft == null) {
            return null;
        }

        // Icons are looked up in the engine's style folder, then in its srcResDir. The program's
        // res folder is the final fallback and is returned without an existence check.
        if (engine != null) {
            File skinDir = engine.skinDir;
            File stylesDir = new File(skinDir, "styles");
            File styleDir = new File(stylesDir, IO.baseName(engine.getStyle()));
            File iconFile = new File(styleDir, ft.icon);
            if (iconFile.exists()) {
                return iconFile;
            }
            iconFile = new File(engine.srcResDir, ft.icon);
            if (iconFile.exists()) {
                return iconFile;
            }
        }
        return new File(c.progDir, "res/" + ft.icon);
    }

    public static String getExtensionOf(File f) {
        if (f == null) {
            throw new RuntimeException("File can't be null!");
        }
        String name = f.getName();
        // The last dot counts, so "a.tar.gz" gives "gz". Without a dot, substring(length) gives
        // "", and a name ending in '.' also gives "".
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex == -1) {
            dotIndex = name.length() - 1;
        }
        return name.substring(dotIndex + 1).toLowerCase();
    }

    private static final int STANDARD_SCALE_MODIFIER = 1;
    private static final int STANDARD_SUBSAMPLING = 1;

    private static BufferedImage ensureBuffered(Image img, int iw, int ih) {
        if (img instanceof BufferedImage) {
            return (BufferedImage) img;
        }
        BufferedImage bi = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_BGR);
        Graphics2D g = bi.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return bi;
    }

    private static void fixDHTNode(Node root) {
        Node lastChild = root.getLastChild(); // marker sequence
        NodeList nl = lastChild.getChildNodes();
        Node n;
        // Walks backwards so that removing a dht node does not shift the indices still to be
        // visited.
        for (int i = nl.getLength() - 1; i >= 0; i--) {
            n = nl.item(i);
            if (n.getNodeName().equals("dht")) {
                Node dht = n;
                NodeList dhtables = dht.getChildNodes();
                if (dhtables.getLength() < 1) {
                    // If there are no dhtable elements in a DHT node, there will
                    // be trouble.  This can happen (though it shouldn't) if all
                    // DHT marker segments read from the source are malformed.
                    dht.getParentNode().removeChild(dht);
                } else {
                    // If there are too many dhtable elements in a DHT node,
                    // there will be trouble.  A JPEG would only use 1 DHT node
                    // to define up to 4 tables at a time, so prune any extras
                    // before attempting to write.  This can happen if there
                    // were multiple DHT nodes that all still had the same tables
                    // defined separately in them.
                    while (dhtables.getLength() > 4) {
                        // Removing index 4 repeatedly keeps the first four tables and drops every
                        // later one in order.
                        dht.removeChild(dhtables.item(4));
                    }
                }
            }
        }
    }

    /**
     * raw is only set on the ImageIO path of getBasicImageInfo.
     */
    public static class BasicImageInfo {
        public int width;
        public int height;
        public String formatName;
        private boolean raw;

        public Dimension getSize() {
            return new Dimension(width, height);
        }

        public boolean isRaw() {
            return raw;
        }

        public void setRaw(boolean raw) {
            this.raw = raw;
        }

        @Override
        public String toString() {
            return "BasicImageInfo{" +
                    "width=" + width +
                    ", height=" + height +
                    ", formatName=" + formatName +
                    ", raw=" + raw +
                    '}';
        }
    }

    private static ImageInfo getImageInfo(File file) throws IOException {
        ImageInfo ii = new ImageInfo();
        // The stream is closed before returning. ii keeps the values it parsed. check() returning
        // false means the content was not recognized.
        FileInputStream fis = new FileInputStream(file);
        try {
            ii.setCollectComments(false);
            ii.setInput(fis); // You can supply any InputStream
            if (!ii.check()) {
                throw new IOException(Msg.get("engine.unsupportedFileFormatError") + file.getName());
            }
        } finally {
            fis.close();
        }
        return ii;
    }

    /**
     * Synchronized on the class, so only one call runs at a time across all threads. Each failure
     * is rethrown wrapped with the file name. IOExceptions raised inside are wrapped once more by
     * the outer catch.
     */
    public synchronized static BasicImageInfo getBasicImageInfo(File f) throws IOException {
        try {
            BasicImageInfo info = new BasicImageInfo();
            String ext = IO.extensionOf(f).toLowerCase();
            if (ext.equals("gif")) {
                // Use the MarcoSchmidt library to parse GIF files.
                ImageInfo ii = getImageInfo(f);
                info.width = ii.getWidth();
                info.height = ii.getHeight();
                info.formatName = ii.getFormatName();
                return info;
            } else if (!sanselanTypes.contains(ext)) {
                ImageInputStream iis = new FileImageInputStream(f);
                try {
                    Iterator<ImageReader> it = getImageReaders(IO.extensionOf(f), iis);
                    ImageReader reader;
                    while (it.hasNext()) {
                        reader = it.next();
                        if ("net.milenix.jlibraw.LibRawImageReader".equals(reader.getClass().getName())) {
                            // The raw flag is set before the reader is used. If that reader then
                            // fails, the exception propagates instead of the next reader being
                            // tried.
                            info.setRaw(true);
                        }

                        if ("org.monte.media.jpeg.CMYKJPEGImageReader".equals(reader.getClass().getName())) {
                            // Skip the bundled CMYK JPEG reader
                            continue;
                        }
                        // Only the first reader that is not skipped is used. Its exceptions are
                        // not caught here. Metadata is ignored and the stream is read forward
                        // only, since just the size and format are needed.
                        reader.setInput(iis, true, true);

                        int minIndex = reader.getMinIndex();
                        info.width = reader.getWidth(minIndex);
                        info.height = reader.getHeight(minIndex);
                        info.formatName = reader.getFormatName();
                        reader.dispose();
                        return info;
                    }
                } finally {
                    if (iis != null) {
                        iis.close();
                    }
                }
                // Reached when no reader exists or every reader was skipped.
                throw new IOException("Unsupported file format for " + f);
            } else {
                try {
                    org.apache.sanselan.ImageInfo sImageInfo = Sanselan.getImageInfo(f);
                    if (sImageInfo == null) {
                        throw new IOException("Unsupported file format for " + f);
                    }
                    info.width = sImageInfo.getWidth();
                    info.height = sImageInfo.getHeight();
                    info.formatName = sImageInfo.getFormatName();
                    return info;
                } catch (ImageReadException ex) {
                    throw new IOException(ex);
                }
            }
        } catch (RuntimeException ex) {
            throw new RuntimeException("Unexpected error processing " + f, ex);
        } catch (IOException ex) {
            throw new IOException("Error reading file information for " + f, ex);
        }
    }

    /**
     * Reads the buffered image, using the file type's icon for unsupported files
     *
     * @throws IOException if image can not be loaded
     */
    public static BufferedImage loadImage(File file, AlbumBean engine) throws IOException {
        // .thm files are always read as images. Other unsupported files load their type's icon
        // instead of their own content.
        if (!getExtensionOf(file).equals("thm") && !isFileSupported(file)) {
            // Use the file type's icon if we don't support the image.
            file = getIconFor(file, engine);
        }
        return loadImage(file, STANDARD_SUBSAMPLING);
    }

    /**
     * @throws IOException if file can not be loaded
     */
    public static BufferedImage loadImage(File file) throws IOException {
        return loadImage(file, STANDARD_SUBSAMPLING);
    }

    /**
     * Readers are looked up by suffix first, and the suffix lookup is skipped for an empty suffix.
     * When no reader matches, they are chosen by sniffing input. The readers are collected into a
     * list, so the returned iterator does not depend on the registry.
     */
    public static Iterator<ImageReader> getImageReaders(String fileSuffix, Object input) {
        List<ImageReader> readers = new ArrayList<ImageReader>();
        Iterator<ImageReader> it = null;
        if (fileSuffix.length() > 0) {
            it = ImageIO.getImageReadersBySuffix(fileSuffix);
        }
        // If no readers for the specific suffix found, try all possible readers
        if (it == null || !it.hasNext()) {
            it = ImageIO.getImageReaders(input);
        }

        while (it.hasNext()) {
            ImageReader r = it.next();
            readers.add(r);
        }
        return readers.iterator();
    }


    /**
     * Loads a buffered image given a subsampling parameter.
     *
     * @param file           file to load
     * @param subsampling    subsampling level
     */
    public static BufferedImage loadImage(File file, int subsampling) throws IOException {
        return loadImage(file, subsampling, null);
    }

    /**
     * Loads a buffered image given a subsampling parameter.
     *
     * @param file           file to load
     * @param subsampling    subsampling level
     * @param param          Param to use
     */
    public static BufferedImage loadImage(File file, int subsampling, ImageReadParam param) throws IOException {
        BufferedImage im = doLoadImage(file, subsampling, param);
        if (!Config.getConfig().isUnifyColorModel()) {
            return im;
        }
        return unifyColorModel(im);
    }

    static BufferedImage unifyColorModel(BufferedImage img) {
        // Check if we have to unify color model
        int type = img.getType();
        switch (type) {
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
                // Already in a unified color model
                return img;
            default:
        }
        int iw = img.getWidth();
        int ih = img.getHeight();
        // Opaque images become TYPE_3BYTE_BGR and all others TYPE_4BYTE_ABGR. The two target types
        // are returned unchanged.
        int newType = img.getTransparency() == BufferedImage.OPAQUE ?
                BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_4BYTE_ABGR;
        BufferedImage bi = new BufferedImage(iw, ih, newType);
        Graphics2D g = bi.createGraphics();
        // On Mac, draw with one extra row
        if (Platform.isMac()) {
            // The image is scaled to one row taller than the target. The target has only ih rows,
            // so the last drawn row is clipped.
            g.drawImage(img, 0, 0, iw, ih + 1, null);
        } else {
            g.drawImage(img, 0, 0, null);
        }
        // The source is flushed, so the caller should use the returned image from here on.
        img.flush();
        g.dispose();
        return bi;
    }

    private static BufferedImage doLoadImage(File file, int subsampling, ImageReadParam param) throws IOException {
        ImageReader reader = null;
        ImageInputStream iis = null;
        try {
            String ext = IO.extensionOf(file).toLowerCase();
            iis = ImageIO.createImageInputStream(file);
            Iterator<ImageReader> it = getImageReaders(ext, iis);
            while (it.hasNext()) {
                try {
                    if (reader != null) {
                        reader.dispose(); // Dispose the previous reader
                    }
                    reader = it.next();
                    MileNix.logger.finer("Trying " + reader + " for " + file);
                    reader.setInput(iis, true, true);
                    // Skip the standard JPEG reader for images whose raw type has 4 components
                    if (reader.getClass().getName().equals("com.sun.imageio.plugins.jpeg.JPEGImageReader")) {
                        ImageTypeSpecifier raw = reader.getRawImageType(reader.getMinIndex());
                        if (raw != null && raw.getNumComponents() == 4) {
                            continue;
                        }
                    }

                    // When the caller passes null, the first reader tried creates the param and it
                    // is reused for every later reader. A caller's own param is modified in place,
                    // both its subsampling and its destination type.
                    if (param == null) {
                        param = reader.getDefaultReadParam();
                    }
                    // The same factor applies on both axes with no offset. A value of 2 reads
                    // every second pixel in each direction, about a quarter of the pixels.
                    param.setSourceSubsampling(subsampling, subsampling, 0, 0);
                    Iterator i = reader.getImageTypes(0);
                    while (i.hasNext()) {
                        ImageTypeSpecifier type = (ImageTypeSpecifier) i.next();
                        // Picks the first sRGB destination type offered for image 0. If none is
                        // offered, the reader's default destination is used.
                        if (type.getColorModel().getColorSpace().isCS_sRGB()) {
                            param.setDestinationType(type);
                            break;
                        }
                    }
                    return reader.read(0, param);
                } catch (Throwable ex) {
                    // Try the next reader; report the failure in debug mode
                    if (Config.getConfig().isDebugMode()) {
                        final Throwable th = ex;
                        // The report is posted to the event dispatch thread, so it prints after
                        // this method has moved on.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                System.err.println("For image: " + file.getAbsolutePath());
                                th.printStackTrace(System.err);
                            }
                        });
                    }
                }
            }
            // If we haven't succeeded to read the image yet, we try using
            // Sanselan or the classic loader.
            if (sanselanTypes.contains(ext)) {
                return Sanselan.getBufferedImage(file);
            } else {
                try {
                    // Looked up by name at run time, so this class compiles and loads without
                    // ClassicFileFilters. Any failure there, including a missing class, ends as an
                    // IOException.
                    Class c = Class.forName("se.dradedex.util.ClassicFileFilters");
                    Method m = c.getMethod("classicLoad", new Class[]{File.class});
                    return (BufferedImage) m.invoke(null, new Object[]{file});
                } catch (Throwable t) {
                    throw new IOException("Error reading " + file, t);
                }
            }
        } catch (ImageReadException ex) {
            throw new IOException(ex);
        } finally {
            if (reader != null) {
                reader.dispose();
            }
            if (iis != null) {
                iis.close();
            }
        }
    }

    public static int calculateSubsamplingByScale(BasicImageInfo info, Dimension imageDim) {
        return calculateSubsamplingByScale(info, imageDim, STANDARD_SCALE_MODIFIER);
    }

    /**
     * Returns an appropriate subsampling factor for reading an image to the given dimension without
     * reading the entire image. The "subsampling" system property overrides the calculation.
     */
    public static int calculateSubsamplingByScale(BasicImageInfo info, Dimension imageDim, int scaleModifier) {
        if (System.getProperty("subsampling") != null) {
            // A set "subsampling" property wins over any image size. A non-numeric value throws
            // NumberFormatException.
            return Integer.parseInt(System.getProperty("subsampling"));
        }

        // Integer division per axis, taking the smaller ratio. Example: a 6000x4000 image read for
        // 1500x1000 gives min(4, 4) = 4. Since 24,000,000 pixels is below 52,428,800, the
        // scaleModifier then lowers it to 3.
        int scale = Math.min(info.width / imageDim.width, info.height / imageDim.height);

        // Reduce the subsampling for smaller images
        if (info.width * info.height < 50 * 1024 * 1024) {
            scale -= scaleModifier;
        }
        // Subsampling is at least 1
        if (scale < 1) {
            // Never below 1; 1 means every pixel is read.
            scale = 1;
        }
        return scale;
    }

    /**
     * Describes an entry from filetypes.xml. One instance is shared by all extensions of a type.
     * mimeType is null for the folder entry.
     */
    public static class FileType {
        public String name;
        public String icon;
        public String mimeType;

        public FileType(String name, String iconName, String mimeType) {
            this.name = name;
            this.icon = iconName;
            this.mimeType = mimeType;
        }

        public String toString() {
            return "{Name=" + name + " icon=" + icon + " mimeType=" + mimeType + "}";
        }
    }

    private static Map<String, FileType> otherTypes;
    private static final String FOLDER_KEY = "folder";

    static Map getOtherTypes() {
        if (otherTypes != null) {
            return otherTypes;
        }
        // Filled once, on first use. If reading or parsing fails, the stack trace is printed and
        // whatever entries were added so far stay in use; the file is never read again.
        otherTypes = new HashMap<String, FileType>();
        try {
            Config c = Config.getConfig();
            String content = IO.readTextFile(new File(c.progDir, "system/filetypes.xml"));
            content = Elements.stripComments(content);
            Element e;
            String docrest = content;
            e = Elements.getElementByName("filetypes", docrest, false);
            if (e != null) {
                // The folder entry exists only when a filetypes element is found. Its icon
                // defaults to folder.png.
                otherTypes.put(FOLDER_KEY, new FileType("Folder", e.getAttribute("foldericon", "folder.png"), null));
            }
            while ((e = Elements.getElementByName("type", docrest, false)) != null) {
                FileType ft = new FileType(e.getAttribute("name"), e.getAttribute("icon"), e.getAttribute("mimeType"));
                Element z;
                String extrest = e.getContent().toString();
                while ((z = Elements.getElementByName("ext", extrest, false)) != null) {
                    // Keys are stored as written in the file, while lookups use lower-case
                    // extensions, so only lower-case entries match. A later duplicate extension
                    // replaces the earlier mapping.
                    otherTypes.put(z.getContent().toString(), ft);
                    extrest = z.getPostElement().toString();
                }
                docrest = e.getPostElement().toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
        return otherTypes;
    }

    // for JPEGs only
    private static boolean replaceSOFMarker(IIOMetadata meta, Node sof) throws IIOInvalidTreeException {
        String format = meta.getNativeMetadataFormatName();
        Node root = meta.getAsTree(format);
        Node backup = meta.getAsTree(format);
        Node markerSequence = lookupNode(root, "markerSequence");
        if (markerSequence == null) {
            return false;
        }
        Node sofOld = lookupNode(markerSequence, "sof");
        if (sofOld != null) {
            markerSequence.removeChild(sofOld);
        }
        // The SOF taken from the writer's default metadata replaces any old one and is appended at
        // the end of the marker sequence. The frame header then describes the image actually being
        // written.
        markerSequence.appendChild(sof);
        try {
            fixDHTNode(root);
            meta.setFromTree(format, root);
        } catch (IIOInvalidTreeException e) {
            fixDHTNode(backup);
            meta.setFromTree(format, backup);
            return false;
        }
        return true;
    }

    private static Node lookupNode(IIOMetadata meta, String name) {
        String format = meta.getNativeMetadataFormatName();
        Node root = meta.getAsTree(format);
        return lookupNode(root, name);
    }

    /**
     * Depth-first search: a node, then its children, then its following siblings. It returns the
     * first node whose name matches.
     */
    private static Node lookupNode(Node n, String name) {
        if (n == null) {
            return null;
        }
        if (name.equals(n.getNodeName())) {
            return n;
        }
        Node res = lookupNode(n.getFirstChild(), name);
        if (res != null) {
            return res;
        }
        return lookupNode(n.getNextSibling(), name);
    }

    /* Input stream that will add some JFIF data necessary to make a broken JPEG file readable in the
     * Java load routines. Some cameras produce files where the JFIF-block is missing.
     */

    private static class PatchInputStream extends FilterInputStream {
        /**
         * Eighteen bytes injected after the stream's first two bytes. The array holds ints so each
         * value can be returned from read() unchanged, with no sign extension of the values above
         * 0x7f.
         */
        private static final int[] JFIF = new int[]{0xff, 0xe0, 0x00, 0x10, 0x4a, 0x46, 0x49, 0x46, 0x00, 0x01, 0x02, 0x00, 0x00, 0x01, 0x00, 0x01, 0x00, 0x00};

        public PatchInputStream(InputStream in) {
            super(in);
        }

        int position = 0;

        /**
         * Bytes 0 and 1 come from the wrapped stream, positions 2 to 19 come from JFIF, and from
         * position 20 on the wrapped stream resumes with its own third byte. So the patched stream
         * is 18 bytes longer than the file. position counts bytes handed out, injected ones
         * included.
         */
        public int read() throws IOException {
            int result;
            if (position < 2) {
                result = in.read();
            } else if (position < 2 + JFIF.length) {
                result = JFIF[position - 2];
            } else {
                result = in.read();
            }
            position++;
            return result;
        }

        /**
         * Built on the single-byte read() so injected bytes land in the right place. It returns
         * the number of bytes stored, which can be fewer than len at end of stream. It returns -1
         * only when end of stream is hit before any byte was stored.
         */
        public int read(byte[] b, int off, int len) throws IOException {
            int max = off + len;
            int bi;
            int bytesread = 0;
            for (int i = off; i < max; i++) {
                bi = read();
                if (bi != -1) {
                    b[i] = (byte) bi;
                    bytesread++;
                } else {
                    if (bytesread == 0) {
                        bytesread = -1;
                    }
                    break;
                }
            }
            return bytesread;
        }
    }

    /**
     * Orders the standard JPEG reader before the CMYK JPEG reader.
     */
    public static void reorderImageReaders() {
        IIORegistry registry = IIORegistry.getDefaultInstance();
        // Only providers that list "JPEG" among their format names are visited. Every such
        // provider except the CMYK one is treated as standard, so with several of them the last
        // one iterated is ordered ahead of the CMYK reader.
        Iterator providers = registry.getServiceProviders(ImageReaderSpi.class, new JPEGFilter(), true);
        ImageReaderSpi standardJPEGReaderSPI = null;
        ImageReaderSpi cmykJPEGReaderSPI = null;

        while (providers.hasNext()) {
            ImageReaderSpi readerSPI = (ImageReaderSpi) providers.next();
            if (readerSPI.getPluginClassName().equals("org.monte.media.jpeg.CMYKJPEGImageReader")) {
                cmykJPEGReaderSPI = readerSPI;
            } else {
                standardJPEGReaderSPI = readerSPI;
            }
        }

        if (standardJPEGReaderSPI != null && cmykJPEGReaderSPI != null) {
            // The reverse ordering is removed first so that setting the new one cannot leave both
            // directions registered.
            registry.unsetOrdering(ImageReaderSpi.class, cmykJPEGReaderSPI, standardJPEGReaderSPI);
            registry.setOrdering(ImageReaderSpi.class, standardJPEGReaderSPI, cmykJPEGReaderSPI);
        }
    }

    private static class JPEGFilter implements ServiceRegistry.Filter {
        public boolean filter(Object provider) {
            if (!(provider instanceof ImageReaderSpi)) {
                return false;
            }
            ImageReaderSpi readerSPI = (ImageReaderSpi) provider;
            String[] formatNames = readerSPI.getFormatNames();
            for (String formatName : formatNames) {
                if (formatName.equalsIgnoreCase("JPEG")) {
                    return true;
                }
            }
            return false;
        }
    }
}
