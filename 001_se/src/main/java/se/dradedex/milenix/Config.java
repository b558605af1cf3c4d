/*
 * Holds the application-wide preferences in one instance that getConfig creates on first use. The
 * constructor finds the program directory, then builds layered directory lookups for skins,
 * extensions, plugins and tools. Some setters notify listeners through one shared
 * PropertyChangeSupport, some only store the value, and some also change global state such as the
 * default Locale, the message bundle, logger levels, system properties or the watchdog. The
 * derived directories depend on progDir, so after progDir changes newProgDir must run before
 * updateChainedDirs. The nested enums get their localized display text from Msg keys;
 * FileAddMethod also carries drag-and-drop action codes.
 */
package se.dradedex.milenix;

import java.awt.Frame;
import java.awt.dnd.DnDConstants;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;

import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

import se.dradedex.io.ChainedDirectory;
import se.dradedex.util.IO;
import se.dradedex.util.StringUtil;
import se.dradedex.util.annotations.Unbound;

/**
 * The constructor is private, so the only way to get an instance is getConfig, which keeps one
 * shared object for the whole program.
 */
public class Config implements Serializable {

    /**
     * setLook swaps this look-and-feel class for the system one when running on Java 9 or later,
     * so it takes effect only on older runtimes.
     */
    public static final String DARCULA_LAF_NAME = "com.bulenkov.darcula.DarculaLaf";
    /**
     * Each constant holds a message key, and toString resolves that key through Msg, so the text
     * shown follows the current language bundle.
     */
    public static enum LabelType {
        fileName("ui.fileName"),
        title("edit.titleLabel"),
        caption("ui.caption"),
        keywords("edit.keywords");

        private String nameKey;

        private LabelType(String nameKey) {
            this.nameKey = nameKey;
        }

        @Override
        public String toString() {
            return Msg.get(nameKey);
        }
    }
    /**
     * Each method holds a preferred and an alternative drag-and-drop action: ASK and COPY prefer
     * copy and fall back to link, while LINK prefers link and falls back to copy.
     */
    public static enum FileAddMethod {
        ASK("ui.ask", DnDConstants.ACTION_COPY, DnDConstants.ACTION_LINK),
        COPY("ui.copy", DnDConstants.ACTION_COPY, DnDConstants.ACTION_LINK),
        LINK("ui.link", DnDConstants.ACTION_LINK, DnDConstants.ACTION_COPY);

        private int dndAction, altDndAction;
        private String nameKey;

        private FileAddMethod(String nameKey, int dndAction, int altDndAction) {
            this.nameKey = nameKey;
            this.dndAction = dndAction;
            this.altDndAction = altDndAction;
        }

        @Override
        public String toString() {
            return Msg.get(nameKey);
        }

        public int getAction() {
            return dndAction;
        }

        public int getAltAction() {
            return altDndAction;
        }
    }
    /**
     * The display text comes from the key "prefs." plus the constant name, so doNothing looks up
     * "prefs.doNothing".
     */
    public static enum AfterPublishAction {
        openPublishedAlbum,
        doNothing;

        @Override
        public String toString() {
            return Msg.get("prefs." + name());
        }
    }
    /**
     * The display text is the message for "prefs." plus the constant name, followed by a colon.
     */
    public static enum ProjectOrdering {
        projectsByUse, projectsByName, projectsByReverseName;

        @Override
        public String toString() {
            return Msg.get("prefs." + name()) + ":";
        }
    }
    /**
     * Wraps java.util.logging levels, ordered from least to most verbose. toString shows the JDK's
     * localized level name, not the constant name.
     */
    public static enum LoggingLevel {
        off(Level.OFF),
        severe(Level.SEVERE),
        warning(Level.WARNING),
        info(Level.INFO),
        config(Level.CONFIG), fine(Level.FINE),
        finer(Level.FINER),
        finest(Level.FINEST),
        all(Level.ALL);

        private final Level level;

        private LoggingLevel(Level level) {
            this.level = level;
        }

        @Override
        public String toString() {
            return level.getLocalizedName();
        }

        public Level getLevel() {
            return level;
        }
    }

