package se.dradedex.milenix;

import com.adobe.xmp.XMPException;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDescriptor;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.iptc.IptcDirectory;
import com.drew.metadata.xmp.XmpDirectory;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.script.ScriptException;

import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterRenderer;
import net.milenix.metadata.exif.ExtendedGpsDescriptor;

import se.dradedex.imaging.exif.ImageInfoFormatter;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Template;
import se.dradedex.util.IO;
import se.dradedex.util.Orientation;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.Replacer;
import se.dradedex.util.Scope;

/**
 * Album engine that turns album objects into slide pages and fills each object's template
 * variables. It is its own ImageObserver, so it can pass itself to Image.getWidth and
 * Image.getHeight.
 */
public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {

    private final ImageInfoFormatter formatter = new ImageInfoFormatter();

    Template slideTemplate;

    /** Inject MediaRSS code into generated pages, or not */
    private boolean mediaRSS = true;

    /** Inject widget code into HTML pages, or not */
    private boolean widgetInjection = true;

    /** Sharpen percent, 0 is no sharpening. The default is 25 percent. */
    private int sharpenPercent = 25;

    private String indexPageName = "index";
    private String framesetPageName;
    private String slideDirectory = "slides";
    private String pageExtension = ".html";
    private String textEncoding;
    private boolean writeUTF8 = true;
    boolean forceJPEGWriting = false;
    private DateFormat df = new SimpleDateFormat();
    /**
     * Fixed English locale, so day and month names don't follow the system locale.
     */
    private DateFormat mediaRssDf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    private File slidesDir;
    private File resDir;
    private PageNamer pageNamer;

    private boolean chainDirectories = false;
    private ChainedObjects chainedObjects = null;
    private SkinProperties skinProperties = new SkinProperties(skinDir);
    TemplateParser parser;
    
    /**
     * Without a DOCTYPE, any "/>" counts as XHTML. With one, "XHTML" is searched
     * case-insensitively up to the first '>'. An unclosed DOCTYPE gives false.
     */
    private static boolean isXHTML(String doc) {
        int doctypeIndex = doc.indexOf("<!DOCTYPE");
        if (doctypeIndex == -1) {
            return doc.contains("/>"); // This is a crude simplification, but XHTML must be used for produce this
        } else {
            int endTagIndex = doc.indexOf('>', doctypeIndex);
            if (endTagIndex == -1) {
                return false;
            } else {
                return doc.substring(doctypeIndex, endTagIndex).toUpperCase().indexOf("XHTML") > 0;
            }
        }
    }

    /**
     * Both settings must interpret to Integer, or the cast fails.
     */
    private static Dimension getThumbDim(Scope locals) {
        return new Dimension(((Integer) interpretDataType(locals.get("maxThumbWidth"))).intValue(),
                ((Integer) interpretDataType(locals.get("maxThumbHeight"))).intValue());
    }

    private static Dimension getImageDim(Scope locals) {
        return new Dimension(((Integer) interpretDataType(locals.get("maxImageWidth"))).intValue(),
                ((Integer) interpretDataType(locals.get("maxImageHeight"))).intValue());
    }
    
    /**
     * Sets videoWidth/videoHeight, imageWidth/imageHeight and thumbWidth/thumbHeight in the
     * object's vars. It needs originalWidth and originalHeight there as Integers.
     */
    private void addFilteredImageSizes(AlbumObject ao, Orientation orientation) throws IOException {
        Dimension newDim;
        boolean hasIcon = !ao.isDisplayableImage();
        File repFile = ao.getRepresentingImageFile();
        Scope vars = ao.getVars();
        if (repFile != null) {
            hasIcon = false;
        }
        
        int originalWidth = (Integer)vars.get("originalWidth"),
            originalHeight = (Integer)vars.get("originalHeight");
        // Left or right orientation swaps the axes, so later scaling works on the image as
        // displayed.
        if (orientation == Orientation.left || orientation == Orientation.right) {
            newDim = new Dimension(originalHeight, originalWidth);
        } else {
            newDim = new Dimension(originalWidth, originalHeight);
        }
        Dimension closeupDim = newDim;
        
        if (ao.getCategory() == Category.video) {
            AlbumObjectProperties props = ao.getProperties();
            int videoWidth, videoHeight;
            if (orientation == Orientation.left || orientation == Orientation.right) {
                // Stored video sizes are swapped the same way. When a size is not stored, the
                // rotated original size is used.
                videoWidth = props.get("videoHeight", newDim.width);
                videoHeight = props.get("videoWidth", newDim.height);
            } else {
                videoWidth = props.get("videoWidth", newDim.width);
                videoHeight = props.get("videoHeight", newDim.height);
            }
            // Video is only scaled down when the original is not included and a fixed resolution
            // is chosen.
            if (!ao.isIncludeOriginal()) {
                VideoResolution vr = getVideoResolution();
                if (vr != VideoResolution.original) {
                    Dimension scaledDim = calcDimension(videoWidth, videoHeight, new Dimension(vr.getWidth(), vr.getHeight()));
                    videoWidth = scaledDim.width;
                    videoHeight = scaledDim.height;
                }
            }
            vars.put("videoWidth", new Integer(videoWidth));
            vars.put("videoHeight", new Integer(videoHeight));
        }

        FilterList stack = (FilterList)ao.getProperties().get("filterList");
        FilterRenderer filterRenderer = null;
        if (stack != null) {
            filterRenderer = new FilterRenderer();
            filterRenderer.setFilterList(stack);
        }
        
        Dimension maxImageDim = getImageDim(vars);
        Dimension maxThumbDim = getThumbDim(vars);

        // Filter stages 1 to 5 are called in a fixed order: before scaling, after scaling, for the
        // closeup, before the thumbnail and after the thumbnail. Reordering them changes the sizes
        // filters see.
        if (!getImageLinking(vars).equals("LinkOriginals")) {
            // Objects shown by an icon skip the filter passes and keep their unscaled size.
            if (!hasIcon) {
                newDim = getFilteredSize(filterRenderer, newDim, vars, 1);
                newDim = closeupDim = calcDimension(newDim.width, newDim.height, maxImageDim);
                newDim = getFilteredSize(filterRenderer, newDim, vars, 2);
                closeupDim = getFilteredSize(filterRenderer, newDim, vars, 3);
            }
            vars.put("imageWidth", new Integer(closeupDim.width));
            vars.put("imageHeight", new Integer(closeupDim.height));
        } else {
            // Linked originals report the stored size without the orientation swap.
            vars.put("imageWidth", new Integer(originalWidth));
            vars.put("imageHeight", new Integer(originalHeight));
        }

        // The thumbnail starts from newDim. In the non-original branch that is the stage 2 size,
        // not the closeup size.
        Dimension thumbDim = calcDimension(newDim.width, newDim.height, maxThumbDim);
        if (!hasIcon) {
            newDim = getFilteredSize(filterRenderer, newDim, vars, 4);
            thumbDim = calcDimension(newDim.width, newDim.height, maxThumbDim);
            thumbDim = getFilteredSize(filterRenderer, thumbDim, vars, 5);
        }
        vars.put("thumbWidth", new Integer(thumbDim.width));
        vars.put("thumbHeight", new Integer(thumbDim.height));

    }

    /**
     * A set, so a name listed twice is stored once.
     */
    private static final Set<String> ignoredVars = new HashSet<String>();
    static {
        // Variable names to be ignored
        ignoredVars.add("explorer");
        ignoredVars.add("licenseManager");
        ignoredVars.add("engine");
        ignoredVars.add("window");
        ignoredVars.add("context");
        ignoredVars.add("licenseManager");
    }
    
    /**
     * Null and non-printable values are skipped. Keys must be Strings and are registered with a
     * leading "$".
     */
    static Replacer fillReplacer(Replacer replacer, Map variables) {
        for (Iterator it = variables.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry)it.next();
            if (e.getValue() != null && Template.isPrintable(e.getValue())) {
                replacer.add("$" + (String)e.getKey(), e.getValue().toString());
            }
        }
        return replacer;
    }

    private String getMileNixWeb() {
        // The frameset page takes precedence over the index page when it is named.
        return (framesetPageName != null ? framesetPageName : indexPageName) + pageExtension;
    }
    
    /**
     * The album's own page name is checked first, then common index names. Returns null if none
     * exists.
     */
    private String getExistingWeb(File dir) {
        String indexFiles[] = {getMileNixWeb(), "index.htm", "index.html", "index.jsp", "index.asp", "index.php3"};
        for (int i = 0; i < indexFiles.length; i++) {
            File test = new File(dir, indexFiles[i]);
            if (test.exists()) {
                return indexFiles[i];
            }
        }
        return null;
    }

    public static String jpegName(String name) {
        return MileNixContext.getInstance().getEngine().getTargetName(name);
    }

    public String getTargetName(String name) {
        String targetName = doGetTargetName(name);
        // Web-safe conversion runs after the extension mapping, so it also applies to the new
        // extension.
        if (isWebSafeNames()) {
            targetName = IO.webSafe(targetName);
        }
        return targetName;
    }
    
    /**
     * Extensions are compared in lower case, but the name keeps its own case. Only the part after
     * the last dot counts: "a.GIF" becomes "a.png", or "a.jpg" when forceJPEGWriting is set.
     * "x.tar.gz" becomes "x.tar.jpg". A name without a dot is returned unchanged.
     */
    private String doGetTargetName(String name) {
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex == -1) {
            return name;
        }
        String ext = name.substring(dotIndex + 1).toLowerCase();
        if (ext.equals("htt")) {
            return name.substring(0, dotIndex) + getPageExtension();
        } else if (ext.equals("jpg") || ext.equals("jpeg")) {
            return name;
        } else if (forceJPEGWriting) {
            return name.substring(0, dotIndex) + ".jpg";
        } else if (ext.equals("png")) {
            return name;
        } else if (ext.equals("gif")) {
            return name.substring(0, dotIndex) + ".png";
        } else {
            return name.substring(0, dotIndex) + ".jpg";
        }
    }
    
    /**
     * Null gives null. Otherwise the result is index-aligned with the input.
     */
    static File[] toFileArray(AlbumObject[] objects) {
        if (objects == null) return null;
        File files[] = new File[objects.length];
        for (int i = 0; i < objects.length; i++) {
            files[i] = objects[i].getFile();
        }
        return files;
    }

    private void adjustImageLinks(File outputDir, AlbumObject[] objects) throws IOException {
        if (slideTemplate != null) {
            File slidesDir = new File(outputDir, slideDirectory);
            // Without a resource directory, paths fall back to fixed locations one level above the
            // slides.
            String resPath = resDir != null? IO.relativePath(resDir, slidesDir) : "../gifs",
                stylePath = resDir != null? IO.relativePath(resDir, slidesDir) + '/' + "styles.css" : "../styles.css";
            File[] files = toFileArray(objects);
            for (int i = 0; i < objects.length; i++) {

                Scope locals = objects[i].getVars();
                locals.put("resPath", resPath);
                locals.put("stylePath", stylePath);
                addImageLinks(objects[i], outputDir, new File(outputDir, slideDirectory), true);

                // The same files and objects arrays are shared by every slide's vars.
                locals.put("files", files);
                locals.put("currentObjects", objects);
                locals.put("imageNum", new Integer(i + 1));
                locals.put("totalImages", new Integer(objects.length));
                locals.put("currentPage", encode(pageNamer.getSlideName(objects[i].getFile())));
                locals.put("firstPage", encode(pageNamer.getSlideName(objects[0].getFile())));
                locals.put("lastPage", encode(pageNamer.getSlideName(objects[objects.length - 1].getFile())));

                // With chaining, neighbours can come from other directories. Their vars are only
                // exposed when they share the parent, but their page path is still set. The
                // in-array neighbour is used only when the chain gives none.
                if (chainDirectories) {
                    AlbumObject prev = chainedObjects.getPrevious(objects[i], false);
                    if (prev != null) {
                        if (prev.getParent() == objects[i].getParent()) {
                            locals.put("previous", prev.getVars());
                        }
                        locals.putNotNull("previousPage", chainedObjects.getPreviousPath(objects[i], false));
                    } else if (i > 0) {
                        locals.put("previous", objects[i - 1].getVars());
                        locals.put("previousPage", encode(pageNamer.getSlideName(objects[i -1].getFile())));
                    }
                    AlbumObject next = chainedObjects.getNext(objects[i], false);
                    if (next != null) {
                        if (next.getParent() == objects[i].getParent()) {
                            locals.put("next", next.getVars());
                        }
                        locals.putNotNull("nextPage", chainedObjects.getNextPath(objects[i], false));
                    } else if (i < objects.length - 1) {
                        locals.put("next", objects[i + 1].getVars());
                        locals.put("nextPage", encode(pageNamer.getSlideName(objects[i + 1].getFile())));
                    }                    
                } else {
                    if (i > 0) {
                        locals.put("previous", objects[i - 1].getVars());
                        locals.put("previousPage", encode(pageNamer.getSlideName(objects[i - 1].getFile())));
                    }
                    if (i < objects.length - 1) {
                        locals.put("next", objects[i + 1].getVars());
                        locals.put("nextPage", encode(pageNamer.getSlideName(objects[i + 1].getFile())));
                    }                    
                }
            }
        }
    }

    void makeSlide(AlbumObject ao, String rootPath) throws IOException, ElementException, ScriptException {
        Scope locals = ao.getVars();
        // Per-render values go into a separate scope rather than into the object's own vars.
        Scope fix = new Scope(locals);

        fix.put("currentDate", df.format(new Date()));
        fix.put("rootPath", rootPath);
        fix.put("widgetJavaScript", getWidgetInjectionCode("slide", rootPath, false));
        // The parser keeps one scope stack, so the lock keeps its enter and exit calls from
        // mixing. Scopes are exited in reverse order of entry.
        synchronized (parser) {
            parser.enterScope(locals.getOuter());
            parser.enterScope(locals);
            parser.enterScope(fix);
            String slideContent = parser.parseElements(slideTemplate);
            // Media RSS code is injected before widget code.
            if (mediaRSS) {
                slideContent = injectMediaRssCode(slideContent, true);
            }
            if (widgetInjection && skinProperties.isAutoWidgetInjection()) {
                slideContent = injectWidgetCode(slideContent, "slide", rootPath);
            }
            File f = new File(slidesDir, pageNamer.getSlideName(ao.getFile()));
            // UTF-8 is used whenever writeUTF8 is set. textEncoding only applies when it is not.
            IO.writeChangedTextFile(slideContent, f, writeUTF8? "UTF-8" : textEncoding);
            parser.exitScope(fix);
            parser.exitScope(locals);
            parser.exitScope(locals.getOuter());
        }
    }

    private void addImageInfo(AlbumObject ao, Map<String,Object> variables) throws MetadataException {
        Metadata metadata = ao.getMetadata().getMetadata();
        // Missing metadata becomes an empty Metadata. Then every directory check is false, but the
        // text variables below are still set.
        if (metadata == null) {
            metadata = new Metadata();
        }
        formatter.setDateFormat(df);
        ExifIFD0Directory exifIDF0Dir = null;
        if (metadata.containsDirectoryOfType(ExifIFD0Directory.class)) {
            exifIDF0Dir = (ExifIFD0Directory) metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            // Make and model are only set when both tags are present.
            if (exifIDF0Dir.containsTag(ExifIFD0Directory.TAG_MAKE) && exifIDF0Dir.containsTag(ExifIFD0Directory.TAG_MODEL)) {
                variables.put("cameraMake", exifIDF0Dir.getString(ExifIFD0Directory.TAG_MAKE));
                variables.put("cameraModel", exifIDF0Dir.getString(ExifIFD0Directory.TAG_MODEL));
            }
        }

        if (metadata.containsDirectoryOfType(ExifSubIFDDirectory.class)) {
            ExifSubIFDDirectory exifDir = (ExifSubIFDDirectory) metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            ExifSubIFDDescriptor desc = new ExifSubIFDDescriptor(exifDir);
            variables.put("originalDate", formatter.format(exifDir, ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL));
            variables.put("digitizedDate", formatter.format(exifDir, ExifSubIFDDirectory.TAG_DATETIME_DIGITIZED));
            variables.put("originalDateRSS", mediaRssDf.format(new Date(ao.getMetadata().cameraDate)));
            if (exifDir.containsTag(ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH)) {
                variables.put("resolution", formatter.format(exifDir, ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH) + " x " + 
                        formatter.format(exifDir, ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT));
            }
            variables.put("flash", desc.getFlashDescription());
            variables.put("focalLength", formatter.format(exifDir, ExifSubIFDDirectory.TAG_FOCAL_LENGTH));
            // exifIDF0Dir is null when there is no IFD0 directory.
            String focalLength35mm = formatter.format35mmEq(exifIDF0Dir, exifDir);
            if (focalLength35mm != null) {
                variables.put("focalLength35mm", focalLength35mm);
            }
            variables.put("exposureTime", formatter.format(exifDir, ExifSubIFDDirectory.TAG_EXPOSURE_TIME));
            variables.put("aperture", formatter.format(exifDir, ExifSubIFDDirectory.TAG_FNUMBER));
            variables.put("focusDistance", formatter.format(exifDir, ExifSubIFDDirectory.TAG_SUBJECT_DISTANCE));
            variables.put("meteringMode", desc.getDescription(ExifSubIFDDirectory.TAG_METERING_MODE));
            variables.put("sensorType", formatter.format(exifDir, ExifSubIFDDirectory.TAG_SENSING_METHOD));
            variables.put("compressionLevel", formatter.format(exifDir, ExifSubIFDDirectory.TAG_COMPRESSION));
            variables.put("originalWidthDpi", formatter.format(exifDir, ExifSubIFDDirectory.TAG_X_RESOLUTION));
            variables.put("originalHeightDpi", formatter.format(exifDir, ExifSubIFDDirectory.TAG_Y_RESOLUTION));
            variables.put("isoEquivalent", formatter.format(exifDir, ExifSubIFDDirectory.TAG_ISO_EQUIVALENT));
        }
        
        if (metadata.containsDirectoryOfType(GpsDirectory.class)) {
            GpsDirectory dir = (GpsDirectory)metadata.getFirstDirectoryOfType(GpsDirectory.class);
            ExtendedGpsDescriptor desc = new ExtendedGpsDescriptor(dir);
            variables.put("gpsAltitude", desc.getGpsAltitudeDescription());
        }

        XmpManager xmp = ao.getXmpManager();
        if (xmp != null) {
            try {
                // Longitude is only read when latitude exists, and gpsLocation needs both.
                Double latitude = xmp.getGpsLatitude();
                if (latitude != null) {
                    variables.put("gpsLatitude", GeoLocation.decimalToDegreesMinutesSecondsString(latitude));
                    Double longitude = xmp.getGpsLongitude();
                    if (longitude != null) {
                        variables.put("gpsLongitude", GeoLocation.decimalToDegreesMinutesSecondsString(longitude));
                        variables.put("gpsLocation", XmpManager.toGpsLocation(latitude, longitude));
                    }
                }
            } catch (XMPException e) {
                // No XMP available or problem accessing it, so no position info available
            }
        }

        if (metadata.containsDirectoryOfType(XmpDirectory.class)) {
            XmpDirectory dir = (XmpDirectory)metadata.getFirstDirectoryOfType(XmpDirectory.class);
            try {
                ExtendedGpsDescriptor.addGpsVariables(dir, variables);
            } catch (RuntimeException ex) {
                MileNix.logger.fine("Error extracting GPS data from " + ao.getName() + ": " + ex);
            }
        }

        String author = "", photographer = "", objectName = "", keywords = ao.getKeywords(),
                copyright = "", copyrightURL = "", category = "", headline = "", price = "";
        if (metadata.containsDirectoryOfType(IptcDirectory.class)) {
            IptcDirectory dir = (IptcDirectory)metadata.getFirstDirectoryOfType(IptcDirectory.class);
            author = dir.getString(634);
            photographer = dir.getString(592);
            objectName = dir.getString(IptcDirectory.TAG_OBJECT_NAME);
            headline = dir.getString(IptcDirectory.TAG_HEADLINE);
            copyright = dir.getString(IptcDirectory.TAG_COPYRIGHT_NOTICE);
            category = dir.getString(IptcDirectory.TAG_CATEGORY);
        }
        // When XMP reading is on, its creator and rights replace the IPTC values. If XMP throws
        // midway, values already assigned stay.
        if (isReadXmp()) {
            XmpManager xmp1 = ao.getXmpManager();
            if (xmp1 != null) {
                try {
                    author = xmp1.getCreator();
                    copyright = xmp1.getRights();
                    copyrightURL = xmp1.getRightsURL();
                    price = xmp1.getMileNixProperty("Price", "");
                } catch (XMPException e) {
                    // XMP read errors are ignored
                }
            }
        }
        // The same author value is published under three names.
        variables.put("author", author);
        variables.put("writer", author);
        variables.put("creator", author);
        variables.put("photographer", photographer);
        variables.put("objectName", objectName);
        variables.put("headline", headline);
        variables.put("keywords", keywords);
        variables.put("copyright", copyright);
        variables.put("copyrightURL", copyrightURL);
        variables.put("category", category);
        variables.put("price", price);

        // meta is only set when Exif SubIFD or IPTC data exists. Compatibility mode uses the
        // MetaObjectCache wrapper instead of a flat map.
        if (metadata.containsDirectoryOfType(ExifSubIFDDirectory.class) || metadata.containsDirectoryOfType(IptcDirectory.class)) {
            if (Config.getConfig().isCompatibilityMode() || skinProperties.isCompatibilityMode()) {
                variables.put("meta", new MetaObjectCache(metadata, ao.getFile()));
            } else {
                variables.put("meta", getMetaObjectContent(metadata));
            }
        }
        
        if (metadata.containsDirectoryOfType(XmpDirectory.class)) {
            XmpDirectory dir = (XmpDirectory)metadata.getFirstDirectoryOfType(XmpDirectory.class);
            variables.put("xmp", new PrintSafeHashMap(dir.getXmpProperties()));
        }
    }
    
    /**
     * Exif directory tags get no prefix, so a later Exif directory's tag overwrites an earlier one
     * with the same name. Other directory names become capitalised: "IPTC" gives "Iptc.". XMP
     * properties are added last under the lower-case "xmp.", which stays distinct from "Xmp.".
     */
    static Map getMetaObjectContent(Metadata imageInfo) {
        HashMap meta = new PrintSafeHashMap();
        for (Directory dir : imageInfo.getDirectories()) {
            String prefix = dir.getName() + ".";
            if (prefix.equalsIgnoreCase("exif.") || prefix.equalsIgnoreCase("Exif SubIFD.") || prefix.equalsIgnoreCase("Exif IFD0.")) {
                prefix = "";
            } else if (prefix.length() >= 2) {
                prefix = Character.toUpperCase(prefix.charAt(0)) + prefix.substring(1).toLowerCase();
            }
            for (Tag tag : dir.getTags()) {
                meta.put(prefix + tag.getTagName(), tag.getDescription());
            }
        }
        if (imageInfo.containsDirectoryOfType(XmpDirectory.class)) {
            XmpDirectory dir = (XmpDirectory)imageInfo.getFirstDirectoryOfType(XmpDirectory.class);
            for (Map.Entry<String, String> e : dir.getXmpProperties().entrySet()) {
                meta.put("xmp." + e.getKey(), e.getValue());
            }
        }
        return meta;
    }

    /**
     * False for null, empty or whitespace-only strings.
     */
    private static boolean exists(String s) {
        return s != null && s.trim().length() > 0;
    }
    
    BufferedImage createBufferedImage(Image img) {
        int iw = img.getWidth(this);
        int ih = img.getHeight(this);
        return createBufferedImage(img, iw, ih);
    }

    /**
     * A BufferedImage source keeps its image type. Other images become TYPE_INT_BGR, which has no
     * alpha. The source is flushed afterwards.
     */
    private BufferedImage createBufferedImage(Image img, int iw, int ih) {
        int type = BufferedImage.TYPE_INT_BGR;
        if (img instanceof BufferedImage) {
            type = ((BufferedImage)img).getType();
        }
        BufferedImage bi = new BufferedImage(iw, ih, type);
        Graphics2D g = bi.createGraphics();
        g.drawImage(img, 0, 0, null);                
        g.dispose();
        img.flush();
        return bi;
    }
    
    /**
     * Shrinks to fit the box, keeping the aspect ratio, and never enlarges. The larger ratio
     * decides the scale, and the result is rounded to the nearest pixel. Example: 3000x2000 in a
     * 1000x1000 box gives ratios 3 and 2, so it scales by 3 to 1000x667. A zero box side makes
     * that ratio infinite, so any oversized input comes out 0x0.
     */
    static Dimension calcDimension(int width, int height, Dimension boundingBox) {
        if ((width <= boundingBox.width) && (height <= boundingBox.height)) {
            return new Dimension(width, height);
        } else {
            double widthScale = (double)width / boundingBox.width;
            double heightScale = (double)height / boundingBox.height;
            double maxScale = Math.max(widthScale, heightScale);
            return new Dimension((int)(width / maxScale + 0.5), (int)(height / maxScale + 0.5));
        }
    }

    BufferedImage scaleToFit(Image image, Dimension boundingBox, String method) {
        // The percentage becomes a fraction: the default 25 gives 0.25.
        return scaleToFit(image, boundingBox, method, sharpenPercent / 100f);
    }

}
