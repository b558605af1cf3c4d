package welderio;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.XMPSchemaRegistry;
import com.adobe.xmp.options.PropertyOptions;
import com.adobe.xmp.properties.XMPProperty;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.xmp.JpegXmpRewriter;
import org.apache.sanselan.util.IOUtils;

import se.dradedex.milenix.Flag;

/**
 * Class to read, write and manage the XMP metadata in an image file.
 *
 */
public class XmpManager {

    public static final String dc_NS = "http://purl.org/dc/elements/1.1/";
    public static final String rdf_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    public static final String xap_NS = "http://ns.adobe.com/xap/1.0/";
    public static final String xapRights_NS = "http://ns.adobe.com/xap/1.0/rights/";
    public static final String milenix_NS = "http://ns.milenix.net/1.0/";

    private XMPMeta meta;
    private JpegXmpRewriter rewriter = new JpegXmpRewriter();
    private long lastModified;
    private File file;
    
   
    static {
        XMPSchemaRegistry registry = XMPMetaFactory.getSchemaRegistry();
        try {
            registry.registerNamespace(milenix_NS, "milenix");
        } catch (XMPException ex) {
            Logger.getLogger(XmpManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Reads the file at once; image read errors are rethrown as IOException.
     */
    public XmpManager(File file) throws XMPException, IOException {
        this.file = file;
        init();
    }
    
        private void init() throws XMPException, IOException {
        try {
            lastModified = file.lastModified();
            String xml = Sanselan.getXmpXml(file);
            // A file with no XMP packet starts with empty metadata, so every setter works on it.
            if (xml != null) {
                meta = XMPMetaFactory.parseFromString(xml);
            } else {
                meta = XMPMetaFactory.create();
            }
        } catch (ImageReadException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Return the XMP metadata object
     *
     * @return an <code>XMPMeta</code> object
     */
    public XMPMeta getXMPMeta() {
        return meta;
    }

    /**
     * Save the XMP metadata to the file (the exact same file as was given at
     * instanciation) and restore its last modified date.
     *
     * @throws IOException if the metadata can not be written to the file.
     */
    public void save() throws IOException {
        // Re-reads the file's current bytes and writes the new packet back into the same file.
        save(IOUtils.getFileBytes(file), file, true);
    }

    /**
     * Save the XMP metadata to another file. The last modified date will not
     * be changed.
     *
     * @throws IOException if the metatdata can not be written to the output
     * file.
     */
    public void save(byte[] jpegBytes, File dest) throws IOException {
        save(jpegBytes, dest, false);
    }

    /**
     * Save the XMP metadata to another file, optionally restoring the last
     * modified date.
     *
     * @throws IOException if the metatdata can not be written to the output
     * file.
     */
    private void save(byte[] jpegBytes, File dest, boolean restoreLastModifiedDate) throws IOException {
        String newXml;
        try {
            newXml = XMPMetaFactory.serializeToString(meta, null);
        } catch (XMPException ex) {
            throw new IOException(ex);
        }
        // Using two different xmp libraries to write the metadata to the file
        // causes trouble regarding the last modified time. So the last
        // modified time is stored before changing the metadata and restored
        // afterwards.
        long lastModified = 0;
        // Zero means "do not restore", so the finally block leaves the time alone. If dest does
        // not exist, lastModified() also returns 0.
        if (restoreLastModifiedDate) {
            lastModified = dest.lastModified();
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedOutputStream os = new BufferedOutputStream(baos);
        try {
            rewriter.updateXmpXml(jpegBytes, os, newXml);
            // Closing flushes the buffer into baos. Without it, toByteArray could miss the tail of
            // the image.
            os.close();
            IOUtils.writeToFile(baos.toByteArray(), dest);
        } catch (Exception ex) {
            // The untouched input bytes are written to dest so the image survives without new
            // metadata, a failure of that write is ignored, and the rewrite error is then thrown.
            os.close();
            // Write back to file anyway.
            try {
                IOUtils.writeToFile(jpegBytes, dest);
            } catch (IOException e) {
                // Ignore
            }
            System.err.println("Error appending xmp metadata to " + dest.getName() + ". Metadata skipped. Error was:");
            ex.printStackTrace(System.err);
            throw new IOException(ex);
        } finally {
            // Runs after success and after failure, so the restored time holds either way.
            if (lastModified != 0) {
                dest.setLastModified(lastModified);
            }
        }
    }

    /**
     * Saves the xmp packet to an ouput stream
     *
     * @param bytes the original, unchanged JPEG data
     * @param os the output stream to write to
     * @throws IOException if an IO-error occurs
     */
    public void save(byte[] bytes, OutputStream os) throws IOException {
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

    /**
     * Return the description property of the metadata or null if it does not
     * exist.
     *
     * @return An XMP property string.
     */
    public String getDescription() {
        try {
            // Reads the "x-default" entry of the dc:description alternative text.
            XMPProperty desc = meta.getLocalizedText(dc_NS, "dc:description", "", "x-default");
            String s = desc == null ? null : (desc.getValue() == null ? null : desc.getValue().toString());
            if (s == null) {
                return s;
            }
            // After trimming, this exact camera placeholder text is reported as empty. A missing
            // description is still reported as null.
            return "OLYMPUS DIGITAL CAMERA".equals(s.trim()) ? "" : s;
        } catch (XMPException ex) {
            return null;
        }
    }

    /**
     * Set the description property in the metadata, or remove it if null.
     *
     * @param description Description to add.
     * @throws XMPException if some error occurs.
     */
    public void setDescription(String description) throws XMPException {
        if (description != null) {
            // A null removes the property. An empty string stores an empty entry.
            meta.setLocalizedText(dc_NS, "dc:description", "", "x-default", description);
        } else {
            meta.deleteProperty(dc_NS, "dc:description");
        }
    }

    /**
     * Return the rating integer, or null if it does not exist or cannot be
     * read.
     *
     * @return the rating integer from 0 to 5 (no stars to five stars).
     */
    public Integer getRating() {
        try {
            // A value that cannot be read as an integer gives null instead of an exception.
            return meta.getPropertyInteger(xap_NS, "Rating");
        } catch (XMPException ex) {
            return null;
        }
    }

    /**
     * Set the rating property in the metadata.
     *
     * @param rating Rating to add (0 - 5).
     * @throws XMPException if something goes wrong
     */
    public void setRating(Integer rating) throws XMPException {
        // rating must not be null: it is unboxed to int for the library call.
        meta.setPropertyInteger(xap_NS, "Rating", rating);
    }
   
    /**
     * Sets the price property to the specified value
     *
     * @param price the price to set
     * @throws XMPException if something goes wrong
     */
    public void setPrice(String price) throws XMPException {
        meta.setProperty(milenix_NS, "Price", price);
    }
    
    
    /**
     * Return the title.
     *
     * @return title String
     */
    public String getTitle() {
        try {
            // Title is represented by an alternative text according to 
            // XMP Specification, Cookbook and Dublin Core, Properties
            XMPProperty title = meta.getLocalizedText(dc_NS, "dc:title", "", "x-default");
            return title == null ? null : (title.getValue() == null ? null : title.getValue().toString());
        } catch (XMPException ex) {
            return null;
        }
    }

    /**
     * Set the title property in the metadata.
     *
     * @param title Title to add.
     * @throws XMPException if some error occurs.
     */
    public void setTitle(String title) throws XMPException {
        // Title is represented by an alternative text according to 
        // XMP Specification, Cookbook and Dublin Core, Properties
        meta.setLocalizedText(dc_NS, "dc:title", "", "x-default", title);
    }
    
    /**
     * Return the creator. Only the first creator found is returned.
     *
     * @return the creator or null.
     */
    public String getCreator() throws XMPException {
        // XMP arrays start at index 1, so this is the first creator.
        XMPProperty p = meta.getArrayItem(dc_NS, "dc:creator", 1);
        return p == null ? null : (p.getValue() == null ? null : p.getValue().toString());
    }

    /**
     * Set the creator.
     *
     * @param creator the creator String.
     * @throws XMPException if some error occurs.
     */
    public void setCreator(String creator) throws XMPException {
        try {
            // If item 1 cannot be set, the creator is appended, which creates an ordered array
            // when none exists.
            meta.setArrayItem(dc_NS, "dc:creator", 1, creator);
        } catch (XMPException ex) {
            meta.appendArrayItem(dc_NS, "dc:creator", new PropertyOptions(PropertyOptions.ARRAY_ORDERED), creator, null);
        }
    }

    /**
     * Return the copyright information in the default language.
     *
     * @return the copyright information or null.
     */
    public String getRights() throws XMPException {
        XMPProperty p;
        // Rights is represented by an alternative text according to the XMP
        // specification.
        p = meta.getLocalizedText(dc_NS, "dc:rights", "", "x-default");
        return p == null ? null : (p.getValue() == null ? null : p.getValue().toString());
    }

    /**
     * Set the copyright information.
     *
     * @param rights the rights String.
     * @throws XMPException if some error occurs.
     */
    public void setRights(String rights) throws XMPException {
        meta.setLocalizedText(dc_NS, "dc:rights", "", "x-default", rights);
    }

    /**
     * Return the copyright url (or other reference to a web page).
     *
     * @return the copyright url or null
     */
    public String getRightsURL() throws XMPException {
        return meta.getPropertyString(xapRights_NS, "WebStatement");
    }

    /**
     * Set the copyright url (or other reference to a web page).
     *
     * @param rightsURL the url String.
     * @throws XMPException if some error occurs.
     */
    public void setRightsURL(String rightsURL) throws XMPException {
        meta.setProperty(xapRights_NS, "WebStatement", rightsURL);
    }

    public Set<String> getKeywordSet() throws XMPException {
        Set<String> keywords = new LinkedHashSet<>();
        XMPProperty p;
        // Stops at the first missing index. Blank items are skipped, and duplicates collapse in
        // first-seen order, e.g. " a ", "b", "a", "" gives {a, b}.
        for (int i = 1; (p = meta.getArrayItem(dc_NS, "dc:subject", i)) != null; ++i) {
            String keyword = p.getValue().trim();
            if (keyword.length() > 0) {
                keywords.add(keyword);
            }
        }
        return keywords;
    }
    
    /**
     * Return a comma separated keyword list
     *
     * @return the keywords separated with comma.
     * @throws XMPException if some error occurs
     */
    public String getKeywords() throws XMPException {
        // Returns null when dc:subject is absent, but "" when it exists with no items.
        if (!meta.doesPropertyExist(dc_NS, "dc:subject")) {
            return null;
        }
        StringBuilder buf = new StringBuilder();
        XMPProperty p;
        // An array is indexed starting with 1.
        for (int i = 1; (p = meta.getArrayItem(dc_NS, "dc:subject", i)) != null; ++i) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            // Items are trimmed but blanks are kept, e.g. ["a", " ", "b"] gives "a, , b".
            buf.append(p.getValue().toString().trim());
        }
        return buf.toString();
    }

    /**
     * Set the array of keywords.
     *
     * @param keywords the keywords to add (separated with comma).
     * @throws XMPException if some error occurs.
     */
    public void setKeywords(String keywords) throws XMPException {
        // Splits on comma, semicolon or tab, e.g. "sea; sun,\tsand" gives "sea", " sun", "",
        // "sand". Blanks are dropped after trimming, duplicates are kept, and keywords must not be
        // null.
        String keyArray[] = keywords.split(",|;|\t");
        // Remove the current keywords
        int count = meta.countArrayItems(dc_NS, "dc:subject");
        // Deletes from the last index down, so the remaining items keep their positions while the
        // loop runs.
        for (int i = count; i >= 1; --i) {
            meta.deleteArrayItem(dc_NS, "dc:subject", i);
        }
        // Keywords are stored as an unordered array, unlike the ordered creator array.
        PropertyOptions arrayOptions = new PropertyOptions(PropertyOptions.ARRAY);
        for (String keyword : keyArray) {
            keyword = keyword.trim();
            if (keyword.length() > 0) {
                meta.appendArrayItem(dc_NS, "dc:subject", arrayOptions, keyword, null);
            }
        }
    }

    /**
     * Replaces all keywords. Trimming happens after the set removed duplicates, so "a" and " a"
     * are both stored as "a".
     */
    public void setKeywords(Set<String> keywords) throws XMPException {
        // Remove the current keywords
        int count = meta.countArrayItems(dc_NS, "dc:subject");
        for (int i = count; i >= 1; --i) {
            meta.deleteArrayItem(dc_NS, "dc:subject", i);
        }
        PropertyOptions arrayOptions = new PropertyOptions(PropertyOptions.ARRAY);
        for (String keyword : keywords) {
            keyword = keyword.trim();
            if (keyword.length() > 0) {
                meta.appendArrayItem(dc_NS, "dc:subject", arrayOptions, keyword, null);
            }
        }
    }

    
    /**
     * Sets the flag property to the specified value
     *
     * @param flag the flag to set; NoFlag removes the property
     * @throws XMPException if something goes wrong.
     */
    public void setFlag(Flag flag) throws XMPException {
        if (flag == Flag.NoFlag) {
            meta.deleteProperty(xap_NS, "Label");
        } else {
            // Stores the enum constant's name as the label text.
            meta.setProperty(xap_NS, "Label", flag.name());
        }
    }

}