    /**
     * The default set of characters that the illegalCharacters field starts with;
     * setIllegalCharacters can replace it on the instance.
     */
    static final String ILLEGAL_CHARACTERS = "#$%&*\"\\/:;?=|~";
    private static Config theConfig;

    /**
     * skinsDir and pluginsDir are always recomputed from progDir by newProgDir; setSkinsDirectory
     * can later point skinsDir elsewhere.
     */
    public File progDir, skinsDir;
    /**
     * When a user config directory exists, this lookup checks the config-dir skins first and the
     * program-dir skins second; otherwise it covers only skinsDir.
     */
    public ChainedDirectory chainedSkinsDir;
    ChainedDirectory chainedExtDir, chainedPluginsDir, chainedToolsDir;
    public File pluginsDir;
    /**
     * The value "default" means the system property user.language decides the language; see
     * getInterpretedLanguage and setLanguage.
     */
    public String language = "default";

    private String look;

    private String lookAndFeel;

    private String webHostListUrl = "http://downloads.example/web-hosts.xml";

    private boolean cleanOutputFiles = true;

    private boolean synchronizeOutputDirectory = true;

    private boolean cacheThumbnails = true;

    private AfterPublishAction afterPublishAction = AfterPublishAction.openPublishedAlbum;

    private boolean encryptManifest = false;

    private String manifestPassword;

    private boolean zipstreaming = true;

    private LoggingLevel loggingLevel = LoggingLevel.warning;

    private String myAlbumsLocation;

    private boolean showTipOfTheDay = true;

    private int traceVersion = 3;

    private boolean includeHiResImagesDefault = true;

    private LabelType labelType = LabelType.caption;

    private FileAddMethod fileAddMethod = FileAddMethod.ASK;

    private String illegalCharacters = ILLEGAL_CHARACTERS;

    private boolean rememberCopiedFiles = true;

    private boolean writeXmp = true;

    private int maxSimultaneousTransfers = 8;

    private boolean compatibilityMode = false;

    private boolean useNativeFileDialogs = true;

    private boolean unifyColorModel = true;

    private boolean videoSupported = true;

    /**
     * Null means "use the built-in list": getSupportedVideoFormats fills it lazily, and
     * setSupportedVideoFormats stores null for an empty set.
     */
    private Set<String> supportedVideoFormats;

    private int dividerLocation = 0;

    private boolean allowFlashPreview = true;

    private ProjectOrdering projectOrdering = ProjectOrdering.projectsByUse;

    private boolean useInternalBrowser = true;

    private int recentProjects = 50;

    private int fontSize = 11;

    private boolean useWatchdog = false;

    private boolean useLayoutHints = true;

    private boolean checkForUpdates = true;

    private boolean backgroundSignInOnStart;

    /**
     * Holds java.awt.Frame state bits exactly as set; getWindowState filters them before
     * returning.
     */
    private int windowState = 0;

