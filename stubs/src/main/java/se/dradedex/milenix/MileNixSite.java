/*
 * Stand-in for the vendor's web site and its remote settings. The addresses come from the settings
 * file system/site.properties in the program directory (-Dmilenix.installation.dir, else the
 * working directory) and point at this machine. The site sends no on-start code and no promotion;
 * the newest client version is the running version.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MileNixSite {

    private static MileNixSite instance;
    private final Properties settings = new Properties();

    private MileNixSite() {
        String dir = System.getProperty("milenix.installation.dir", System.getProperty("user.dir"));
        File file = new File(dir, "system/site.properties");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            } catch (IOException ex) {
                Logger.getLogger(MileNixSite.class.getName()).log(Level.WARNING, "Can't read " + file, ex);
            }
        }
    }

    public static synchronized MileNixSite getInstance() {
        if (instance == null) {
            instance = new MileNixSite();
        }
        return instance;
    }

    /** The site itself, not a cached copy of its settings: here the same instance. */
    public static MileNixSite getTrueInstance() {
        return getInstance();
    }

    private String get(String key, String path) {
        String base = settings.getProperty("site", "http://localhost:8080/");
        return settings.getProperty(key, base.endsWith("/") ? base + path : base + "/" + path);
    }

    /** Address put in made albums as the link to the generating program. */
    public static String getGeneratorUrl() {
        return getInstance().get("generator", "");
    }

    /** Promotion text for unlicensed albums: the site offers none. */
    public static String getPromotion() {
        return "";
    }

    public String getHelpUrl() {
        return get("help", "help");
    }

    public String getSupportingUrl() {
        return get("supporting", "supporting");
    }

    public String getSkinsUrl() {
        return get("skins", "skins");
    }

    public String getSkinDownloadUrl(String skinName) {
        return get("skins", "skins") + "/" + skinName + ".jaskin";
    }

    public String getUpgradeUrl() {
        return get("upgrade", "download");
    }

    public String getPricingUrl() {
        return get("pricing", "pricing");
    }

    public String getRecentAlbumsUrl() {
        return get("recentAlbums", "albums/recent");
    }

    /** Address of a picture's shop page; {0} stands for the picture's id. */
    public String getBuyImageUrl() {
        return get("buyImage", "buy?image={0}");
    }

    /** The newest client version the site offers: the running version. */
    public String getClientVersion() {
        try {
            // Read at run time: this module is built without the program's classes.
            return (String) Class.forName("se.dradedex.milenix.AlbumBean").getMethod("getInternalVersion").invoke(null);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Running version unknown", ex);
        }
    }

    /** The site sends no code to run at start. */
    public String getOnStartCodeUrl() {
        return null;
    }

    public String getOnStartCodeClassName() {
        return null;
    }
}
