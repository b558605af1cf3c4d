package se.dradedex.milenix;
import bsh.Interpreter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.ImageObserver;
import java.beans.ExceptionListener;
import java.beans.PropertyChangeSupport;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.milenix.filters.LogoFilter;
import net.milenix.jlibraw.RAWImageReadParam;

import se.dradedex.imaging.exif.ImageInfoFormatter;
import se.dradedex.tags.Template;
import se.dradedex.util.DigestUtil;
import se.dradedex.util.IO;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.Scope;
import se.dradedex.util.annotations.Bean;
import se.dradedex.util.annotations.Unbound;

public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {

    public static final String PRODUCT_DISPLAY_VERSION = "14";
    public static final String PRODUCT_INTERNAL_VERSION = "14.0.11";

    /**
     * Filename (lowercase) of settings file that is used when running in headless mode.
     * If this file is found in the program's system folder then its settings are loaded.
     */
    public static final String HEADLESS_SETTINGS_NAME = "headless-settings.jap";

    /**
     *Default ordering of images (i.e. order by date)
     */
    public static final String ORDER_BY_DATE = "OrderByDate";

    /**
     * Order images by added date.
     */
    public static final String ORDER_BY_ADDED_DATE = "OrderByAddedDate";

    /**
     *Order images by camera date.
     */
    public static final String ORDER_BY_CAMERA_DATE = "OrderByCameraDate";

    /**
     *Order images by filename.
     */
    public static final String ORDER_BY_NAME = "OrderByName";

    /**
     * Order images by simple filename.
     */
    public static final String ORDER_BY_SIMPLE_NAME = "OrderBySimpleName";

    /**
     *	Special ordering that reads the exact order from a file "albumfiles.txt".
     */
    public static final String CUSTOM_ORDER_FILE = "albumfiles.txt";

    /**
     *Image linking options. How scaled images are linked.
     */
    public static final String LINK_ORIGINALS = "LinkOriginals";

    public static final String LINK_ORIGINALS_VIA_SCALED = "LinkOriginalsViaScaled";

    public static final String LINK_HI_RES_VIA_SCALED = "LinkHiResViaScaled";

    public static final String LINK_SCALED = "LinkScaled";

    /**
     *Image resize settings used to generate 'smooth'/'normal' quality.
     */
    public static final String SCALE_SMOOTH = "ScaleSmooth";

    public static final String SCALE_MEDIUM = "ScaleMedium";

    /**
     *Image resize settings used to generate 'fast' quality.
     */
    public static final String SCALE_FAST = "ScaleFast";
    static final String GIFS_DIR = "gifs";
    private static final String STYLES_FILE = "styles.css";
    private boolean smartMake;

    /**
     * Returns the first existing file in ScriptLanguage order. Later matches are logged and
     * ignored. If none exists, the path for the first language is returned, so the caller gets a
     * non-null file to test with exists().
     */
    static File resolveScriptFile(File dir, String baseName)
    {
        boolean found = false;
        File file = null;

        for (ScriptLanguage sl : ScriptLanguage.values())
        {
            File f = new File(dir, baseName + "." + sl.getExtension());

            // The first candidate is kept as the fallback for when no file exists.
            if (file == null)
            {
                file = f;
            }

            if (f.exists())
            {
                if (found)
                {
                    System.err.println("Multiple " + baseName + " files found in skin. Ignoring " + f.getName());
                }
                else
                {
                    found = true;
                    file = f;
                }
            }
        }

        return file;
    }

    private static File[] resolveScriptFiles(File dir)
    {
        File[] files = dir.listFiles((d, name) -> {
            String ext = IO.extensionOf(name);

            for (ScriptLanguage sl : ScriptLanguage.values())
            {
                if (ext.equals(sl.getExtension()))
                {
                    return true;
                }
            }

            return false;
        });

        // listFiles returns null when dir is not a readable directory. An empty array is returned
        // instead so callers can loop without a check.
        return files != null ? files : new File[0];
    }

    /**
     * The extension of an existing script wins. Otherwise the skin's scriptLanguage property
     * decides, defaulting to BEANSHELL. valueOf throws IllegalArgumentException for a name that is
     * not a constant.
     */
    private ScriptLanguage resolveScriptLanguage(File scriptFile)
    {
        if (scriptFile.exists())
        {
            String ext = IO.extensionOf(scriptFile);

            for (ScriptLanguage sl : ScriptLanguage.values())
            {
                if (sl.getExtension().equals(ext))
                {
                    return sl;
                }
            }
        }

        if (skinProperties != null)
        {
            return ScriptLanguage.valueOf(skinProperties.getProperty("scriptLanguage", ScriptLanguage.BEANSHELL.name()));
        }

        return ScriptLanguage.BEANSHELL;
    }

    /**
     * Recurses into subfolders, applying the same filter at every level. Target folders are
     * created even when the filter leaves them empty.
     */
    private void copyAlbumFolder(File srcDir, File destDir, AlbumFileFilter filter) throws IOException
    {
        IO.createDirectories(destDir.toPath());
        FileCollection fc = new FileCollection(this, srcDir);

        for (File f : fc.listFiles(filter))
        {
            File dst = new File(destDir, f.getName());

            if (f.isDirectory())
            {
                copyAlbumFolder(f, dst, filter);
            }
            else
            {
                IO.copyFile(f, dst);
            }
        }
    }

    /**
     * A missing model class yields null without a log entry. Instantiation and access failures are
     * logged and also yield null.
     */
    private Object getSlideModel()
    {
        String modelClassName = getSkinProperties().getProperty("slideModel", "SlideModel");

        try
        {
            Class modelClass = smartLoadClass(modelClassName);
            return modelClass.newInstance();
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }
        catch (InstantiationException | IllegalAccessException ex)
        {
            Logger.getLogger(AlbumBean.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;
    }

    public enum CreditText
    {
        credit1, credit2, credit3, credit4, credit5, credit6, credit7, credit8, credit9, credit10, credit11, credit12;

        @Override
        public String toString()
        {
            return Msg.get("ui." + name());
        }
    }

    private enum MakeMode
    {
        smart,
        all,
        changes;
    }

    static final LogoFilter playSuperimposeFilter = LogoFilter.getVideoOverlay();
    private static final String DEFAULT_INDEX_PAGE_NAME = "index";
    private static final int MAX_ROWS = 999;
    /**
     * Static, so all beans in the process share this one map.
     */
    protected static final Map application = new PrintSafeHashMap();
    public HashMap evalStats = new HashMap();
    private final ImageInfoFormatter formatter = new ImageInfoFormatter();
    private final Config cfg = Config.getConfig();
    Object using;
    private Map album;
    Scope globalVariables;
    Map<File, Scope> fileVariables;
    Template indexTemplate;
    Template slideTemplate;
    private boolean mediaRSS = true;
    private boolean widgetInjection = true;
    private boolean excludeBacklinks = false;
    private boolean suppressIEWarnings = true;
    private String userName = "";
    static final String mediaRSSPath = "album.rss";
    private long startTime;
    private int processedFiles;
    private int totalFiles;
    private String directory = "";
    private String thumbSize = "124x124";
    private String imageSize = "640x480";
    private Color imageBackgroundColor = Color.white;
    Dimension thumbDim = new Dimension(124, 124);
    Dimension imageDim = new Dimension(640, 480);
    private int cols = 6;
    private int rows = 4;
    private int limit = 0;
    private int qualityPercent = 85;
    private int imageScale = 1; // Retina
    private int thumbScale = 1; // HiDPI
    private boolean highThumbnailCompressionQuality = false;
    private int sharpenPercent = 25;
    private boolean progressiveMode = false;
    private boolean classicReaders = false;
    private boolean useThumbForFolderIcon = true;
    private int cpuCores = calculateDefaultThreads();
    private boolean slides = true;
    private boolean makeThumbs = true;
    private int albumWidth = 560;
    private int albumHeight = 420;
    private Set<String> contributors = new HashSet<>();
    private RAWImageReadParam rawParam = new RAWImageReadParam();
    private MileNixContext context;
    private transient Vector albumBeanListeners;
    private PropertyChangeSupport changeSupport;

    /**
     * Capped at 4, e.g. 8 available processors give 4 and 2 give 2.
     */
    private int calculateDefaultThreads()
    {
        int nThreads = Runtime.getRuntime().availableProcessors();

        if (nThreads > 4)
        {
            nThreads = 4;
        }

        return nThreads;
    }

    public int getAlbumHeight() {
        return albumHeight;
    }

    public void setAlbumHeight(int albumHeight) {
        this.albumHeight = albumHeight;
    }

    public int getAlbumWidth() {
        return albumWidth;
    }

    public void setAlbumWidth(int albumWidth) {
        this.albumWidth = albumWidth;
    }

    public boolean isMakeThumbs() {
        return makeThumbs;
    }

    public void setMakeThumbs(boolean makeThumbs) {
        this.makeThumbs = makeThumbs;
    }

    private String dateFormat = "";
    private String scalingMethod = SCALE_SMOOTH;
    private boolean acceleratedScaling = true;
    private boolean subdirs = true;
    private boolean appendImages = false;
    private boolean updatedDirsOnly = false;
    private boolean excludeByDefault = false;
    private boolean keepMetaData = false;
    private boolean keepXmpData = true;
    private String homepageAddress = "";
    private String homepageLinkText = "";
    private String indexPageName = DEFAULT_INDEX_PAGE_NAME;
    private String framesetPageName;
    private boolean urlEncode = true;
    private String imageOrdering = ORDER_BY_DATE;
    private Comparator customImageOrdering;
    private boolean metaData = true;
    private String outputDirectory = "album";
    private String albumAddress = "";
    private String imageLinking = LINK_SCALED;
    private boolean copyOriginals = true;
    private String skin = "Tiger";
    private String style = "Linen.css";
    private String resourceDirectory = "res";
    private String thumbDirectory = "thumbs";
    private String closeupDirectory = "slides";
    private String slideDirectory = "slides";
    private String hiResDirectory = "hi-res";
    private String thumbnailPrefix = "";
    private String closeupPrefix = "";
    private String pageExtension = ".html";
    private boolean includeDirectories = true;
    private Map userVariables = new PrintSafeHashMap();
    private Map skinVariables = new PrintSafeHashMap();
    private VideoProcessor videoProcessor;
    private boolean useCustomVideoSettings = false;
    private boolean frames;
    private String accountProfileName = "";
    private String remoteDirectory = "album";
    private boolean reverseOrder;
    private LinkedList<JAFilterNode> filters = new LinkedList();
    private String characterEncoding;
    private String textEncoding;
    private boolean writeUTF8 = true;
    boolean _useScaledImagesAsOriginals = false;
    private boolean directoriesFirst = true;
    private String ignorePattern = "\\..*"; // Names starting with "." are ignored by default
    private String includePattern = "";
    boolean readXmp = true;
    boolean textFileComment = true;
    boolean jpegComment = false;
    boolean iptcCaption = true;
    boolean exifUserComment = false;
    TitleSource titleSource = TitleSource.IPTCObjectName;
    boolean highQualityThumbs = true;
    boolean forceJPEGWriting = false;
    private boolean superimposeFilmIcon = true;
    boolean exifImageDescription = false;
    private DateFormat df = new SimpleDateFormat();
    /**
     * The English locale keeps day and month names English whatever the default locale is, as RSS
     * dates expect.
     */
    private DateFormat mediaRssDf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    /**
     * Field initializers run in textual order. cfg is set above, and skinDir must be set before
     * skinProperties, which reads it.
     */
    public File skinDir = cfg.chainedSkinsDir.getFile(skin);
    private File slidesDir;
    private File resDir;
    public File srcResDir;
    private File rootImageDir;
    private AlbumObjectFactory factory;
    transient AlbumObject root;
    File rootOutputDir;
    private boolean includeHiResImages = true;
    Dimension hiResDim = new Dimension(2048, 2048);
    private PageNamer pageNamer;
    private FileNamer fileNamer;
    private boolean visibleOnProfilePage = true;
    private String webPassword = "";
    private LicenseManager licenseManager;
    private boolean searchEngineFriendlyNames;
    private boolean webSafeNames = true;
    private boolean chainDirectories = false;
    private ChainedObjects chainedObjects = null;
    private SkinProperties skinProperties = new SkinProperties(skinDir);
    private Object slideModel;
    private String creator = "";
    private String rights = "";
    private String rightsURL = "";
    private boolean overrideExistingCopyright = false;
    ExecutorService threadPool = null;
    private CreditText creditText;
    int currentRows;
    int indexNum;
    int imagesPerIndex;
    int indexImageCount;
    Scope indexVariables;
    private Interpreter interpreter;
    ScriptEnginePool scriptEnginePool;

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getRights() {
        return rights;
    }

    public void setRights(String rights) {
        this.rights = rights;
    }

    public String getRightsURL() {
        return rightsURL;
    }

    public void setRightsURL(String rightsURL) {
        this.rightsURL = rightsURL;
    }

    public boolean isOverrideExistingCopyright() {
        return overrideExistingCopyright;
    }

    public void setOverrideExistingCopyright(boolean overrideExistingCopyright) {
        this.overrideExistingCopyright = overrideExistingCopyright;
    }

    public LicenseManager getLicenseManager() {
        if (licenseManager == null) {
            licenseManager = MileNixContext.getInstance().getLicenseManager();
        }
        return licenseManager;
    }

    void setLicenseManager(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public PageNamer getPageNamer() {
        return pageNamer;
    }

    public void setPageNamer(PageNamer pageNamer) {
        this.pageNamer = pageNamer;
    }

    public FileNamer getFileNamer() {
        return fileNamer;
    }

    public void setFileNamer(FileNamer fileNamer) {
        this.fileNamer = fileNamer;
    }

    private ScriptLanguage scriptLanguage = ScriptLanguage.BEANSHELL;

    ScriptLanguage getScriptLanguage() {
        return scriptLanguage;
    }
    TemplateParser parser;
    private ImageProcessor imageProcessor = new StandardImageProcessor();
    private URLClassLoader classLoader;
    private long lastMadeDate;
    private String imageSettingsHash;
    private String lastImageSettingsHash;
    private String videoSettingsHash;
    private String lastVideoSettingsHash;
    AlbumObject[] currentObjects;

    public static String getDisplayVersion() {
        return PRODUCT_DISPLAY_VERSION;
    }

    /**
     * Parses the digits before the first dot, e.g. "14" gives 14 and "14.0.11" would also give 14.
     */
    private static int getMajorVersion() {
        String ver = PRODUCT_DISPLAY_VERSION;
        // Strip everything behind first point (.)
        int dotIndex = ver.indexOf('.');
        return Integer.parseInt(dotIndex != -1 ? ver.substring(0, dotIndex) : ver);
    }

    public static String getInternalVersion() {
        return PRODUCT_INTERNAL_VERSION;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // The shared thread pool is shut down only when this bean is finalized.
        if (threadPool != null) {
            threadPool.shutdown();
        }
    }

    public AlbumBean() {
        this(MileNixContext.getInstance());
    }

    public AlbumBean(MileNixContext context) {
        this.context = context;
        // Only the first bean built on a context registers itself as the engine and creates the
        // object factory. Later beans share the existing factory.
        if (context.getAlbumObjectfactory() == null) {
            context.setEngine(this);
            AlbumObjectFactory factory = new AlbumObjectFactory(this);
            context.setAlbumObjectfactory(factory);
        }
        includeHiResImages = Config.getConfig().isIncludeHiResImagesDefault();
        textEncoding = System.getProperty("milenix.file.encoding");
        // MacRoman and Cp1252 are mapped to ISO-8859-1.
        if (textEncoding.equals("MacRoman") || textEncoding.equals("Cp1252")) {
            setTextEncoding("ISO-8859-1");
        }

        // The interpreter and class loader exist before any headless settings are applied.
        initInterpreter();

        // A context without a frame is taken as headless. If present, headless-settings.jap in the
        // system folder is loaded, and a read failure aborts construction with a RuntimeException.
        if (context.getFrame() == null) // Assume headless. Load preferences
        {
            File systemDir = new File(Config.getConfig().progDir, "system");
            File headlessSettingsFile = new File(systemDir, HEADLESS_SETTINGS_NAME);

            if (headlessSettingsFile.exists()) {
                Properties props = new Properties();

                try {
                    FileInputStream fis = new FileInputStream(headlessSettingsFile);
                    props.load(fis);
                    fis.close();
                    setProperties(props);
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    public SkinProperties getSkinProperties() {
        return skinProperties;
    }

    @Unbound
    public ChainedObjects getChainedObjects() {
        // Built once from whatever root is set at the first call and then cached.
        if (chainedObjects == null) {
            chainedObjects = new ChainedObjects(root, this);
        }

        return chainedObjects;
    }

    @Bean
    public RAWImageReadParam getRawParam() {
        return rawParam;
    }

    @Bean
    public void setRawParam(RAWImageReadParam rawParam) {
        this.rawParam = rawParam;
    }

    void initInterpreter() {
        // An existing loader is reused. The interpreter and the script engine pool are rebuilt on
        // every call and share that loader.
        if (classLoader == null) {
            setClassLoader();
        }
        interpreter = new Interpreter();
        interpreter.setClassLoader(classLoader);
        scriptEnginePool = new ScriptEnginePool(classLoader);
    }

    private void setClassLoader() {
        File skinPluginsDir = new File(skinDir, "plugins");
        File skinLibDir = new File(skinDir, "lib");

        try {
            LinkedList<URL> all = new LinkedList<>();

            if (skinPluginsDir.exists()) {
                all.add(skinPluginsDir.toURI().toURL());
            }
            if (skinLibDir.exists()) {
                all.addAll(Main.buildURLList(skinLibDir));
            }
            // URLClassLoader asks the parent first and then searches the URLs in list order. Skin
            // plugins and skin lib jars therefore win over the global plugins folder, but never
            // over classes the application loader already provides.
            all.add(cfg.pluginsDir.toURI().toURL()); // Add mileNix plugin after skin plugins to allow skin plugins to override ours

            URL[] allURLs = all.toArray(new URL[0]);
            // The interpreter is switched to the new loader before the old one is closed, so it
            // never points at a closed loader.
            URLClassLoader oldClassLoader = classLoader;
            classLoader = new URLClassLoader(allURLs, getClass().getClassLoader());
            // Update BeanShell
            if (interpreter != null) {
                interpreter.setClassLoader(classLoader);
                interpreter.getClassManager().setClassLoader(classLoader);
            }
            closeClassLoader(oldClassLoader);
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }

    private void closeClassLoader(URLClassLoader cl) {
        // For a null loader the instanceof test is false, so this also covers the first call, when
        // no loader exists yet.
        if (cl instanceof Closeable) {
            try {
                cl.close();
                // After closing the loader, the JarFile behind each jar: URL is closed too.
                // Failures are printed and not rethrown.
                for (URL u : cl.getURLs()) {
                    if (u.getProtocol().equals("jar")) {
                        ((JarURLConnection) u.openConnection()).getJarFile().close();
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
            }
        }
    }

    public void unloadCurrentSkin() throws IOException {
        System.out.println("Unloading " + getSkin());
        closeClassLoader(classLoader);
        // initInterpreter builds a new loader on its next call. Until then the existing
        // interpreter still refers to the closed one.
        classLoader = null;
    }

    @Override
    public AlbumBean clone() {
        try {
            return (AlbumBean) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void setImageProcessor(ImageProcessor processor) {
        imageProcessor = processor;
    }

    private String getImageSettingsHash() {
        HashMap props = new HashMap();
        props.put("imageSize", getImageSize());
        props.put("thumbSize", getThumbSize());
        props.put("scalingMethod", getScalingMethod());
        props.put("sharpenPercent", getSharpenPercent());
        props.put("qualityPercent", getQualityPercent());
        // Keys are added only when they differ from their defaults, so with default settings the
        // hash matches one computed from a map without these keys.
        if (highThumbnailCompressionQuality)
        {
            props.put("highThumbnailCompressionQuality", highThumbnailCompressionQuality);
        }
        props.put("progressiveMode", isProgressiveMode());
        props.put("keepMetaData", isKeepMetaData());
        // Every filter in the stack is encoded into the hash, so a filter's state changes the hash
        // only as far as XMLEncoder can write it as bean properties.
        props.put("filterStack", filters);
        if (thumbScale > 1) {
            props.put("thumbScale", thumbScale);
        }
        if (imageScale > 1) {
            props.put("imageScale", imageScale);
        }

        // Encode map with an XMLEncoder and feed the result to an MD5 digest generator
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // XMLEncoder resolves classes through the context class loader, so it is switched to the
        // skin and plugin loader while the filter stack, whose classes may come from there, is
        // encoded.
        ClassLoader threadCL = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(classLoader);
        XMLEncoder e = new XMLEncoder(new BufferedOutputStream(bos));
        // Encoding errors are printed, not thrown, so the hash can be computed from partial XML.
        e.setExceptionListener(new ExceptionListener() {

            @Override
            public void exceptionThrown(Exception e) {
                e.printStackTrace(System.err);
            }
        });
        try {
            e.writeObject(props);
            e.close();
            Thread.currentThread().setContextClassLoader(threadCL);
            String s = bos.toString("UTF-8");
            // Strip the header
            BufferedReader in = new BufferedReader(new StringReader(s));
            // The first two lines are the XML declaration and the opening java element, which
            // carries the running Java version. Leaving them out keeps the hash stable across Java
            // runtimes.
            in.readLine(); // version
            in.readLine(); // encoder definition
            StringBuilder buf = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                buf.append(line);
                buf.append('\n');
            }

            return DigestUtil.md5(buf.toString());
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Default serialization, so the transient root and listener list are null after reading.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
    }

    @Override
    public void setDirectory(String newDirectory) {
        String oldDirectory = directory;
        directory = newDirectory;
        firePropertyChange("directory", oldDirectory, newDirectory);
    }

    @Override
    public String getDirectory() {
        return directory;
    }

    /**
     * The stored string is rebuilt from the parsed size, e.g. "124x124". parseSize may throw
     * ParameterException. Unlike setImageSize, no property change is fired.
     */
    public void setThumbSize(String newThumbSize) throws ParameterException {
        thumbSize = newThumbSize;
        thumbDim = parseSize(thumbSize);
        // Remove spaces
        thumbSize = "" + thumbDim.width + "x" + thumbDim.height;
    }

    public String getThumbSize() {
        return thumbSize;
    }

    public void setImageSize(String newImageSize) throws ParameterException {
        Dimension oldImageDim = imageDim;
        imageSize = newImageSize;
        imageDim = parseSize(imageSize);
        // Remove spaces
        imageSize = "" + imageDim.width + "x" + imageDim.height;
        // The old value is the previous Dimension object, so listeners receive both sizes.
        firePropertyChange("imageDim", oldImageDim, imageDim);
    }

    public String getImageSize() {
        return imageSize;
    }

    @Unbound
    public Dimension getImageDim() {
        // A copy is returned so callers cannot alter the bean's size.
        return new Dimension(imageDim);
    }

    @Unbound
    public Dimension getThumbDim() {
        return new Dimension(thumbDim);
    }

    public void setCols(int newCols) {
        // Ignore a column count of zero
        if (newCols == 0) {
            return;
        }
        this.cols = newCols;
    }

    public int getCols() {
        return cols;
    }

    public void setQualityPercent(int newQualityPercent) {
        this.qualityPercent = newQualityPercent;
    }

    public int getQualityPercent() {
        return qualityPercent;
    }

    public boolean isHiDPIThumbs() {
        return thumbScale > 1;
    }

    public void setHiDPIThumbs(boolean hiDPI) {
        // HiDPI means a scale of 2, otherwise 1.
        thumbScale = hiDPI ? 2 : 1;
    }

    /**
     * @return Scale for main images
     */
    @Unbound
    public int getImageScale() {
        return imageScale;
    }

    @Unbound
    public int getScaleForStage(int stage) {
        // Stages 1 to 3 use the main image scale. Every other stage, including unknown ones, uses
        // the thumbnail scale.
        switch (stage) {
            case 1:
            case 2:
            case 3:
                return getImageScale();
            default:
                return getThumbScale();
        }
    }

    /**
     * @return Scale for thumbnails
     */
    @Unbound
    public int getThumbScale() {
        return thumbScale;
    }

}
