/*
 * Keeps an in-memory XMP metadata tree for one media file and writes it back into JPEG files. A
 * constructor fills the tree once through init, from the album object's already parsed metadata or
 * from the file's own XMP packet. For album objects it also copies IPTC, Windows EXIF and GPS
 * values into any XMP fields still missing. Setters first call handleExternallyModified, which
 * reparses the file when its timestamp has moved. The save overloads serialize a tree and splice
 * it into JPEG bytes through one shared rewriter.
 */
package se.dradedex.milenix;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.XMPSchemaRegistry;
import com.adobe.xmp.options.PropertyOptions;
import com.adobe.xmp.properties.XMPProperty;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifSubIFDDescriptor;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.iptc.IptcDirectory;
import com.drew.metadata.xmp.XmpDirectory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Formatter;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.xmp.JpegXmpRewriter;

import se.dradedex.util.Debug;
import se.dradedex.util.IO;

public class XmpManager {
    public final static String    dc_NS = "http://purl.org/dc/elements/1.1/";
    public final static String   rdf_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    public final static String   xap_NS = "http://ns.adobe.com/xap/1.0/";
    public final static String xapRights_NS = "http://ns.adobe.com/xap/1.0/rights/";
    public final static String    milenix_NS = "http://ns.milenix.net/1.0/";
    public final static String   adobe_NS = "http://ns.adobe.com/photoshop/1.0/";

