package se.dradedex.milenix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import se.dradedex.util.VersionNumber;

/**
 * A skin's own settings, read from skin.properties in the skin's folder (an absent file gives no
 * settings): e.g. version, skinFamily, skinModel, slideModel, style, preventCopy,
 * enableThumbnailLayout, makeWebLocationSlides, compatibilityMode, trueOriginalPath and
 * autoWidgetInjection.
 */
public class SkinProperties extends Properties {

    private static final String FILE_NAME = "skin.properties";

    private final File skinDir;
    private RepositoryProperties repositoryProperties;

    public SkinProperties(File skinDir) {
        this.skinDir = skinDir;
        File f = new File(skinDir, FILE_NAME);
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                load(in);
            } catch (IOException ex) {
                MileNix.logger.warning("Can't read " + f + ": " + ex);
            }
        }
    }

    /** The skin's version, "0" when it names none. */
    public VersionNumber getVersion() {
        return new VersionNumber(getProperty("version", "0"));
    }

    /** Whether the skin uses the thumbnail layout settings of the album settings (default yes). */
    public boolean isEnableThumbnailLayout() {
        return !"false".equals(getProperty("enableThumbnailLayout"));
    }

    /** Whether web locations get slide pages of their own (default no). */
    public boolean isMakeWebLocationSlides() {
        return "true".equals(getProperty("makeWebLocationSlides"));
    }

    /** Whether the skin needs the variables kept per file, as older skins did (default no). */
    public boolean isCompatibilityMode() {
        return "true".equals(getProperty("compatibilityMode"));
    }

    /** Whether originalPath points at the true original rather than the hi-res copy (default no). */
    public boolean isTrueOriginalPath() {
        return "true".equals(getProperty("trueOriginalPath"));
    }

    /** Whether the engine may inject the widget code into the skin's pages (default yes). */
    public boolean isAutoWidgetInjection() {
        return !"false".equals(getProperty("autoWidgetInjection"));
    }

    /** Writes the properties back to the skin's skin.properties. */
    public void save() throws IOException {
        try (OutputStream out = new FileOutputStream(new File(skinDir, FILE_NAME))) {
            store(out, "Skin properties");
        }
    }

    /**
     * What the skin repository of the web site tells about this skin, fetched once.
     *
     * @throws IOException when the site can't be reached or knows nothing of the skin
     */
    public synchronized RepositoryProperties getRepositoryProperties() throws IOException {
        if (skinDir == null) {
            throw new IOException("No skin");
        }
        if (repositoryProperties == null) {
            repositoryProperties = new RepositoryProperties(skinDir.getName());
        }
        return repositoryProperties;
    }

    /**
     * The repository's entry of a skin, read from the site's skins address followed by
     * /&lt;skin name&gt;/repository.properties: version (the current one), lastUpdated
     * (yyyy-MM-dd), skinPage (address of the skin's page) and usesFlash.
     */
    public static class RepositoryProperties extends Properties {

        private final String skinName;

        RepositoryProperties(String skinName) throws IOException {
            this.skinName = skinName;
            URL url = new URL(MileNixSite.getInstance().getSkinsUrl() + "/"
                    + URLEncoder.encode(skinName, StandardCharsets.UTF_8.name()).replace("+", "%20") + "/repository.properties");
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            try (InputStream in = conn.getInputStream()) {
                load(in);
            }
        }

        public VersionNumber getCurrentVersion() {
            return new VersionNumber(getProperty("version", "0"));
        }

        /** The date of the last update in the user's date format, or "" when unknown. */
        public String getFormattedLastUpdated() {
            String s = getProperty("lastUpdated");
            if (s == null) {
                return "";
            }
            try {
                Date date = new SimpleDateFormat("yyyy-MM-dd").parse(s);
                return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
            } catch (ParseException ex) {
                return s;
            }
        }

        public String getSkinPage() {
            return getProperty("skinPage", MileNixSite.getInstance().getSkinsUrl() + "/" + skinName);
        }

        public boolean isUsesFlash() {
            return "true".equals(getProperty("usesFlash"));
        }
    }
}