    /**
     * Shared by every setter that fires events. Listeners may register for one property name, such
     * as "language", or for all of them.
     */
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    private Config() {
        // MileNix directory
        progDir = new File("").getAbsoluteFile();
        // First guess: the skins and plugins folders under the working directory.
        newProgDir();
        // The working directory is accepted only if both skins and plugins exist under it.
        // Otherwise the fallbacks are tried in order: the milenix.installation.dir property, then
        // the parent of the class path, then the class-resource location, then the empty path.
        if (!skinsDir.exists() || !pluginsDir.exists()) {
            // Check if system property points out installation directory
            String instDirName = System.getProperty("milenix.installation.dir");
            if (instDirName != null)
                progDir = new File(instDirName);
            else {
                // This branch runs only when the whole class path string names an existing file,
                // such as a single jar; progDir then becomes the folder that holds it.
                File classPath = new File(System.getProperty("java.class.path"));
                if (classPath.exists())
                    progDir = classPath.getAbsoluteFile().getParentFile();
                else {
                    // Three levels up from the package se/dradedex/milenix is the class root. Its
                    // parent becomes progDir.
                    URL url = MileNix.class.getResource("../../../");
                    // getResource returns null when that location cannot be found. In that case
                    // progDir falls back to an empty relative path.
                    if (url != null)
                        // Derive the program directory from where the classes are located
                        progDir = new File(url.getFile()).getParentFile();
                    else
                        progDir = new File("");
                }
            }
            // Recomputes skinsDir and pluginsDir for the fallback progDir. Their existence is not
            // checked again, so the fallback is kept even if those folders are missing.
            newProgDir();
        }
        // swing.defaultlaf takes precedence when set; otherwise Darcula is requested, and setLook
        // may still replace it. The event fired here reaches no one, because no listener can be
        // registered before the constructor returns.
        setLook(System.getProperty("swing.defaultlaf") == null ? Config.DARCULA_LAF_NAME : System.getProperty("swing.defaultlaf"));

        // Must come after progDir and skinsDir are settled, because the chains are built from
        // them.
        updateChainedDirs();
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * Builds one chain each for skins, ext, plugins and tools, starting from the program
     * directory. If MiniConfig has a config directory, each chain is wrapped with that directory's
     * matching subfolder passed first and the program-dir chain passed second.
     */
    private void updateChainedDirs() {
        chainedSkinsDir = new ChainedDirectory(skinsDir);
        chainedExtDir = new ChainedDirectory(new File(progDir, "ext"));
        chainedPluginsDir = new ChainedDirectory(new File(progDir, "plugins"));
        chainedToolsDir = new ChainedDirectory(new File(progDir, "tools"));
        // A null config directory leaves only the program-directory chains.
        File configDir = MiniConfig.getMiniConfig().configDir;
        if (configDir != null) {
            // For skins, the decider compares the SkinProperties version of the two candidate
            // files. It chooses the background file only when that version compares strictly
            // greater, so on equal versions the foreground file is used.
            chainedSkinsDir = new ChainedDirectory(new File(configDir, "skins"), chainedSkinsDir, new ChainedDirectory.Decider() {

                @Override
                public boolean useBackgroundFile(File backgroundFile, File foregroundFile) {
                    SkinProperties bgProps = new SkinProperties(backgroundFile);
                    SkinProperties fgProps = new SkinProperties(foregroundFile);
                    return bgProps.getVersion().compareTo(fgProps.getVersion()) > 0;
                }
            });
            // The ext, plugins and tools chains decide between files by modification time through
            // the shared lastModifiedDecider.
            chainedExtDir = new ChainedDirectory(new File(configDir, "ext"), chainedExtDir, ChainedDirectory.lastModifiedDecider);
            chainedPluginsDir = new ChainedDirectory(new File(configDir, "plugins"), chainedPluginsDir, ChainedDirectory.lastModifiedDecider);
            chainedToolsDir = new ChainedDirectory(new File(configDir, "tools"), chainedToolsDir, ChainedDirectory.lastModifiedDecider);
        }
    }

    public static Config getConfig() {
        if (theConfig == null)
            theConfig = new Config();
        return theConfig;
    }

    /**
     * Returns newName inside the MiniConfig config directory. If that file does not exist yet but
     * oldName does exist in the user's home folder, the old file is copied over first and a note
     * is printed. An IOException from the copy is rethrown unchecked.
     */
    public static File getConfigFile(String newName, String oldName) {
        File oldFile = new File(System.getProperty("user.home"), oldName);
        File newFile = new File(MiniConfig.getMiniConfig().configDir, newName);
        // Creates the config directory before the copy so the target can be written. mkdir makes
        // only the last folder level, not any missing parents.
        MiniConfig.getMiniConfig().configDir.mkdir();
        try {
            // Migrate from old configuration file
            if (!newFile.exists() && oldFile.exists()) {
                IO.copyFile(oldFile, newFile, false);
                System.out.println("Config file " + newFile + " migrated from old location " + oldFile);
            }
            return newFile;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The order matters: newProgDir resets skinsDir and pluginsDir under the new directory, and
     * only then does updateChainedDirs rebuild every chain from them. This also discards any
     * earlier setSkinsDirectory choice.
     */
    public void setProgramDirectory(File progDir) {
        this.progDir = progDir;
        newProgDir();
        updateChainedDirs();
    }

    public void setProgramDirectory(String progDir) {
        setProgramDirectory(new File(progDir));
    }

    /**
     * Replaces the skins lookup with a single-layer chain over the given folder, which drops the
     * config-directory overlay until updateChainedDirs runs again. pluginsDir and the other chains
     * are unchanged.
     */
    public void setSkinsDirectory(File skinsDir) {
        this.skinsDir = skinsDir;
        this.chainedSkinsDir = new ChainedDirectory(skinsDir);
    }

    public void setSkinsDirectory(String skinsDir) {
        setSkinsDirectory(new File(skinsDir));
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Turns the "default" value into the system user.language; for example, "default" on a system
     * set to Swedish yields "sv". Any other value is returned as stored.
     */
    @Unbound
    public String getInterpretedLanguage() {
        return language.equals("default") ? System.getProperty("user.language") : language;
    }

    /**
     * The language must not be null, because equals is called on it. The default Locale keeps the
     * system country and takes either the given language or the system one. The bundle is reloaded
     * before the event fires, so listeners already see the new strings.
     */
    public void setLanguage(String language) {
        String oldLanguage = this.language;
        this.language = language;
        if (!language.equals("default"))
            Locale.setDefault(new Locale(language, System.getProperty("user.country", "")));
        else
            Locale.setDefault(new Locale(System.getProperty("user.language"), System.getProperty("user.country", "")));
        Msg.reloadBundle();
        changeSupport.firePropertyChange("language", oldLanguage, language);
    }

    /**
     * The only place skinsDir and pluginsDir are derived; both are simply subfolders of progDir.
     */
    private void newProgDir() {
        skinsDir = new File(progDir, "skins");
        pluginsDir = new File(progDir, "plugins");
    }

    public String getLook() {
        return look;
    }

    /**
     * java.specification.version is parsed as a double: "1.8" becomes 1.8 and "11" becomes 11.0,
     * so only Java 9 and later replace Darcula with the system look. The event carries the value
     * actually stored.
     */
    public void setLook(String look) {
        String old = this.look;
        if (Double.parseDouble(System.getProperty("java.specification.version")) >= 9.0 && DARCULA_LAF_NAME.equals(look))
            look = UIManager.getSystemLookAndFeelClassName();
        this.look = look;
        changeSupport.firePropertyChange("look", old, look);
    }

    /**
     * Separate from look, and fires no event; nothing in this class links the two fields.
     */
    public void setLookAndFeel(String lookAndFeel) {
        this.lookAndFeel = lookAndFeel;
    }

    public String getLookAndFeel() {
        return lookAndFeel;
    }

    public String getWebHostListUrl() {
        return webHostListUrl;
    }

    public void setWebHostListUrl(String webHostListUrl) {
        this.webHostListUrl = webHostListUrl;
    }

    public boolean isCleanOutputFiles() {
        return cleanOutputFiles;
    }

    public void setCleanOutputFiles(boolean clean) {
        cleanOutputFiles = clean;
    }

    public boolean isSynchronizeOutputDirectory() {
        return synchronizeOutputDirectory;
    }

    public void setSynchronizeOutputDirectory(boolean synchronizeOutputDirectory) {
        this.synchronizeOutputDirectory = synchronizeOutputDirectory;
    }

    public boolean isCacheThumbnails() {
        return cacheThumbnails;
    }

    public void setCacheThumbnails(boolean cacheThumbnails) {
        this.cacheThumbnails = cacheThumbnails;
    }

    public AfterPublishAction getAfterPublishAction() {
        return afterPublishAction;
    }

    public void setAfterPublishAction(AfterPublishAction afterPublishAction) {
        this.afterPublishAction = afterPublishAction;
    }

    public boolean isEncryptManifest() {
        return encryptManifest;
    }

    public void setEncryptManifest(boolean encryptManifest) {
        this.encryptManifest = encryptManifest;
    }

    public String getManifestPassword() {
        return manifestPassword;
    }

    public void setManifestPassword(String manifestPassword) {
        this.manifestPassword = manifestPassword;
    }

    public boolean isZipstreaming() {
        return zipstreaming;
    }

    public void setZipstreaming(boolean zipstreaming) {
        this.zipstreaming = zipstreaming;
    }

    public LoggingLevel getLoggingLevel() {
        return loggingLevel;
    }

    /**
     * Sets the level on MileNix.logger and also on each of its handlers, since a handler filters
     * records by its own level. The level name is also published as system property log.level, for
     * example "WARNING".
     */
    public void setLoggingLevel(LoggingLevel loggingLevel) {
        LoggingLevel oldLevel = this.loggingLevel;
        this.loggingLevel = loggingLevel;
        MileNix.logger.setLevel(loggingLevel.getLevel());
        for (Handler handler : MileNix.logger.getHandlers())
            handler.setLevel(loggingLevel.getLevel());
        System.setProperty("log.level", loggingLevel.getLevel().getName());
        changeSupport.firePropertyChange("loggingLevel", oldLevel, loggingLevel);
    }

    @Unbound
    public boolean isDebugMode() {
        // Lower level numbers are more verbose; FINE is 500. So fine, finer, finest and all count
        // as debug mode, while config, at 700, does not.
        return loggingLevel.getLevel().intValue() <= Level.FINE.intValue();
    }

    public String getMyAlbumsLocation() {
        // Falls back to a default when the stored path is null, empty, or has a parent folder that
        // no longer exists. A bare relative name with no parent is kept as it is.
        if (myAlbumsLocation == null || myAlbumsLocation.length() == 0 ||
                (new File(myAlbumsLocation).getParentFile() != null &&
                !new File(myAlbumsLocation).getParentFile().exists())) {
            File userHome = FileSystemView.getFileSystemView().getDefaultDirectory();
            // The default is a localized folder name under the platform's default user directory.
            // It is stored through the setter, so listeners are told about it.
            File myAlbums = new File(userHome, Msg.get("newproject.myAlbumsDirectory"));
            setMyAlbumsLocation(myAlbums.getAbsolutePath());
        }
        return myAlbumsLocation;
    }

    public void setMyAlbumsLocation(String myAlbumsLocation) {
        String oldMyAlbumsLocation = this.myAlbumsLocation;
        this.myAlbumsLocation = myAlbumsLocation;
        changeSupport.firePropertyChange("myAlbumsLocation", oldMyAlbumsLocation, myAlbumsLocation);
    }

    public boolean isShowTipOfTheDay() {
        return showTipOfTheDay;
    }

    public void setShowTipOfTheDay(boolean showTipOfTheDay) {
        this.showTipOfTheDay = showTipOfTheDay;
    }

    public LabelType getLabelType() {
        return labelType;
    }

    public void setLabelType(LabelType labelType) {
        LabelType oldType = this.labelType;
        this.labelType = labelType;
        changeSupport.firePropertyChange("labelType", oldType, labelType);
    }

    public FileAddMethod getFileAddMethod() {
        return fileAddMethod;
    }

    public void setFileAddMethod(FileAddMethod fileAddMethod) {
        this.fileAddMethod = fileAddMethod;
    }

    public boolean isIncludeHiResImagesDefault() {
        return includeHiResImagesDefault;
    }

    public void setIncludeHiResImagesDefault(boolean includeHiResImagesDefault) {
        this.includeHiResImagesDefault = includeHiResImagesDefault;
    }

    public String getIllegalCharacters() {
        return illegalCharacters;
    }

    public void setIllegalCharacters(String illegalCharacters) {
        this.illegalCharacters = illegalCharacters;
    }

    public boolean isRememberCopiedFiles() {
        return rememberCopiedFiles;
    }

    public void setRememberCopiedFiles(boolean rememberCopiedFiles) {
        this.rememberCopiedFiles = rememberCopiedFiles;
    }

    public boolean isWriteXmp() {
        return writeXmp;
    }

    public void setWriteXmp(boolean writeXmp) {
        this.writeXmp = writeXmp;
    }

    /**
     * The proxy host and port are not stored in fields; they are read from and written to the
     * JVM-wide http.proxy system properties.
     */
    public String getHttpProxyHost() {
        return System.getProperty("http.proxyHost");
    }

    public void setHttpProxyHost(String httpProxyHost) {
        // An empty host is written only when the property already exists, so clearing an existing
        // proxy sets it to "". An empty host with no existing property leaves it unset. A null
        // argument throws.
        if (httpProxyHost.length() > 0 || getHttpProxyHost() != null)
            System.setProperty("http.proxyHost", httpProxyHost);
    }

    public String getHttpProxyPort() {
        return System.getProperty("http.proxyPort");
    }

    public void setHttpProxyPort(String httpProxyPort) {
        // Same rule as for the host: an empty port only overwrites an existing property.
        if (httpProxyPort.length() > 0 || getHttpProxyPort() != null)
            System.setProperty("http.proxyPort", httpProxyPort);
    }

    public int getMaxSimultaneousTransfers() {
        return maxSimultaneousTransfers;
    }

    /**
     * No range check; the stored value is returned unchanged by the getter.
     */
    public void setMaxSimultaneousTransfers(int maxSimultaneousTransfers) {
        this.maxSimultaneousTransfers = maxSimultaneousTransfers;
    }

    public boolean isCompatibilityMode() {
        return compatibilityMode;
    }

    public void setCompatibilityMode(boolean compatibilityMode) {
        this.compatibilityMode = compatibilityMode;
    }

    public boolean isUseNativeFileDialogs() {
        return useNativeFileDialogs;
    }

    public void setUseNativeFileDialogs(boolean useNativeFileDialogs) {
        this.useNativeFileDialogs = useNativeFileDialogs;
    }

    public boolean isUnifyColorModel() {
        return unifyColorModel;
    }

    public void setUnifyColorModel(boolean unifyColorModel) {
        this.unifyColorModel = unifyColorModel;
    }

    /**
     * Returns the same field as isVideoSupported.
     */
    @Unbound
    public boolean isVideoSupport() {
        return videoSupported;
    }

    public boolean isVideoSupported() {
        return videoSupported;
    }

    public void setVideoSupported(boolean videoSupported) {
        boolean oldVideoSupport = this.videoSupported;
        this.videoSupported = videoSupported;
        changeSupport.firePropertyChange("videoSupported", oldVideoSupport, videoSupported);
    }

    public Set<String> getSupportedVideoFormats() {
        // The built-in list is parsed by StringUtil.stringToSet on first request and cached. From
        // then on it stays until setSupportedVideoFormats replaces it.
        if (supportedVideoFormats == null)
            supportedVideoFormats = StringUtil.stringToSet("g722, a64, ismv, mxf_d10, g729, iv8, 3gp, mpegtsraw, mts, mt2s, "
                + "wc3movie, shn, vqf, webm, ipod, ogg, smjpeg, rpl, idcin, ffm, xa, rawvideo, rtsp, roq, wmv, mpeg, mpg, sox, "
                + "sol, iss, gsm, f64be, wv, mov, bit, asf, mpeg1video, m4v, mjpeg, dxa, dv, s24be, mpjpeg, smoothstreaming, "
                + "3g2, dirac, pmp, ea, lxf, u32be, dfa, flic, lavfi, pva, apc, bethsoftvid, u16be, ea_cdata, null, mm, "
                + "asf_stream, dvd, u16le, wtv, nc, tty, vc1test, smush, nut, nuv, s32le, ivf, mtv, u24le, jv, bink, rso, "
                + "segment, mulaw, vmd, rcv, s32be, f32le, mlp, mpeg2video, dsicin, tmv, spdif, u8, siff, avi, mpegvideo, "
                + "anm, g723_1, sdp, psp, yuv4mpegpipe, xmv, s16le, 4xm, qcp, rtp, tiertexseq, ingenient, nsv, svcd, cdxl, "
                + "f32be, image2pipe, dnxhd, h263, vcd, h261, iff, w64, flv, gxf, flac, s24le, u24be, hls,applehttp, u32le, "
                + "bmv, h264, amr, latm, ipmovie, rl2, film_cpk, mgsts, rm, vc1, mpegts, wsvqa, mp4, vob, voc, mvi, mov,"
                + "mp4,3gp,3g2,mj2, eac3, lmlm4, truehd, psxstr, mxf, cavsvideo, r3d, mxg, s8, txd, f4v, smk, msnwctcp, "
                + "thp, paf, yop, image2, idf, filmstrip, c93, ilbc, mmf, f64le, s16be, matroska, qt, m2ts");
        return supportedVideoFormats;
    }

    public void setSupportedVideoFormats(Set<String> supportedVideoFormats) {
        this.supportedVideoFormats = supportedVideoFormats;
        // An empty set is stored as null, so the next getter call restores the built-in list. A
        // null argument throws here.
        if (supportedVideoFormats.isEmpty())
            this.supportedVideoFormats = null;
    }

    public int getDividerLocation() {
        return dividerLocation;
    }

    public void setDividerLocation(int dividerLocation) {
        this.dividerLocation = dividerLocation;
    }

    public boolean isAllowFlashPreview() {
        return allowFlashPreview;
    }

    public void setAllowFlashPreview(boolean allowFlashPreview) {
        boolean oldAllowFlashPreview = this.allowFlashPreview;
        this.allowFlashPreview = allowFlashPreview;
        changeSupport.firePropertyChange("allowFlashPreview", oldAllowFlashPreview, allowFlashPreview);
    }

    public ProjectOrdering getProjectOrdering() {
        return projectOrdering;
    }

    public void setProjectOrdering(ProjectOrdering projectOrdering) {
        this.projectOrdering = projectOrdering;
    }

    public boolean isUseInternalBrowser() {
        return useInternalBrowser;
    }

    public void setUseInternalBrowser(boolean useInternalBrowser) {
        boolean oldUseInternalBrowser = this.useInternalBrowser;
        this.useInternalBrowser = useInternalBrowser;
        changeSupport.firePropertyChange("useInternalBrowser", oldUseInternalBrowser, useInternalBrowser);
    }

    public int getRecentProjects() {
        return recentProjects;
    }

    public void setRecentProjects(int recentProjects) {
        int oldRecentProjects = this.recentProjects;
        this.recentProjects = recentProjects;
        changeSupport.firePropertyChange("recentProjects", oldRecentProjects, recentProjects);
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        int oldFontSize = this.fontSize;
        this.fontSize = fontSize;
        changeSupport.firePropertyChange("fontSize", oldFontSize, fontSize);
    }

    public boolean isUseWatchdog() {
        return useWatchdog;
    }

    /**
     * Stores the flag, then starts or stops the Watchdog singleton only when its running state
     * differs from the request, so repeated calls with the same value change nothing.
     */
    public void setUseWatchdog(boolean useWatchdog) {
        this.useWatchdog = useWatchdog;
        Watchdog wd = Watchdog.getInstance();
        if (useWatchdog && !wd.isRunning())
            wd.run();
        else if (!useWatchdog && wd.isRunning())
            wd.stop();
    }

    public boolean isUseLayoutHints() {
        return useLayoutHints;
    }

    public void setUseLayoutHints(boolean useLayoutHints) {
        this.useLayoutHints = useLayoutHints;
    }

    public boolean isCheckForUpdates() {
        return checkForUpdates;
    }

    public void setCheckForUpdates(boolean checkForUpdates) {
        this.checkForUpdates = checkForUpdates;
    }

    public boolean isBackgroundSignInOnStart() {
        return backgroundSignInOnStart;
    }

    public void setBackgroundSignInOnStart(boolean backgroundSignInOnStart) {
        this.backgroundSignInOnStart = backgroundSignInOnStart;
    }

    public int getWindowState() {
        // ICONIFIED is bit 1, and any stored state with that bit set comes back as NORMAL. For
        // example, 1 (iconified) returns 0, 6 (maximized both ways) returns 6, and 7 returns 0,
        // which loses the maximized bits too.
        return (windowState & Frame.ICONIFIED) != 0 ? Frame.NORMAL : windowState;
    }

    public void setWindowState(int windowState) {
        this.windowState = windowState;
    }


}