    static {
        XMPSchemaRegistry r = XMPMetaFactory.getSchemaRegistry();
        try {
            r.registerNamespace(milenix_NS, "milenix");
        } catch (XMPException ex) {
            Logger.getLogger(XmpManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Each constructor sets only one of ao and file; getFile picks whichever is set, preferring
     * ao.
     */
    private AlbumObject ao;
    private File file;
    private XMPMeta meta;
    private JpegXmpRewriter rewriter = new JpegXmpRewriter();
    /**
     * Timestamp of the file as of the last parse; handleExternallyModified compares against it to
     * detect outside writes.
     */
    private long lastModified;

    public XmpManager(AlbumObject ao) throws XMPException, IOException {
        this.ao = ao;
        init();
    }

    public XmpManager(File f) throws XMPException, IOException {
        this.file = f;
        init();
    }

    private File getFile() {
        return ao != null ? ao.getFile() : file;
    }

    /**
     * Sources are tried in order: the XMP directory of the album object's parsed metadata (image
     * or video only), then the raw packet read from the file, then a new empty tree. Any failure
     * in the first source is swallowed so the next one is used.
     */
    private void init() throws XMPException, IOException {
        try {
            Metadata m = null;
            if (ao != null && (ao.getCategory() == Category.image || ao.getCategory() == Category.video)) {
                try {
                    m = ao.getMetadata().getMetadata();
                    if (m != null && m.containsDirectoryOfType(XmpDirectory.class)) {
                        XmpDirectory xmpDir = m.getFirstDirectoryOfType(XmpDirectory.class);
                        meta = xmpDir.getXMPMeta();
                    }
                } catch (Exception e) {
                    //ignore
                }
            }
            // Read before the imports below, because each import setter calls
            // handleExternallyModified; with this value in place it sees no change and does not
            // reparse and discard the tree being filled.
            lastModified = getFile().lastModified();
            boolean xmpIsEmpty = false;
            if (meta == null) {
                String xml = Sanselan.getXmpXml(getFile());
                if (xml != null) {
                    meta = XMPMetaFactory.parseFromString(xml);
                } else {
                    meta = XMPMetaFactory.create();
                    // Marks that there was nothing to preserve, so the imports fill every field
                    // they have a value for without checking what exists.
                    xmpIsEmpty = true;
                }
            }

            // m is only non-null when built from an album object, so a manager made from a bare
            // File never imports defaults, and ao is non-null inside the import methods.
            if (m != null && m.containsDirectoryOfType(IptcDirectory.class)) {
                importIPTCDefaults(m.getFirstDirectoryOfType(IptcDirectory.class), xmpIsEmpty);
            }
            if (m != null && m.containsDirectoryOfType(ExifSubIFDDirectory.class)) {
                importWindowsDefaults(m.getFirstDirectoryOfType(ExifSubIFDDirectory.class), xmpIsEmpty);
            }
            if (m != null && m.containsDirectoryOfType(GpsDirectory.class)) {
                importGpsDefaults(m.getFirstDirectoryOfType(GpsDirectory.class), xmpIsEmpty);
            }
        } catch (MetadataException ex) {
            throw new IOException(ex);
        } catch (ImageReadException ex) {
            throw new IOException(ex);
        }

    }

    public XMPMeta getXMPMeta() {
        return meta;
    }

    /**
     * Failed reads or parses leave the current tree and stored timestamp unchanged, so the next
     * setter tries again.
     */
    private void handleExternallyModified() {
        // If the file has been modified by someone else, reparse
        long newLastModified = getFile().lastModified();
        if (newLastModified != lastModified) {
            try {
                String xml = Sanselan.getXmpXml(getFile());
                if (xml != null) {
                    XMPMeta m = XMPMetaFactory.parseFromString(xml);
                    if (m != null) {
                        meta = m;
                        lastModified = newLastModified;
                    }
                }
            } catch (XMPException ex) {
            } catch (IOException ex) {
            } catch (ImageReadException ex) {
            }
        }
    }

    /**
     * Case-insensitive extension test; "PHOTO.JPEG" and "a.jpg" match, "a.jpe" does not.
     */
    private static boolean isJPEGImage(File f) {
        String name = f.getName().toLowerCase();
        return name.endsWith(".jpg") || name.endsWith(".jpeg");
    }

    /**
     * Save changes back to file.
     *
     * @throws java.io.IOException
     */
    public void save() throws IOException {
        // In-place save: rereads the current file bytes and asks for the old timestamp to be put
        // back, so a later handleExternallyModified check does not treat this write as an outside
        // change.
        save(IO.readBytes(getFile()), meta, getFile(), true);
    }

    /**
     * Save to another path
     * @param jpegBytes
     * @param dest
     * @throws IOException
     */
    public void save(byte[] jpegBytes, File dest) throws IOException {
        save(jpegBytes, meta, dest, false);
    }

    /**
     * Write a thumb file containing only the imageSettingsHash
     * @param jpegBytes
     * @param imageSettingsHash
     * @param dest
     * @throws IOException
     */
    public void saveThumb(byte[] jpegBytes, String imageSettingsHash, File dest) throws IOException {
        XMPMeta minimalMeta;
        try {
            minimalMeta = XMPMetaFactory.create();
            // Uses a fresh tree holding only this one property, so nothing from this manager's own
            // metadata reaches the thumb.
            minimalMeta.setProperty(milenix_NS, "milenix:imageSettingsHash", imageSettingsHash, null);
            save(jpegBytes, minimalMeta, dest, false);
        } catch (XMPException ex) {
            throw new IOException(ex);
        }
    }
    
    private void save(byte[] jpegBytes, XMPMeta meta, File dest, boolean restoreLastModifiedDate) throws IOException {
        // Files without a JPEG extension are skipped without error, since the rewriter only
        // handles JPEG data.
        if (!isJPEGImage(dest)) {
            return;
        }

        String newXml;
        try {
            newXml = XMPMetaFactory.serializeToString(meta, null);
        } catch (XMPException ex) {
            throw new IOException(ex);
        }

        // Zero means "do not restore"; it also stays zero when dest does not exist, because
        // File.lastModified then returns 0.
        long lastModified = 0;
        if (restoreLastModifiedDate) {
            lastModified = dest.lastModified();
        }
        // Builds the whole output in memory first, so dest is overwritten only once a complete
        // image exists; the extra 10000 bytes are just an initial capacity for the new packet.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(jpegBytes.length + 10000);
        BufferedOutputStream os = new BufferedOutputStream(baos);
        try {
            rewriter.updateXmpXml(jpegBytes, os, newXml);
            IO.close(os);
            IO.writeBytes(baos.toByteArray(), dest);
        } catch (Exception ex) {
            IO.close(os);
            // On any rewrite failure the untouched input bytes are written back to dest before the
            // error is rethrown, so dest is not left holding a half-written image.
            try {
                IO.writeBytes(jpegBytes, dest);
            } catch (IOException ex1) {
                throw new IOException("Error restoring " + dest.getName() + " after failed xmp update: " + ex.toString(), ex1);
            }
            System.err.println("Error appending xmp metadata to " + dest.getName() + ". Metadata skipped. Error was:\n" + ex.toString());
            ex.printStackTrace(System.err);
            throw new IOException(ex);
        } finally {
            // Runs after both the success and the restore path, so the timestamp is reset even
            // when an exception is thrown.
            if (lastModified != 0) {
                dest.setLastModified(lastModified);
            }
        }
    }

    /**
     * Unlike the file overloads, this performs no extension check and leaves the stream open for
     * the caller.
     */
    public void save(byte[] bytes, OutputStream os) throws IOException {
        // Write the given image bytes with the current XMP packet to the stream
        String newXml;
        try {
            newXml = XMPMetaFactory.serializeToString(meta, null);
        } catch (XMPException ex) {
            throw new IOException(ex);
        }
        BufferedOutputStream bos = new BufferedOutputStream(os);

        try {
            rewriter.updateXmpXml(bytes, bos, newXml);
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    private void removeXmp() throws IOException, ImageReadException, ImageWriteException {
        // The whole file is read before the output stream is opened, because opening a
        // FileOutputStream truncates the file.
        byte[] fileBytes = IO.readBytes(getFile());
        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(getFile()));
        rewriter.removeXmpXml(fileBytes, os);
        IO.close(os);
    }

    /************************* The bean properties of the XMPManager class *************************/
    public String getDescription() {
        try {
            XMPProperty desc = meta.getLocalizedText(dc_NS, "dc:description", "", "x-default");
            String s = desc != null && desc.getValue() != null ? desc.getValue().toString() : null;
            if (s == null) {
                return s;
            }
            // A trimmed description equal to this fixed caption string is reported as empty, so it
            // shows as no description while staying stored in the tree.
            return "OLYMPUS DIGITAL CAMERA".equals(s.trim()) ? "" : s;
        } catch (XMPException ex) {
            return null;
        }
    }

    public void setDescription(String description) throws XMPException {
        handleExternallyModified();
        if (description != null) {
            meta.setLocalizedText(dc_NS, "dc:description", "", "x-default", description);
        } else {
            meta.deleteProperty(dc_NS, "dc:description");
        }
    }

    public Integer getRating() {
        try {
            // Returns null when the rating is absent or cannot be read as an integer.
            return meta.getPropertyInteger(xap_NS, "Rating");
        } catch (XMPException ex) {
            return null;
        }
    }

    public void setRating(Integer rating) throws XMPException {
        handleExternallyModified();
        meta.setPropertyInteger(xap_NS, "Rating", rating);
    }

    public String getTitle() {
        try {
            XMPProperty title = meta.getLocalizedText(dc_NS, "dc:title", "", "x-default");
            return title != null && title.getValue() != null ? title.getValue().toString() : null;
        } catch (XMPException ex) {
            return null;
        }
    }

    public void setTitle(String title) throws XMPException {
        handleExternallyModified();
        meta.setLocalizedText(dc_NS, "dc:title", "", "x-default", title);
    }

    public String getCreator() throws XMPException {
        // Only the first item of the ordered creator array is read; XMP array indices start at 1.
        XMPProperty p = meta.getArrayItem(dc_NS, "dc:creator", 1);
        return p != null && p.getValue() != null ? p.getValue().toString() : null;
    }

    public void setCreator(String creator) throws XMPException {
        handleExternallyModified();
        try {
            // Replacing item 1 fails when the array or item does not exist yet; the fallback then
            // creates an ordered array with the creator as its first item.
            meta.setArrayItem(dc_NS, "dc:creator", 1, creator);
        } catch (XMPException ex) {
            meta.appendArrayItem(dc_NS, "dc:creator", new PropertyOptions(PropertyOptions.ARRAY_ORDERED), creator, null);
        }
    }

    public String getRights() throws XMPException {
        XMPProperty p;
        p = meta.getLocalizedText(dc_NS, "dc:rights", "", "x-default");
        return p != null && p.getValue() != null ? p.getValue().toString() : null;
    }

    public void setRights(String rights) throws XMPException {
        handleExternallyModified();
        meta.setLocalizedText(dc_NS, "dc:rights", "", "x-default", rights);
    }

    public String getRightsURL() throws XMPException {
        return meta.getPropertyString(xapRights_NS, "WebStatement");
    }

    public void setRightsURL(String rightsURL) throws XMPException {
        handleExternallyModified();
        meta.setProperty(xapRights_NS, "WebStatement", rightsURL);
    }

    public Set<String> getKeywordSet() throws XMPException {
        // Insertion-ordered set: duplicates and blank entries are dropped, and the first
        // occurrence keeps its place.
        Set<String> keywords = new LinkedHashSet<String>();
        XMPProperty p;
        for (int i = 1; (p = meta.getArrayItem(dc_NS, "dc:subject", i)) != null; i++) {
            String keyword = p.getValue().trim();
            if (keyword.length() > 0) {
                keywords.add(keyword);
            }
        }
        return keywords;
    }

    /**
     * Read keywords as comma separated property.
     *
     * @return
     * @throws XMPException
     */
    public String getKeywords() throws XMPException {
        // Distinguishes an absent property (null) from an existing but empty array, which yields
        // "".
        if (!meta.doesPropertyExist(dc_NS, "dc:subject")) {
            return null;
        }
        StringBuilder buf = new StringBuilder();
        XMPProperty p;
        for (int i = 1; (p = meta.getArrayItem(dc_NS, "dc:subject", i)) != null; i++) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append(p.getValue().toString().trim());
        }
        return buf.toString();
    }

    public void setKeywords(String keywords) throws XMPException {
        handleExternallyModified();
        // Comma, semicolon and tab all separate keywords; for example "a; b,,c" becomes "a", " b",
        // "", "c", which after trimming and dropping empties gives a, b, c.
        String[] keyArray = keywords.split(",|;|\t");
        // First delete all keywords
        int count = meta.countArrayItems(dc_NS, "dc:subject");
        // Deletes from the highest index down so removing an item never shifts the indices still
        // to be deleted.
        for (int i = count; i >= 1; i--) {
            meta.deleteArrayItem(dc_NS, "dc:subject", i);
        }
        // Now append all keywords
        PropertyOptions arrayOptions = new PropertyOptions(PropertyOptions.ARRAY);
        for (String keyword : keyArray) {
            keyword = keyword.trim();
            if (keyword.length() > 0) {
                meta.appendArrayItem(dc_NS, "dc:subject", arrayOptions, keyword, null);
            }
        }
    }

    public Flag getFlag() throws XMPException {
        String s = meta.getPropertyString(xap_NS, "Label");
        // Absent or empty labels both mean NoFlag, so setFlag(NoFlag) followed by getFlag returns
        // NoFlag.
        if (s == null || s.isEmpty()) {
            return Flag.NoFlag;
        }
        try {
            // The stored label must exactly match an enum constant name as written by setFlag;
            // other values are logged and treated as NoFlag.
            return Flag.valueOf(s);
        } catch (IllegalArgumentException ex) {
            Debug.logErr("Unknown Flag (Label) for " + getFile() + ": " + s);
            return Flag.NoFlag;
        }
    }

    public void setFlag(Flag flag) throws XMPException {
        handleExternallyModified();
        if (flag == Flag.NoFlag) {
            meta.deleteProperty(xap_NS, "Label");
        } else {
            meta.setProperty(xap_NS, "Label", flag.name());
        }
    }

    /** Format a decimal degree coordinate as degrees and minutes followed by a reference character.
     *
     * @param coordinate
     * @param posRef reference used for positive values
     * @param negRef reference used for negative values
     * @return
     */
    private String formatCoordinate(double coordinate, char posRef, char negRef) {
        // Sign picks the reference letter and the absolute value is formatted; for example 51.5
        // with N/S gives "51,30.0N" and -13.25 with E/W gives "13,15.0W".
        char ref = coordinate >= 0 ? posRef : negRef;
        coordinate = Math.abs(coordinate);
        // The fraction of a degree times 60 gives minutes; BigDecimal plain form keeps it out of
        // scientific notation.
        return "" + (int)coordinate + "," + BigDecimal.valueOf((coordinate - (int)coordinate)*60.0).toPlainString() + ref;
    }

    // Convert a coordinate string to a double value.
    // A correct value may look something like this: "51,47.0978N"
    // The last character is N or S for latitude, E or W for longitude.
    // The returned value is positive for north and east, and negative for south and west.
    private static double formatDouble(String coord) {
        // Splitting on the comma and reference letters leaves whole degrees and decimal minutes;
        // "51,30.0N" gives 51 + 30.0/60 = 51.5, and a final S or W flips the sign, so "13,15.0W"
        // gives -13.25.
        String[] tokens = coord.split(",|N|W|E|S");
        double loc = Integer.parseInt(tokens[0]) + Double.parseDouble(tokens[1])/60.0;
        char rel = coord.charAt(coord.length()-1);
        if (rel == 'S' || rel == 'W') {
            loc = -loc;
        }
        return loc;
    }

    /** Indicates the latitude on north or south side
     * in decimal degrees (positive numbers indicate north,
     *  negative to the south of the equator).
     *
     * @param latitude
     */
    public void setGpsLatitude(double latitude) throws XMPException {
        // Stored as whole degrees plus decimal minutes with a reference letter, the form
        // formatDouble parses back.
        meta.setProperty("http://ns.adobe.com/exif/1.0/", "exif:GPSLatitude", formatCoordinate(latitude, 'N', 'S'));
    }

    public void setGpsLongitude(double longitude) throws XMPException {
        meta.setProperty("http://ns.adobe.com/exif/1.0/", "exif:GPSLongitude", formatCoordinate(longitude, 'E', 'W'));
    }

    /** Indicates the latitude on north or south side
     * in decimal degrees (positive numbers indicate north,
     * negative to the south of the equator).
     *
     * @return
     */
    public Double getGpsLatitude() throws XMPException {
        String coord = meta.getPropertyString("http://ns.adobe.com/exif/1.0/", "GPSLatitude");
        return coord != null ? formatDouble(coord) : null;
    }
    
    /** Indicates the longitude in east or west side
     * in decimal degrees (positive numbers indicate east,
     * negative side of the prime meridian).
     *
     * @return
     */
    public Double getGpsLongitude() throws XMPException {
        String coord = meta.getPropertyString("http://ns.adobe.com/exif/1.0/", "GPSLongitude");
        return coord != null ? formatDouble(coord) : null;
    }

    /**
     * Both coordinates must be present; if either is missing the result is null.
     */
    public String getGpsLocation() throws XMPException {
        Double dLat = getGpsLatitude();
        if (dLat != null) {
            Double dLong = getGpsLongitude();
            if (dLong != null) {
                return toGpsLocation(dLat, dLong);
            }
        }
        return null;
    }

    public void setGpsLocation(String loc) throws XMPException {
        // Expects "lat,long" with optional spaces after the comma, the same form toGpsLocation
        // produces; any other token count deletes both coordinates.
        String[] tokens = loc.split(", *");
        if (tokens.length == 2) {
            setGpsLatitude(Double.parseDouble(tokens[0]));
            setGpsLongitude(Double.parseDouble(tokens[1]));
        } else {
            meta.deleteProperty("http://ns.adobe.com/exif/1.0/", "GPSLatitude");
            meta.deleteProperty("http://ns.adobe.com/exif/1.0/", "GPSLongitude");
        }
    }

    public static String toGpsLocation(double latitude, double longitude) {
        // US locale forces a dot decimal separator, so the comma stays an unambiguous field
        // separator; 51.5 and -0.25 give "51.500000,-0.250000".
        Formatter formatter = new Formatter(Locale.US);
        return formatter.format("%.6f,%.6f", latitude, longitude).toString();
    }

    /************************** The other methods of the XMPManager class ****************************/
    /**
     * Get MileNix 1.0 namespace property
     * @param key
     * @return
     */
    public String getMileNixProperty(String key) throws XMPException {
        // Keys are given without prefix; "milenix:" is prepended here, so callers pass only the
        // local name.
        return meta.getPropertyString(milenix_NS, "milenix:" + key);
    }

    /**
     * Returns def only when the property is absent; a stored empty string is returned as is.
     */
    public String getMileNixProperty(String key, String def) throws XMPException {
        String ret = getMileNixProperty(key);
        return ret != null ? ret : def;
    }

    public void setMileNixProperty(String key, String value) throws XMPException {
        meta.setProperty(milenix_NS, "milenix:" + key, value, null);
    }

    public void deleteMileNixProperty(String key) throws XMPException {
        meta.deleteProperty(milenix_NS, "milenix:" + key);
    }

    /**
     * Import IPTC metadata into XMP if not imported already.
     */
    private void importIPTCDefaults(IptcDirectory dir, boolean xmpIsEmpty) throws XMPException {
        // The by-line is preferred as creator and the caption writer is the fallback; either is
        // copied only when XMP has no creator yet.
        String s = dir.getString(IptcDirectory.TAG_BY_LINE);
        if (s == null) {
            s = dir.getString(IptcDirectory.TAG_CAPTION_WRITER);
        }
        if (s != null && (xmpIsEmpty || getCreator() == null)) {
            setCreator(s);
        }

        s = null;
        // The title/object name or the headline
        switch (ao.getFactory().engine.getTitleSource()) {
            case IPTCObjectName:
                if (dir.containsTag(IptcDirectory.TAG_OBJECT_NAME)) {
                    s = dir.getString(IptcDirectory.TAG_OBJECT_NAME);
                }
                break;
            case IPTCHeadline:
                if (dir.containsTag(IptcDirectory.TAG_HEADLINE)) {
                    s = dir.getString(IptcDirectory.TAG_HEADLINE);
                }
                break;
        }
        if (s != null && (xmpIsEmpty || getTitle() == null)) {
            setTitle(s);
        }

        // Read IPTC keywords
        s = dir.getString(IptcDirectory.TAG_KEYWORDS);
        // The raw IPTC keyword string goes through setKeywords, so it is split on commas,
        // semicolons and tabs like user input.
        if (s != null && (xmpIsEmpty || getKeywords() == null)) {
            setKeywords(s);
        }

        // Read IPTC copyright notice
        s = dir.getString(IptcDirectory.TAG_COPYRIGHT_NOTICE);
        if (s != null && (xmpIsEmpty || getRights() == null)) {
            setRights(s);
        }
    }

    /**
     * Copies Windows comment, title, keywords and author into description, title, keywords and
     * creator, each only when the XMP field is missing; IPTC values imported earlier therefore
     * win.
     */
    private void importWindowsDefaults(ExifSubIFDDirectory dir, boolean xmpIsEmpty) throws XMPException, MetadataException {
        ExifSubIFDDescriptor desc = new ExifSubIFDDescriptor(dir);
        String s = desc.getWindowsCommentDescription();
        if (s != null && (xmpIsEmpty || getDescription() == null)) {
            setDescription(s);
        }

        s = null;
        s = desc.getWindowsTitleDescription();
        if (s != null && (xmpIsEmpty || getTitle() == null)) {
            setTitle(s);
        }

        s = null;
        s = desc.getWindowsKeywordsDescription();
        if (s != null && (xmpIsEmpty || getKeywords() == null)) {
            setKeywords(s);
        }

        s = null;
        s = desc.getWindowsAuthorDescription();
        if (s != null && (xmpIsEmpty || getCreator() == null)) {
            setCreator(s);
        }
        s = null;
    }

    private void importGpsDefaults(GpsDirectory dir, boolean xmpIsEmpty) throws XMPException, MetadataException {
        GeoLocation loc = dir.getGeoLocation();
        // Only latitude is checked for presence, and both coordinates are written together from
        // the same location.
        if (loc != null && (xmpIsEmpty || getGpsLatitude() == null)) {
            setGpsLatitude(loc.getLatitude());
            setGpsLongitude(loc.getLongitude());
        }
    }
}
