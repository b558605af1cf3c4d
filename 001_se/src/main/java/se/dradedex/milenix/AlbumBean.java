/*
 * Generates a web album from a source folder tree. prepareMakeAlbum reads the settings, builds the
 * root AlbumObject through the factory, fills globalVariables, runs the init scripts and starts a
 * fixed thread pool. makeAlbumForFolder then walks the folders recursively: it registers each
 * object's template variables in parallel, writes the index pages, web pages and slide pages, and
 * scales images on worker tasks that draw indices from a shared Counter. Variables live in chained
 * Scope objects: global, then folder, then index page, then object. makeAlbum saves settings
 * hashes in the root properties after a normal run, so later smart makes can tell which images
 * need regenerating.
 */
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
import bsh.EvalError;
import bsh.NameSpace;
import bsh.Primitive;
import bsh.UtilEvalError;
import bsh.engine.BshScriptEngine;
import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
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
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.beans.PropertyChangeListener;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageReadParam;
import javax.imageio.metadata.IIOMetadata;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.swing.JComponent;
import marcoschmidt.ImageInfo;
import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterRenderer;
import net.milenix.metadata.exif.ExtendedExifDescriptor;
import net.milenix.metadata.exif.ExtendedGpsDescriptor;
import org.apache.sanselan.Sanselan;
import se.dradedex.io.CachedFile;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.scaling.ImageScaler;
import se.dradedex.milenix.structure.MirrorTransformer;
import se.dradedex.milenix.structure.Transformer;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.tags.Section;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.FileFilters;
import se.dradedex.util.FormattedDate;
import se.dradedex.util.NamedThreadFactory;
import se.dradedex.util.Orientation;
import se.dradedex.util.Replacer;
import se.dradedex.util.RotationSupport;
import se.dradedex.util.ScriptExceptions;
import se.dradedex.util.SmartResourceBundle;
import se.dradedex.util.Stopwatch;

/**
 * Album engine that turns album objects into slide pages and fills each object's template
 * variables. It is its own ImageObserver, so it can pass itself to Image.getWidth and
 * Image.getHeight.
 * <p>
 * JavaBeans-family class, more or less.
 */
@SuppressWarnings("unchecked")
public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {

    /**
     * getMajorVersion parses this string up to its first dot, and makeAlbum parses it as a double
     * when a license version is too old, so it must stay numeric.
     */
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

    /**
     * In this mode the thumbnail leads to a scaled image or slide page, and that page links on to
     * the original; addImageLinks sets both imagePath and originalPath for it.
     */
    public static final String LINK_ORIGINALS_VIA_SCALED = "LinkOriginalsViaScaled";

    /**
     * Like the via-scaled mode, but the extra link goes to a copy scaled to fit hiResDim inside
     * hiResDirectory; setImageLinking also turns includeHiResImages on when this mode is chosen.
     */
    public static final String LINK_HI_RES_VIA_SCALED = "LinkHiResViaScaled";

    /**
     * setImageLinking maps any unrecognized value to this mode.
     */
    public static final String LINK_SCALED = "LinkScaled";

    /**
     *Image resize settings used to generate 'smooth'/'normal' quality.
     */
    public static final String SCALE_SMOOTH = "ScaleSmooth";

    /**
     * Any method other than ScaleSmooth makes processImage load the source with subsampling, which
     * is computed from the target size, so this mode trades quality for loading speed.
     */
    public static final String SCALE_MEDIUM = "ScaleMedium";

    /**
     *Image resize settings used to generate 'fast' quality.
     */
    public static final String SCALE_FAST = "ScaleFast";
    /**
     * Name of the skin folder that makeAlbumForFolder copies into every output folder; when the
     * skin has no res folder, prepareMakeAlbum also points srcResDir at this folder.
     */
    static final String GIFS_DIR = "gifs";
    private static final String STYLES_FILE = "styles.css";
    /**
     * Set at the start of every makeAlbum call; while it is true, getMakeMode reports smart
     * whatever appendImages says.
     */
    private boolean smartMake;

    /**
     * Picks the script file for baseName by trying each ScriptLanguage extension in enum order.
     * The first existing file wins, and later existing files only produce a warning. If no file
     * exists, the candidate for the first language is returned, so the result is never null and
     * callers must check exists(), as processScript does. With two matching files in a skin, the
     * one whose language is listed first in the enum is used.
     */
    static File resolveScriptFile(File dir, String baseName)
    {
        boolean found = false;
        File file = null;

        for (ScriptLanguage sl : ScriptLanguage.values())
        {
            File f = new File(dir, baseName + "." + sl.getExtension());

            // The first candidate is kept as the return value for the case where no file exists.
            if (file == null)
            {
                file = f;
            }

            if (f.exists())
            {
                // A second existing file for the same base name is reported and skipped, so file
                // is not replaced.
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

    /**
     * Lists every file in dir whose extension belongs to some ScriptLanguage; prepareMakeAlbum
     * runs each of them from the skin lib folder before the skin init script. Their order is
     * whatever File.listFiles returns, which is not defined.
     */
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

        // listFiles returns null for a missing or unreadable folder, so the caller always gets an
        // array it can loop over.
        return files != null ? files : new File[0];
    }

    /**
     * Decides the skin's script language. An existing script file selects the language that owns
     * its extension. Otherwise the skin property scriptLanguage is read as an enum constant name,
     * defaulting to BEANSHELL; an unknown name there makes valueOf throw IllegalArgumentException.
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
     * Recursively copies the entries of srcDir that the album filter accepts into destDir,
     * creating destDir and any subfolders first. makeAlbumForFolder uses it for the project res
     * folder, whose files then overwrite skin resources of the same name.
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
     * Creates the skin's slide model, named by the skin property slideModel (default SlideModel),
     * through smartLoadClass, so the class may come from the skin class loader or from a BeanShell
     * source. A missing class gives null, which addUserVariables treats as no typing;
     * instantiation failures are logged and also give null.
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

    /**
     * toString looks up the localised text keyed "ui." plus the constant name; getCreditText picks
     * a random constant when none has been set.
     */
    public enum CreditText
    {
        credit1, credit2, credit3, credit4, credit5, credit6, credit7, credit8, credit9, credit10, credit11, credit12;

        @Override
        public String toString()
        {
            return Msg.get("ui." + name());
        }
    }

    /**
     * smart decides per file from stored settings hashes, all regenerates everything, and changes
     * regenerates only dirty files and never because settings changed; see getMakeMode and
     * isImageSettingsChanged.
     */
    private enum MakeMode
    {
        smart,
        all,
        changes;
    }

    /**
     * Overlay applied at thumbnail time to media files that have a representing image, when
     * superimposeFilmIcon is on; it is shared by every task and every bean.
     */
    static final LogoFilter playSuperimposeFilter = LogoFilter.getVideoOverlay();
    private static final String DEFAULT_INDEX_PAGE_NAME = "index";
    /**
     * Used when rows is 0: imagesPerIndex becomes MAX_ROWS * cols, for example 999 * 6 = 5994, so
     * a zero row count puts a folder on one page in practice instead of making imagesPerIndex
     * zero.
     */
    private static final int MAX_ROWS = 999;
    /**
     * Static, so all beans in the process share this one map.
     * Static, so every AlbumBean shares this one map.
     */
    protected static final Map application = new PrintSafeHashMap();
    public HashMap evalStats = new HashMap();
    /**
     * Default format setting for formatting image info.
     */
    private final ImageInfoFormatter formatter = new ImageInfoFormatter();
    /**
     * Current configuration settings.
     */
    private final Config cfg = Config.getConfig();
    /**
     * Set through setUsing; each full preparation resets it to null.
     */
    Object using;
    /**
     * A new map is created by every prepareMakeAlbum and published to templates as album, so
     * scripts can share data between the pages of one run only.
     */
    private Map album;
    /**
     * Outermost Scope of a run: addGlobals fills it, folder, index and object scopes chain up to
     * it, and the finally scripts read executedNormally from it.
     */
    Scope globalVariables;
    /**
     * Filled by registerVariables only in compatibility mode. Otherwise prepareMakeAlbum installs
     * a map whose get marks the skin for compatibility mode, saves that, and aborts the run.
     */
    Map<File, Scope> fileVariables;
    /**
     * Loaded from index.htt in the skin folder by prepareMakeAlbum and parsed once per index page.
     */
    Template indexTemplate;
    /**
     * Single, common template for producing slide views.
     */
    Template slideTemplate;
    /**
     * Inject MediaRSS code into generated pages, or not
     */
    private boolean mediaRSS = true;
    /**
     * Inject widget code into HTML pages, or not
     */
    private boolean widgetInjection = true;
    private boolean excludeBacklinks = false;
    private boolean suppressIEWarnings = true;
    private String userName = "";
    static final String mediaRSSPath = "album.rss";
    private long startTime;
    /**
     * Number of processed files so far.
     */
    private int processedFiles;
    /**
     * Number of total files to process.
     */
    private int totalFiles;
    private String directory = "";
    private String thumbSize = "124x124";
    private String imageSize = "640x480";
    /**
     * Background color for images. Default: white.
     */
    private Color imageBackgroundColor = Color.white;
    /**
     * Parsed form of thumbSize; setThumbSize keeps the two in step, and addGlobals publishes the
     * width and height as maxThumbWidth and maxThumbHeight.
     */
    Dimension thumbDim = new Dimension(124, 124);
    /**
     * Parsed form of imageSize; addGlobals publishes it as maxImageWidth and maxImageHeight, which
     * processImage and addFilteredImageSizes read back from each object's scope.
     */
    Dimension imageDim = new Dimension(640, 480);
    /**
     * setCols ignores 0, so this value never becomes zero through the setter.
     */
    private int cols = 6;
    /**
     * 0 means MAX_ROWS rows per index page; see createFolderVars.
     */
    private int rows = 4;
    /**
     * Max thumbnails per dir. If 0, this setting is ignored. Default: 0.
     */
    private int limit = 0;
    /**
     * Thumbnails are saved at this value divided by 100, so 85 gives a JPEG quality of 0.85,
     * unless highThumbnailCompressionQuality asks for 0.95.
     */
    private int qualityPercent = 85;
    /**
     * Image scale factor; 2 when HiDPI images are made. Default: 1.
     */
    private int imageScale = 1; // Retina
    /**
     * 1 or 2 as set by setHiDPIThumbs; thumbnails are rendered at thumbDim times this factor, for
     * example 124x124 becomes 248x248.
     */
    private int thumbScale = 1; // HiDPI
    /**
     * Use high thumbnail compression quality? Default is false.
     */
    private boolean highThumbnailCompressionQuality = false;
    /**
     * Sharpening percentage. Default: 25.
     * Sharpen percent, 0 is no sharpening. The default is 25 percent.
     */
    private int sharpenPercent = 25;
    /**
     * Write progressive image formats? Default false.
     */
    private boolean progressiveMode = false;
    /**
     * Support classic readers?
     */
    private boolean classicReaders = false;
    /**
     * Use thumbs for folder icons?
     */
    private boolean useThumbForFolderIcon = true;
    /**
     * Number of image processing tasks to run in parallel.
     */
    private int cpuCores = calculateDefaultThreads();
    /**
     * Include slide view pages?
     */
    private boolean slides = true;
    /**
     * When false, processImage writes no thumbnails, and a missing thumbnail no longer counts as a
     * reason to regenerate.
     */
    private boolean makeThumbs = true;
    /**
     * Size in pixels published as albumWidth and albumHeight to the embed template by
     * makeEmbedCode.
     */
    private int albumWidth = 560;
    private int albumHeight = 420;
    /**
     * Filled from each image's XMP from property during registration, under a lock on this bean
     * because registration runs on several threads; makeAlbum saves the set into the root
     * properties after a normal run.
     */
    private Set<String> contributors = new HashSet<>();
    /**
     * Read parameters used when processImage loads a raw image and the object has no
     * imageReadParam property of its own.
     */
    private RAWImageReadParam rawParam = new RAWImageReadParam();
    private MileNixContext context;
    /**
     * Copy-on-write: add and remove replace the Vector with an edited clone, so the fire methods
     * can loop over the reference they read without locking.
     */
    private transient Vector albumBeanListeners;
    /**
     * Created on the first listener registration; firePropertyChange does nothing while it is
     * null.
     */
    private PropertyChangeSupport changeSupport;

    /**
     * Number of available processors capped at 4: 8 processors give 4 parallel tasks and 2 give 2.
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

    /**
     * Date format to use when creating date and time strings. This is the
     * pattern defined by java.text.SimpleDateFormat.
     */
    private String dateFormat = "";
    /**
     * Compared against ScaleSmooth in processImage to decide on subsampling, and against ScaleFast
     * in scaleToFit to skip sharpening.
     */
    private String scalingMethod = SCALE_SMOOTH;
    private boolean acceleratedScaling = true;
    /**
     * Generate subdirectories?
     */
    private boolean subdirs = true;
    /**
     * Append images to existing output? If false, output directories may be
     * emptied on re-generating.
     */
    private boolean appendImages = false;
    /**
     * Only regenerate updated folders? Otherwise regenerate whole folder
     * structure.
     */
    private boolean updatedDirsOnly = false; // "updated folders only" option
    private boolean excludeByDefault = false;
    /**
     * When true, source image metadata is copied into scaled images and thumbnails; the flag is
     * part of the image settings hash, so changing it makes smart makes regenerate images.
     */
    private boolean keepMetaData = false;
    /**
     * When true and an object has an XMP manager, scaled and hi-res JPEGs get the XMP written back
     * with the settings hash and the creator and rights fields.
     */
    private boolean keepXmpData = true;
    private String homepageAddress = "";
    private String homepageLinkText = "";
    /**
     * setIndexPageName trims the value; pageNamer derives index page file names from it.
     */
    private String indexPageName = DEFAULT_INDEX_PAGE_NAME;
    /**
     * Non-null only while a frameset skin is being made: makeAlbum moves the index page name here,
     * appends "-frame" to indexPageName, and swaps them back in its finally block.
     */
    private String framesetPageName;
    /**
     * Controls encode(); getFactory also picks the web-safe factory only when encoding is off.
     */
    private boolean urlEncode = true;
    private String imageOrdering = ORDER_BY_DATE;
    /**
     * setImageOrdering resets this to null, so a custom comparator holds only until the next
     * ordering name is set.
     */
    private Comparator customImageOrdering;
    /**
     * Gates addImageInfo during registration; when false no camera or IPTC variables are added.
     */
    private boolean metaData = true;
    /**
     * A relative value is resolved against the source directory by getInterpretedOutputDirectory.
     */
    private String outputDirectory = "album";
    /**
     * When set, createFolderVars uses it before the stored albumURL to build absolutePath.
     */
    private String albumAddress = "";
    /**
     * How should image linking be done? Possible settings: LinkOriginals,
     * LinkScaled and NoLinking. Default: LinkScaled.
     */
    private String imageLinking = LINK_SCALED;
    /**
     * Copy original files into album?
     */
    private boolean copyOriginals = true;
    // The current skin
    private String skin = "Tiger";
    /**
     * Stylesheet file. Default "Linen.css".
     */
    private String style = "Linen.css";
    /**
     * Name of the output folder, under the root output folder, that receives skin resources when
     * the skin has a res folder.
     */
    private String resourceDirectory = "res";
    /**
     * Name of directory to put thumbnails in. Default "thumbs".
     */
    private String thumbDirectory = "thumbs";
    /**
     * Only read by getCloseupDirectory; scaled images and slide pages go to slideDirectory.
     */
    private String closeupDirectory = "slides";
    /**
     * Name of directory to put slides in. Default "slides".
     */
    private String slideDirectory = "slides";
    /**
     * Output subfolder for hi-res copies; processImages creates it in LinkHiResViaScaled mode and
     * deletes it in any other mode when it exists.
     */
    private String hiResDirectory = "hi-res";
    /**
     * Prepended to every thumbnail file name in both the link paths and the written files, so the
     * two must come from this same field.
     */
    private String thumbnailPrefix = "";
    private String closeupPrefix = "";
    /**
     * setPageExtension rejects values without a dot; the value is appended to index, slide and web
     * page names.
     */
    private String pageExtension = ".html";
    /**
     * Include folders among the album objects?
     */
    private boolean includeDirectories = true;
    /**
     * addGlobals puts these after the skin variables, so a user variable overrides a skin variable
     * of the same name.
     */
    private Map userVariables = new PrintSafeHashMap();
    private Map skinVariables = new PrintSafeHashMap();
    private VideoProcessor videoProcessor;
    /**
     * When false, processImage clears the video processor's parameters before each object, so only
     * default conversion settings are used.
     */
    private boolean useCustomVideoSettings = false;
    private boolean frames;
    // Keeping track of the currently selected account profile
    private String accountProfileName = "";
    private String remoteDirectory = "album";
    // Options affecting page file listing
    private boolean reverseOrder;
    /**
     * Stage-tagged filters applied by processFilters and getFilteredSize. The list is also encoded
     * into the image settings hash, so adding or removing a filter makes smart makes regenerate
     * scaled images.
     */
    private LinkedList<JAFilterNode> filters = new LinkedList();
    private String characterEncoding;
    /**
     * Text encoding used to decode input text.
     */
    private String textEncoding;
    /**
     * Write out UTF-8?
     */
    private boolean writeUTF8 = true;
    /**
     * Use scaled images as originals.
     */
    boolean _useScaledImagesAsOriginals = false;
    private boolean directoriesFirst = true;
    // Ignore file names starting with a dot
    /**
     * Regular expression for filenames not to process. Matching files are
     * ignored (not included). Default: \..* (hidden files)
     */
    private String ignorePattern = "\\..*"; // Names starting with "." are ignored by default
    private String includePattern = ""; // Include all
    /**
     * When true, addImageInfo lets XMP creator and rights values replace those read from IPTC.
     */
    boolean readXmp = true;
    // Default metadata source settings
    boolean textFileComment = true;
    boolean jpegComment = false;
    boolean iptcCaption = true;
    boolean exifUserComment = false;
    /**
     * Which field supplies an object's title; it is only stored and returned here.
     */
    TitleSource titleSource = TitleSource.IPTCObjectName;
    /**
     * When true, thumbnails are scaled with ScaleSmooth whatever scalingMethod says.
     */
    boolean highQualityThumbs = true;
    /**
     * When true, doGetTargetName gives every non-JPEG, non-page file a .jpg name, PNG and GIF
     * included.
     */
    boolean forceJPEGWriting = false;
    /**
     * When true, processImage runs playSuperimposeFilter on thumbnails of media files that have a
     * representing image.
     */
    private boolean superimposeFilmIcon = true;
    /**
     * When true, readComment uses the EXIF image description, but only when no EXIF user comment
     * was found first.
     */
    boolean exifImageDescription = false;
    // Parameters
    /**
     * Date format.
     */
    private DateFormat df = new SimpleDateFormat();
    /**
     * The English locale keeps day and month names English whatever the default locale is, as RSS
     * dates expect.
     * English locale keeps day and month names in the RSS date independent of the user's locale.
     * Fixed English locale, so day and month names don't follow the system locale.
     */
    private DateFormat mediaRssDf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    // The current skin dir
    /**
     * Field initializers run in textual order. cfg is set above, and skinDir must be set before
     * skinProperties, which reads it.
     * Skin directory containing pages and resources.
     * Field initialisers run in textual order. cfg must come before skinDir, and skinDir before
     * skinProperties. srcResDir stays null until setSkin runs.
     */
    public File skinDir = cfg.chainedSkinsDir.getFile(skin);
    /**
     * Directory to place slides in.
     */
    private File slidesDir;
    /**
     * Resource directory for non-processed resources.
     */
    private File resDir;
    /**
     * Source (skins) resources directory.
     */
    public File srcResDir;
    /**
     * Directory for root of image tree.
     */
    private File rootImageDir;
    /**
     * Created on demand by getFactory; prepareMakeAlbum sets it to null first, so naming settings
     * changed since the last run choose the factory type again.
     */
    private AlbumObjectFactory factory;
    /**
     * Root object of the current run; makeAlbum clears it in its finally block, so code that reads
     * it later must prepare again, as isDirty does through init.
     */
    transient AlbumObject root;
    /**
     * Set by prepareMakeAlbum from getInterpretedOutputDirectory; stays null in a partial
     * preparation when directory is empty.
     */
    File rootOutputDir;
    private boolean includeHiResImages = true;
    /**
     * Bounding box for hi-res copies: a 4000x3000 source becomes 2048x1536 through calcDimension.
     */
    Dimension hiResDim = new Dimension(2048, 2048);
    private PageNamer pageNamer;
    private FileNamer fileNamer;
    private boolean visibleOnProfilePage = true;
    private String webPassword = "";
    private LicenseManager licenseManager;
    private boolean searchEngineFriendlyNames;
    private boolean webSafeNames = true;
    private boolean chainDirectories = false;
    /**
     * Built from root when chainDirectories is on, or on demand by getChainedObjects; makeAlbum
     * clears it after each run.
     */
    private ChainedObjects chainedObjects = null;
    private SkinProperties skinProperties = new SkinProperties(skinDir);
    /**
     * Created by setSkin through getSlideModel; null when the skin defines no slide model class.
     */
    private Object slideModel;
    private String creator = "";
    private String rights = "";
    private String rightsURL = "";
    private boolean overrideExistingCopyright = false;
    /**
     * Threadpool used to resize images.
     */
    ExecutorService threadPool = null;
    private CreditText creditText;
    /**
     * Per-page state of makeIndexPages; after a folder is done these fields hold the values of its
     * last index page.
     */
    int currentRows;
    int indexNum;
    int imagesPerIndex;
    int indexImageCount;
    Scope indexVariables;
    private Interpreter interpreter;
    /**
     * Source of script engines per language; initInterpreter rebuilds it on the current class
     * loader, and processScript builds it on demand when it is missing.
     */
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

    /**
     * Taken from the shared context on first use and then kept; setLicenseManager can set it
     * directly.
     */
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

    /**
     * makeAlbum sets it from the skin's init script before preparing, so templates and scripts of
     * one run use one language.
     */
    private ScriptLanguage scriptLanguage = ScriptLanguage.BEANSHELL;

    ScriptLanguage getScriptLanguage() {
        return scriptLanguage;
    }
    /**
     * Template parser.
     */
    TemplateParser parser;
    /**
     * The ImageProcessor to use.
     */
    private ImageProcessor imageProcessor = new StandardImageProcessor();
    /**
     * Loader over the skin plugins folder, the skin lib jars and the program plugins folder, with
     * this class's own loader as parent; setSkin rebuilds it when the skin changes.
     */
    private URLClassLoader classLoader;
    /**
     * Taken from the root properties at the start of a make; isImageSettingsChanged judges scaled
     * files older than this by the stored project hash alone.
     */
    private long lastMadeDate;
    /**
     * MD5 of the current image settings, computed once per make; processImage writes it into each
     * JPEG's XMP and makeAlbum saves it into the root properties.
     */
    private String imageSettingsHash;
    private String lastImageSettingsHash;
    /**
     * Video counterpart of imageSettingsHash; processImage compares it with each object's stored
     * hash to decide whether to convert the video again.
     */
    private String videoSettingsHash;
    private String lastVideoSettingsHash;
    /**
     * The current AlbumObjects being processed.
     */
    AlbumObject[] currentObjects;

    public static String getDisplayVersion() {
        return PRODUCT_DISPLAY_VERSION;
    }

    /**
     * Integer part of the display version: a value such as "3.2" gives 3, and a value without a
     * dot is parsed whole.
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

    /**
     * Shuts the worker pool down if the bean is collected while a pool still exists.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (threadPool != null) {
            threadPool.shutdown();
        }
    }

    public AlbumBean() {
        this(MileNixContext.getInstance());
    }

    /**
     * Registers this bean as the context's engine and creates the shared object factory only when
     * the context has no factory yet, so later beans reuse the first one. Without a frame, the
     * settings in system/headless-settings.jap under the program folder are applied through
     * setProperties, and a read failure becomes a RuntimeException.
     */
    public AlbumBean(MileNixContext context) {
        this.context = context;
        if (context.getAlbumObjectfactory() == null) {
            context.setEngine(this);
            AlbumObjectFactory factory = new AlbumObjectFactory(this);
            context.setAlbumObjectfactory(factory);
        }
        includeHiResImages = Config.getConfig().isIncludeHiResImagesDefault();
        // The text encoding comes from a system property, which setTextEncoding also writes, so a
        // later bean starts with the encoding set last.
        textEncoding = System.getProperty("milenix.file.encoding");
        // Two platform-specific encodings are mapped to ISO-8859-1 before any text is read.
        if (textEncoding.equals("MacRoman") || textEncoding.equals("Cp1252")) {
            setTextEncoding("ISO-8859-1");
        }

        // The interpreter is created before the headless settings are applied, because
        // setProperties may call setSkin, which uses the class loader.
        initInterpreter();

        if (context.getFrame() == null) // Assume headless. Load preferences
        {
            File systemDir = new File(Config.getConfig().progDir, "system");
            File headlessSettingsFile = new File(systemDir, HEADLESS_SETTINGS_NAME);

            if (headlessSettingsFile.exists()) {
                Properties props = new Properties();

                try {
                    try (FileInputStream fis = new FileInputStream(headlessSettingsFile)) {
                        props.load(fis);
                    }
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

    /**
     * Created from the current root on first use; makeAlbum clears it after a run, so the next
     * call builds it again from whatever root exists then.
     */
    @Unbound
    public ChainedObjects getChainedObjects() {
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

    /**
     * Creates a new BeanShell interpreter and script engine pool on the skin class loader,
     * building that loader first if needed. prepareMakeAlbum calls it every time, so interpreter
     * state does not carry over from one run to the next.
     */
    void initInterpreter() {
        if (classLoader == null) {
            setClassLoader();
        }
        interpreter = new Interpreter();
        interpreter.setClassLoader(classLoader);
        scriptEnginePool = new ScriptEnginePool(classLoader);
    }

    /**
     * Builds the class loader from the skin plugins folder, the skin lib jars, and then the
     * program plugins folder; a URLClassLoader searches its URLs in that order, so skin classes
     * shadow program classes of the same name. A bad URL becomes a RuntimeException.
     */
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
            all.add(cfg.pluginsDir.toURI().toURL()); // Add mileNix plugin after skin plugins to allow skin plugins to override ours

            URL[] allURLs = all.toArray(new URL[0]);
            // The old loader is closed only after the new one is installed in the interpreter, so
            // BeanShell never points at a closed loader.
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

    /**
     * Closes the loader, then the jar file behind any jar: URL it lists. A null loader fails the
     * instanceof test and is skipped; IO errors are printed, not thrown.
     */
    private void closeClassLoader(URLClassLoader cl) {
        if (cl instanceof Closeable) {
            try {
                cl.close();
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

    /**
     * Leaves classLoader null; the next setSkin, smartLoadClass or initInterpreter builds a new
     * one.
     */
    public void unloadCurrentSkin() throws IOException {
        System.out.println("Unloading " + getSkin());
        closeClassLoader(classLoader);
        classLoader = null;
    }

    /**
     * Object.clone gives a shallow copy, so the filter list, variable maps, thread pool and
     * listener vector are shared with this bean.
     */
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

    /**
     * Fingerprint of every setting that changes scaled image output: sizes, scaling, sharpening,
     * quality, progressive mode, metadata keeping, filter stack and scale factors. The
     * high-compression flag and the scale factors are added only when they differ from their
     * defaults, so a project that leaves them at default hashes the same as a map without those
     * keys.
     */
    private String getImageSettingsHash() {
        HashMap props = new HashMap();
        props.put("imageSize", getImageSize());
        props.put("thumbSize", getThumbSize());
        props.put("scalingMethod", getScalingMethod());
        props.put("sharpenPercent", getSharpenPercent());
        props.put("qualityPercent", getQualityPercent());
        if (highThumbnailCompressionQuality)
        {
            props.put("highThumbnailCompressionQuality", highThumbnailCompressionQuality);
        }
        props.put("progressiveMode", isProgressiveMode());
        props.put("keepMetaData", isKeepMetaData());
        props.put("filterStack", filters);
        if (thumbScale > 1) {
            props.put("thumbScale", thumbScale);
        }
        if (imageScale > 1) {
            props.put("imageScale", imageScale);
        }

        // Encode map with an XMLEncoder and feed the result to an MD5 digest generator
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // The context class loader is switched to the skin loader while encoding, so XMLEncoder
        // can reach filter classes that come from skin or plugin jars.
        ClassLoader threadCL = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(classLoader);
        XMLEncoder e = new XMLEncoder(new BufferedOutputStream(bos));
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
            // The encoder output is decoded as UTF-8 and its first two header lines are dropped,
            // so the digest covers only the encoded map; the remaining lines are joined with
            // newlines, whatever separator the encoder wrote.
            String s = bos.toString("UTF-8");
            // Strip the header
            BufferedReader in = new BufferedReader(new StringReader(s));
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

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
    }

    /**
     * Fires a "directory" property change so listeners can react to a new source folder.
     */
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
     * Stores the normalised form WIDTHxHEIGHT after parsing, so " 200 x 150" becomes "200x150" and
     * a single "200" becomes "200x200".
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

    /**
     * Same normalisation as setThumbSize, and also fires an imageDim change carrying the old and
     * new Dimension objects.
     */
    public void setImageSize(String newImageSize) throws ParameterException {
        Dimension oldImageDim = imageDim;
        imageSize = newImageSize;
        imageDim = parseSize(imageSize);
        // Remove spaces
        imageSize = "" + imageDim.width + "x" + imageDim.height;
        firePropertyChange("imageDim", oldImageDim, imageDim);
    }

    public String getImageSize() {
        return imageSize;
    }

    /**
     * Returns a copy, so a caller cannot change imageDim through the result.
     */
    @Unbound
    public Dimension getImageDim() {
        return new Dimension(imageDim);
    }

    @Unbound
    public Dimension getThumbDim() {
        return new Dimension(thumbDim);
    }

    /**
     * A column count of 0 is dropped so cols never becomes zero; createFolderVars and
     * makeIndexPages divide by it.
     */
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
        thumbScale = hiDPI ? 2 : 1;
    }

    /**
     * @return Scale for main images
     */
    @Unbound
    public int getImageScale() {
        return imageScale;
    }

    /**
     * Filter stages 1 to 3 act on the main image and use its scale; any other stage, such as
     * thumbnail stages 4 and 5, uses the thumbnail scale.
     */
    @Unbound
    public int getScaleForStage(int stage) {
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

    public boolean isHighThumbnailCompressionQuality() {
        return highThumbnailCompressionQuality;
    }

    public void setHighThumbnailCompressionQuality(boolean max) {
        this.highThumbnailCompressionQuality = max;
    }

    public void setSharpenPercent(int newSharpenPercent) {
        sharpenPercent = newSharpenPercent;
    }

    public int getSharpenPercent() {
        return sharpenPercent;
    }

    public void setProgressiveMode(boolean newProgressiveMode) {
        progressiveMode = newProgressiveMode;
    }

    public boolean isProgressiveMode() {
        return progressiveMode;
    }

    public boolean isHiDPIImages() {
        return imageScale > 1;
    }

    /**
     * Fires an imageScale change with the old and new factor, 1 or 2.
     */
    public void setHiDPIImages(boolean hiDPI) {
        int oldImageScale = imageScale;
        imageScale = hiDPI ? 2 : 1;
        firePropertyChange("imageScale", oldImageScale, imageScale);
    }

    /**
     * When set and a scaled file already exists, processImage loads that scaled file as its source
     * instead of the original.
     */
    public void useScaledImagesAsOriginals(boolean use) {
        _useScaledImagesAsOriginals = use;
    }

    public void setClassicReaders(boolean newClassicReaders) {
        classicReaders = newClassicReaders;
    }

    public boolean isClassicReaders() {
        return classicReaders;
    }

    public void setUseThumbForFolderIcon(boolean newUseThumbForFolderIcon) {
        useThumbForFolderIcon = newUseThumbForFolderIcon;
    }

    public boolean isUseThumbForFolderIcon() {
        return useThumbForFolderIcon;
    }

    public void setCpuCores(int cpuCores) {
        this.cpuCores = cpuCores;
    }

    public int getCpuCores() {
        return cpuCores;
    }

    public void setSlides(boolean newSlides) {
        slides = newSlides;
    }

    public boolean isSlides() {
        return slides;
    }

    public void setDateFormat(String newDateFormat) {
        dateFormat = newDateFormat;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    /**
     * prepareMakeAlbum replaces this object on every run from the dateFormat pattern, so callers
     * should not keep it across runs.
     */
    public DateFormat getDateFormatAsObject() {
        return df;
    }

    public ImageInfoFormatter getImageInfoFormatter() {
        return formatter;
    }

    public Color getImageBackgroundColor() {
        return imageBackgroundColor;
    }

    public void setImageBackgroundColor(Color backgroundColor) {
        this.imageBackgroundColor = backgroundColor;
    }

    /**
     * Parse a template file
     */
    public void processTemplateFile(File source, File dest) throws IOException,
            ElementException, ScriptException {
        // Parses with the parser's current scope stack, so the right scopes must already have been
        // entered; the text is written as UTF-8 when writeUTF8 is set and in textEncoding
        // otherwise.
        String data = parser.parseElements(new Template(source));
        IO.writeChangedTextFile(data, dest, writeUTF8 ? "UTF-8" : textEncoding);
    }

    /**
     * Parse a template from a string.
     */
    public String processTemplate(String s) throws ElementException,
            ScriptException {
        return parser.parseElements(new Template(s));
    }

    /**
     * Parse and return a Template Section.
     * 
     * @param sec
     *            the section to process
     * @param vars
     *            the variable map to use in the evaluation of the section
     * @return the parsed template
     */
    public String processSection(Section sec, Map<String, Object> vars)
            throws ElementException, ScriptException {
        // The given variables are used for this section on top of the parser's current scopes.
        return parser.parseElements(sec, vars);
    }

    /**
     * Parse a template file using the specified variable map.
     */
    public void processTemplateFile(File source, File dest, Map vars)
            throws IOException, ElementException, ScriptException {
        processTemplateFile(source, dest, vars, writeUTF8 ? "UTF-8"
                : textEncoding);
    }

    /**
     * Parse a template file with an explicit encoding setting.
     */
    private void processTemplateFile(File source, File dest, Map vars,
            String encoding) throws IOException, ElementException,
            ScriptException {
        // Unlike the two-argument form, the caller's variable map is passed to the parser for this
        // one template.
        String data = parser.parseElements(new Template(source), vars);
        IO.writeChangedTextFile(data, dest, encoding);
    }

    /**
     * List files in directory using this albums filefilter.
     */
    public File[] listFiles(File dir, boolean includeDirs, File outputDir)
            throws IOException {
        // With includeDirs false, a filter built from the ignore pattern with a null first
        // argument is used; outputDir plays no part in the listing.
        FileCollection fc = new FileCollection(this, dir);
        FileFilter filter;
        if (includeDirs) {
            filter = new AlbumFileFilter(this);
        } else {
            filter = new AlbumFileFilter(this, null, ignorePattern);
        }
        return fc.listFiles(filter);
    }

    /**
     * Create directory and empty it if requested.
     */
    private void cleanIfRequested(File dir) throws IOException {
        // Empties the folder only when the configuration asks for cleaning and the run is not
        // appending, so append runs keep earlier output.
        IO.createDirectories(dir.toPath());
        if (cfg.isCleanOutputFiles() && !appendImages)
            IO.emptyDir(dir);
    }

    /**
     * Return a subarray of arr of max length max, unless max is 0 or less, in
     * which case arr is returned in its entirety.
     */
    private AlbumObject[] limitTo(AlbumObject[] arr, int max) {
        // A limit of 10 over 25 objects keeps the first 10; a limit of 0 or one at least as large
        // as the array returns the same array object.
        if (max > 0 && max < arr.length) {
            AlbumObject[] limited = new AlbumObject[max];
            for (int i = 0; i < max; i++) {
                limited[i] = arr[i];
            }
            return limited;
        }
        return arr;
    }

    /**
     * Return list of all AlbumObjects excluding web pages.
     */
    private static List<AlbumObject> excludePages(List<AlbumObject> all) {
        // Keeps folders, images and other objects, and drops only objects of the webPage category.
        List<AlbumObject> filtered = new ArrayList();
        for (AlbumObject ao : all) {
            if (ao.getCategory() != Category.webPage) {
                filtered.add(ao);
            }
        }
        return filtered;
    }

    /**
     * Exclude AlbumObjects with specified category from array.
     */
    private static AlbumObject[] excludeCategory(AlbumObject[] all,
            Category excludeCat) {
        // Returns the input array itself when nothing matched, so callers must not assume they
        // hold a new array.
        boolean anyExcluded = false;
        List<AlbumObject> filtered = new ArrayList();
        for (AlbumObject ao : all) {
            if (ao.getCategory() != excludeCat)
                filtered.add(ao);
            else
                anyExcluded = true;
        }
        return anyExcluded ? filtered.toArray(new AlbumObject[filtered.size()])
                : all;
    }

    /**
     * Exclude hidden AlbumObjects from array.
     */
    private static AlbumObject[] excludeHidden(AlbumObject[] all) {
        // Same as excludeCategory: the input array comes back unchanged when no object is hidden.
        boolean foundHidden = false;
        List<AlbumObject> filtered = new ArrayList();
        for (AlbumObject ao : all) {
            if (!ao.isHidden()) {
                filtered.add(ao);
            } else
                foundHidden = true;
        }
        return foundHidden ? filtered.toArray(new AlbumObject[filtered.size()])
                : all;
    }

    /**
     * Convert List of AlbumObjects to array excluding objects not included in
     * build.
     */
    private static AlbumObject[] toArray(List<AlbumObject> all) {
        // Two passes: first counts the included objects to size the array exactly, then fills it
        // in list order.
        int nIncluded = 0;
        for (AlbumObject ao : all) {
            if (ao.isIncluded())
                nIncluded++;
        }

        AlbumObject[] included = new AlbumObject[nIncluded];
        int i = 0;
        for (AlbumObject ao : all) {
            if (ao.isIncluded())
                included[i++] = ao;
        }
        return included;
    }

    /**
     * Generate the album for the given folder into outputDir, then for its
     * subfolders.
     */
    private void makeAlbumForFolder(AlbumObject folder, File outputDir,
            int level) throws IllegalArgumentException, IOException,
            OperationAbortedException, ElementException, ScriptException {
        // Listeners can abort here by throwing OperationAbortedException before anything is
        // written for this folder.
        fireFolderProcessingStarted(folder);

        if (!folder.isFolder()) {
            throw new IllegalArgumentException(
                    Msg.get("engine.invalidDirectoryError"));
        }

        List<AlbumObject> children = folder.getChildren();

        // reallyAllObjects still holds web pages and folders; it is the set whose variables are
        // registered and whose web pages are rendered below.
        AlbumObject[] reallyAllObjects = toArray(children);

        // Remove all web pages, but not auxiliary files
        AlbumObject[] allObjects = toArray(excludePages(children));

        // Objects without folders
        AlbumObject[] objects = excludeCategory(allObjects, Category.folder);

        // Drop folders when neither subdirs nor directories are included
        if (!subdirs && !includeDirectories)
            allObjects = objects;

        // The limit is applied to each list separately: with a limit of 3 over [folderA, img1,
        // img2, img3], allObjects keeps folderA, img1 and img2 while objects keeps img1, img2 and
        // img3.
        objects = limitTo(objects, limit);
        allObjects = limitTo(allObjects, limit);

        IO.createDirectories(outputDir.toPath());

        // ****** copy resources ****************************

        if (level == 0) { // copy skin resources first
            // resDir is null when the skin has no res folder; skin resources are then only copied
            // when the root folder is made.
            if (resDir != null) { // copy skin resources if not disabled
                // The folder styles/<style base name> is copied after res, so its files overwrite
                // res files of the same name.
                File stylesResDir = new File(skinDir, "styles/"
                        + IO.baseName(style));
                IO.copyDirectoryContent(srcResDir, resDir, true);
                if (stylesResDir.exists())
                    IO.copyDirectoryContent(stylesResDir, resDir,
                            true);
                // common.css is run through the template parser, so it may use template variables.
                File commonStyleFile = new File(skinDir, "common.css");
                if (commonStyleFile.exists()) {
                    processTemplateFile(commonStyleFile, new File(resDir,
                            "common.css"));
                }
                File styleFile = new File(skinDir, "styles/" + style);
                File destFile = new File(resDir, "styles.css");
                // A missing or empty style file makes the output styles.css be deleted, so no
                // stylesheet from an earlier run stays behind.
                if (style != null && styleFile.exists()
                        && styleFile.length() > 0) {
                    processTemplateFile(styleFile, destFile);
                } else {
                    destFile.delete();
                }
            }
            // The project's own res folder is copied last so its files win; it is skipped when it
            // is the output res folder itself, which happens when output is written inside the
            // source.
            File projectResDir = new File(rootImageDir, "res");
            if (projectResDir.exists() && !projectResDir.equals(resDir)
                    && resDir != null) {
                copyAlbumFolder(projectResDir, resDir, new AlbumFileFilter(this));
            }
        }

        // The skin gifs folder goes to every output folder, emptied first unless appending.
        File gifsDir = new File(skinDir, "gifs");
        if (gifsDir.exists()) {
            File outputGifsDir = new File(outputDir, "gifs");
            cleanIfRequested(outputGifsDir);
            IO.copyDirectoryContent(gifsDir, outputGifsDir, true);
        }

        // ***** read variables ****************************************

        AlbumBeanEvent eventObject = new AlbumBeanEvent(this, folder.getFile(),
                IO.relativePath(folder.getFile(), rootImageDir
                        .getParentFile()), Msg.get("engine.readingMetadataInfo"),
                0, objects.length, processedFiles, totalFiles);
        fireImageProcessingStarted(eventObject);

        // Runs on the worker pool and returns the objects whose registration failed; those objects
        // have already been reported to listeners.
        Collection<AlbumObject> errorObjects = registerVariables(
                reallyAllObjects, outputDir);

        // Remove objects with errors
        allObjects = excludeErrors(allObjects, errorObjects);
        // All three arrays drop failed objects, so later steps never meet an object with missing
        // variables.
        objects = excludeErrors(objects, errorObjects);
        reallyAllObjects = excludeErrors(reallyAllObjects, errorObjects);

        // ***** make index pages *******************************************

        eventObject = new AlbumBeanEvent(this, folder.getFile(),
                IO.relativePath(folder.getFile(), rootImageDir
                        .getParentFile()), Msg.get("engine.makingIndexPages"), 0,
                objects.length, processedFiles, totalFiles);
        fireImageProcessingStarted(eventObject);

        // Hidden objects are removed for display; folders are shown among the objects only when
        // includeDirectories is on.
        AlbumObject[] visibleObjects = excludeHidden(includeDirectories
                ? allObjects : objects);
        currentObjects = visibleObjects;

        // Also sets imagesPerIndex, which makeIndexPages relies on, so it must run before the
        // index pages are made.
        Scope folderVars = createFolderVars(folder, outputDir, visibleObjects,
                objects, level);

        // Calculate Scope to use in template parsing
        parser.setCurrentFolderScope(new Scope(folder.getVars().getMap()));

        // Enter folder scope before running the predir scripts
        parser.enterScope(folderVars);

        // Execute predir
        processScript(resolveScriptFile(skinDir, "predir"), folderVars);
        // The program's own predir script runs after the skin's, with the same folder variables.
        processScript(resolveScriptFile(cfg.progDir, "system/predir"),
                folderVars);

        // ***** generate html files ***************************************

        makeIndexPages(folder, outputDir, visibleObjects, folderVars);
        // slidesDir is a field because makeSlide and processImage write into it from worker
        // threads.
        slidesDir = new File(outputDir, slideDirectory);
        // In LinkOriginals mode without a slide template no slides folder is needed; it is created
        // in every other case.
        if (slideTemplate != null || !"LinkOriginals".equals(imageLinking))
            IO.createDirectories(slidesDir.toPath());

        // Make pages
        for (AlbumObject ao : reallyAllObjects) {
            // Each web page is rendered to its base name plus the page extension, with its own
            // scope chained to the folder scope.
            if (ao.getCategory() == Category.webPage) {
                File targetPage = new File(outputDir, IO.baseName(ao.getFile())
                        + getPageExtension());
                ao.getVars().setOuter(folderVars);
                processTemplateFile(ao.getFile(), targetPage, ao.getVars());
            }
        }

        // A skin may ask for JSON data pages through data-config.json; the tree file is written
        // only once, for the root folder.
        File dataConfigFile = new File(skinDir, "data-config.json");
        if (dataConfigFile.exists()) {
            JSONMaker dpm = new JSONMaker(this, dataConfigFile, level);
            dpm.makeDataPages(folder, outputDir, reallyAllObjects);
            if (dpm.isMakeTree() && level == 0)
                dpm.makeTree(folder, outputDir);
        }

        // ******* adjust image links **********************

        adjustImageLinks(outputDir, getSkinProperties().isMakeWebLocationSlides() ? objects
                : excludeCategory(objects, Category.webLocation));

        // ******** make thumbnails and slides ***************************

        Counter c = new Counter(0);
        List<Callable<Object>> tasks = new ArrayList();
        for (int i = 0; i < cpuCores; i++) {
            tasks.add(new ImageProcessingTask(c, folder.getFile(), outputDir,
                    objects));
        }

        try {
            // invokeAll waits for every task, and get rethrows the first failure found in list
            // order as an ExecutionException.
            List<Future<Object>> results = threadPool.invokeAll(tasks);
            for (Future<Object> result : results) {
                result.get();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is set again before the run is turned into an abort.
            Thread.currentThread().interrupt();
            throw new OperationAbortedException();
        } catch (ExecutionException ex) {
            // The cause is unwrapped and rethrown as its own type when this method declares it;
            // any other checked throwable is wrapped in RuntimeException.
            Throwable t = ex.getCause();

            // If explicitly aborted, don't print traceback.
            if (!(t instanceof OperationAbortedException))
                t.printStackTrace(System.err);

            if (t instanceof ElementException)
                throw (ElementException) t;
            if (t instanceof ScriptException)
                throw (ScriptException) t;
            if (t instanceof IOException)
                throw (IOException) t;
            if (t instanceof OperationAbortedException)
                throw (OperationAbortedException) t;
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            if (t instanceof Error)
                throw (Error) t;
            throw new RuntimeException(t);
        }

        // A folder's representing image may be one of its own files that is excluded from the
        // album; it still needs a thumbnail for the folder icon.
        AlbumObject representing = folder.getRepresentingAlbumObject();

        /*
         * Make representing icon, but don't if the representing is a part of
         * the regular thumbs.
         */
        if (representing != null && representing.getParent() == folder
                && representing.isDisplayableImage()
                && !representing.isIncluded()) {
            // Registered and processed on this thread with an empty set of output names, after the
            // worker tasks are done.
            registerVariables(representing, outputDir, true);
            imageProcessor.processImage(this, representing, outputDir,
                    new HashSet(), eventObject);
        }

        // ******** cleanup *********************************************

        processScript(resolveScriptFile(skinDir, "postdir"), folderVars);
        // The program's postdir script runs after the skin's, mirroring predir.
        processScript(resolveScriptFile(cfg.progDir, "system/postdir"),
                folderVars);

        fireFolderProcessingFinished(folder);

        // Output subfolders left empty, for example when a folder holds only subfolders, are
        // removed.
        removeIfEmpty(new File(outputDir, thumbDirectory));
        removeIfEmpty(new File(outputDir, slideDirectory));
        // The folder scope is left before recursing, so this folder's variables are no longer on
        // the parser stack while subfolders are made.
        parser.exitScope(folderVars);

        /*
         * Invoke album generation for subfolders
         */
        if (subdirs) {
            // Recursion uses allObjects, so the object limit also caps how many subfolders are
            // visited, and each subfolder is made only if needsToProcessDir agrees.
            for (AlbumObject ao : allObjects) {
                if (ao.isFolder()) {
                    File sourceSubDir = ao.getFile();
                    File outputSubDir = new File(outputDir, sourceSubDir
                            .getName());
                    if (needsToProcessDir(sourceSubDir, outputSubDir))
                        makeAlbumForFolder(ao, outputSubDir, level + 1);
                }
            }
        }
        // The folder object is invalidated once its whole subtree is done.
        folder.invalidate();
    }

    /**
     * Tell whether a folder needs to be (re)generated.
     */
    private boolean needsToProcessDir(File inputDir, File outputDir)
            throws IOException {
        // Always true unless updatedDirsOnly is set. Then a folder is made when its output is
        // missing or its newest source entry is at least as new as the newest output entry, so
        // equal times of 1000 and 1000 still cause processing.
        boolean needToProcessDir = !updatedDirsOnly
                || !outputDir.exists()
                || deepLastModified(inputDir) >= IO.deepLastModified(outputDir);
        return needToProcessDir;
    }

    /**
     * Find latest modified date of file or any of its subfiles if it is a
     * directory.
     */
    private long deepLastModified(File dir) throws IOException {
        // Control files are not ignored here, so an edit to a folder's settings files also marks
        // the folder as changed.
        long lastModified = dir.lastModified();
        FileCollection fc = new FileCollection(this, dir);
        AlbumFileFilter ff = new AlbumFileFilter(this);
        ff.setIgnoreControlFiles(false);
        File[] content = fc.listFiles(ff);
        if (content != null) {
            for (File file : content) {
                long lm = file.lastModified();
                if (file.isDirectory())
                    lm = deepLastModified(file);
                if (lm > lastModified)
                    lastModified = lm;
            }
        }
        return lastModified;
    }

    /**
     * Remove directory if it is empty.
     */
    private static void removeIfEmpty(File dir) throws IOException {
        // listFiles returns null for a missing folder or a plain file, and such a path is left
        // alone.
        File[] files = dir.listFiles();
        if (files != null && files.length == 0) {
            dir.delete();
        }
    }

    /**
     * Exclude objects with errors.
     */
    private AlbumObject[] excludeErrors(AlbumObject[] objects,
            Collection<AlbumObject> errors) {
        // An empty error list returns the same array; otherwise removal goes by equals through
        // removeAll.
        if (errors.isEmpty())
            return objects;
        LinkedList<AlbumObject> list = new LinkedList();
        for (int i = 0; i < objects.length; i++) {
            list.addLast(objects[i]);
        }
        list.removeAll(errors);
        return list.toArray(new AlbumObject[list.size()]);
    }

    /**
     * Return image info variables for specified file.
     */
    ImageInfo getImageInfo(File file) throws IOException {
        // Comment collection is switched on before parsing, so readComment can read JPEG comments;
        // an unrecognised format throws IOException, and the stream is closed in every case.
        ImageInfo ii = new ImageInfo();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            ii.setCollectComments(true);
            ii.setInput(fis);
            ii.setEncoding(textEncoding);
            if (!ii.check()) {
                throw new IOException(Msg.get("engine.unsupportedFileFormatError")
                        + file.getName());
            }
        } finally {
            if (fis != null)
                fis.close();
        }
        return ii;
    }

    /**
     * Return path to "original" for the given file.
     */
    private String getOriginalPath(AlbumObject ao, File outputDir, File fromDir)
            throws IOException {
        // Chooses which file the original link points to: the converted video when originals are
        // copied or not included, the generated page for a web page, the copy in the output folder
        // when originals are copied or scaled linking is used, and otherwise the source file
        // itself.
        File file = ao.getFile();
        Scope vars = ao.getVars();

        VideoProcessor vp = getVideoProcessor();
        vp.setAllowPrompting(true);

        if (vp.isFormatSupported(file)) {
            if (copyOriginals || !includeOriginal(ao))
                file = vp.getOutputVideoFile(ao.getFile(), outputDir);
        } else if (ao.getCategory() == Category.webPage) {
            file = new File(outputDir, IO.baseName(file) + getPageExtension());
        } else if (copyOriginals || getImageLinking(vars).equals("LinkScaled")) {
            file = new File(outputDir, file.getName());
        }
        String path = attemptRelativePath(file, fromDir);
        // A leading "./" from the relative path is removed, so a file in the same folder gives
        // plain "a.jpg".
        if (path.startsWith("./")) {
            path = path.substring(2);
        }
        return path;
    }

    /**
     * Make sure issues with possibly absolute paths are taken care of
     * correctly.
     */
    private String attemptRelativePath(File file, File fromDir) {
        String rel = IO.relativePath(file, fromDir);
        File relativeFile = new File(rel);
        if (relativeFile.isAbsolute()) {
            // Must convert to file URI
            String uri = relativeFile.toURI().toString();
            String prefix = "file:";
            int i;
            for (i = prefix.length(); i < uri.length()
                    && uri.charAt(i) == '/'; i++) {
            }
            return prefix + "///" + uri.substring(i);
        }
        return encode(rel);
    }

    /**
     * Get properties from 'meta.properties'. Empty fields are ignored.
     */
    static Map getFolderProperties(File dir) throws IOException {
        // Reads meta.properties from the folder and removes keys with empty values, so they cannot
        // blank out other values; a missing file gives an empty map the caller may edit.
        File mapFile = new File(dir, "meta.properties");
        if (mapFile.exists()) {
            Map props = IO.readMapFile(mapFile);

            // Remove all empty values.
            for (Iterator it = props.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                if (((String) e.getValue()).equals(""))
                    it.remove();
            }
            return props;
        }
        return new HashMap();
    }

    /**
     * Computes the link paths for one object relative to fromDir and stores them in its scope.
     * With inSlides true the paths start inside the slides folder: for a.jpg in LinkScaled mode,
     * thumbPath is "thumbs/a.jpg" and imagePath "slides/a.jpg" from the folder, but
     * "../thumbs/a.jpg" and "a.jpg" from slides.
     */
    File addImageLinks(AlbumObject ao, File outputDir, File fromDir, boolean inSlides) throws IOException {
        final String toSlides = inSlides ? "" : slideDirectory + "/";
        final String fromSlides = inSlides ? "../" : "";
        final String toHiRes = inSlides ? "../" + hiResDirectory + "/" : hiResDirectory + "/";

        File file = ao.getFile();
        Scope vars = ao.getVars();

        // Always add image file names
        String fileName = encode(getTargetName(file.getName()));
        String closeupPath = null;
        String originalPath = null;
        String hiResPath = null;
        String videoPath = null;
        String imagePath = null;
        String thumbPath = null;
        String iconPath = null;
        // Without an output res folder, icons are looked up in the gifs folder of the page's
        // folder.
        String resPath = resDir != null ? IO.relativePath(resDir, fromDir) : fromSlides + "gifs";
        String targetURL = null;

        File representingFile;

        File thmFile = ao.getRepresentingImageFile();
        // For a folder, closeupPath points at the subfolder's index or frameset page.
        if (ao.isFolder()) {
            // Folder
            closeupPath = fromSlides + encode(file.getName()) + '/' + getMileNixWeb();

            representingFile = ao.getRepresentingImageFile();
            if (representingFile != null) {
                AlbumObject rep = ao.getRepresentingAlbumObject();
                String pathFromRoot = rep.getPathFromRoot(); // lion/green.jpg
                String _path = ""; // lion
                String _filename; //green.jpg
                // The representing image's folder path is made relative to this folder and then
                // prefixed with this folder's name, because the paths are used from the parent
                // folder's pages.
                int slashIndex = pathFromRoot.lastIndexOf('/');
                if (slashIndex == -1) {
                    _filename = pathFromRoot;
                } else {
                    _path = pathFromRoot.substring(0, slashIndex); // lion/green.jpg -> lion
                    _filename = pathFromRoot.substring(slashIndex + 1); // lion/green.jpg -> green.jpg
                }
                _path = IO.relativePath(_path, ao.getPathFromRoot()); // relative to this folder
                if (".".equals(_path)) {
                    _path = "";
                }
                _path = IO.combinePaths(file.getName(), _path); // prefixed with this folder's name
                _path = IO.combinePaths(_path, thumbDirectory); // thumbs -> lion/thumbs
                _path = IO.combinePaths(_path, thumbnailPrefix + getTargetName(representingFile.getName())); // thmb_green.jpg -> lion/thumbs/thmb_green.jpg
                thumbPath = imagePath = encode(_path);
            } else {
                // With no representing image, the file type icon is copied into resDir and used
                // for both thumbnail and image.
                representingFile = FileFilters.getIconFor(file, this);
                if (representingFile == null) {
                    System.out.println("null representing file for " + file);
                }
                IO.copyFile(representingFile, resDir, false);
                iconPath = resPath + '/' + representingFile.getName();
                imagePath = iconPath;
                thumbPath = iconPath;
            }
        } else if (!isSupportedImage(file)) {

            // Non supported images (all files except images)
            originalPath = closeupPath = videoPath = getOriginalPath(ao, outputDir, fromDir);

            // When the original is not included, a convertible video links to the converted output
            // video instead.
            if (!includeOriginal(ao) && getVideoProcessor().isFormatSupported(file)) {
                videoPath = encode(IO.relativePath(getVideoProcessor().getOutputVideoFile(file, outputDir), fromDir));
            }
            // Convertible videos get a slide page when slides are made, so the closeup opens a
            // page rather than the file.
            if (slideTemplate != null && getVideoProcessor().isFormatSupported(file)) {
                closeupPath = toSlides + IO.baseName(fileName) + pageExtension;
            }

            // Still we need to worry about thumbnails and icons...
            if (thmFile != null && thmFile.exists()) {
                // A non-image with a representing image gets a normal thumbnail under the object's
                // own target name.
                thumbPath = fromSlides + thumbDirectory + '/' + thumbnailPrefix + fileName;
                imagePath = toSlides + fileName;
                representingFile = thmFile;
            } else {
                representingFile = FileFilters.getIconFor(file, this);
                IO.copyFile(representingFile, resDir, false);
                iconPath = resPath + '/' + representingFile.getName();
                imagePath = iconPath;
                thumbPath = iconPath;
            }

        } else {
            // Supported image: the thumbnail path always uses the thumbs folder and the prefix.
            thumbPath = fromSlides + thumbDirectory + '/' + thumbnailPrefix + fileName;
            if (thmFile != null && thmFile.exists()) {
                representingFile = thmFile;
            } else {
                representingFile = file;
            }

            String il = getImageLinking(vars);
            // A slide page is the closeup target whenever slides are made and also in both
            // via-scaled modes.
            if (slideTemplate != null ||
                    il.equals("LinkOriginalsViaScaled") ||
                    il.equals("LinkHiResViaScaled")) {
                closeupPath = toSlides + IO.baseName(fileName) + pageExtension;
            }
            // LinkOriginals: imagePath is the original itself, and without slides the closeup is
            // the original too.
            if (il.equals("LinkOriginals")) {
                // The slide path links to the off-page original image
                imagePath = getOriginalPath(ao, outputDir, fromDir);
                if (slideTemplate == null) {
                    closeupPath = imagePath;
                }
            } else if (il.equals("LinkOriginalsViaScaled")) {
                // The slide path links to a similar page with a link to the off-page original image
                imagePath = toSlides + fileName;
                if (slideTemplate == null) {
                    closeupPath = imagePath;
                }
                originalPath = getOriginalPath(ao, outputDir, fromDir);
            } else if (il.equals("LinkHiResViaScaled") && isSupportedImage(file)) {
                // The slide path links to a similar page
                imagePath = toSlides + fileName;
                // The high resolution image path
                hiResPath = toHiRes + fileName;
                // The skin can ask for originalPath to name the true original; otherwise it points
                // at the hi-res copy.
                if (!skinProperties.isTrueOriginalPath()) {
                    originalPath = hiResPath;
                }
            } else {
                // The slide path links to a similar page
                imagePath = toSlides + fileName;
                // The closeup links to the slide page
                if (slideTemplate == null) {
                    // In this case there are no slides
                    closeupPath = toSlides + fileName;
                }
            }

        }

        // A web location links to its URL instead of any file, and originalPath is dropped.
        if (ao.getCategory() == Category.webLocation) {
            WebLocation wl = new WebLocation(ao.getFile());
            originalPath = null;
            targetURL = wl.getUrl().toExternalForm();
            closeupPath = targetURL;
            vars.put("targetURL", targetURL);
        }
        
        // Put all paths into the variables
        vars.put("thumbPath", thumbPath);
        if (iconPath != null) {
            vars.put("iconPath", iconPath);
        }

        vars.put("closeupPath", closeupPath);
        vars.put("imagePath", imagePath);
        
        // contentPath names what the object actually shows: the scaled image for images, the
        // original for other files, and the URL for web locations.
        if(isSupportedImage(file)) {
            vars.put("contentPath", imagePath);
        } else {
            vars.put("contentPath", originalPath);
        }
        if(ao.getCategory() == Category.webLocation)
            vars.put("contentPath", targetURL);

        if (originalPath != null) {
            vars.put("originalPath", originalPath);
        }
        if (hiResPath != null) {
            vars.put("hiResPath", hiResPath);
        }
        if (videoPath != null) {
            vars.put("videoPath", videoPath);
        }
        // The returned file is the one registerVariables reads to get the pixel dimensions.
        vars.put("representingFile", representingFile);

        return representingFile;
    }

    /**
     * Fills a variable map for templates and scripts with settings, paths, the engine, context,
     * texts and album properties. Later entries override earlier ones, so skin variables beat the
     * built-in values and user variables beat skin variables; creditText and excludeBacklinks are
     * settled after both.
     */
    public void addGlobals(Map vars) {
        vars.put("generator", "mileNix 14");
        vars.put("generatorUrl", MileNixSite.getGeneratorUrl());
        vars.put("internalVersion", getInternalVersion());

        vars.put("styleFile", "styles.css");
        vars.put("skin", skin);
        if (style != null) {
            vars.put("style", style);
        }
        vars.put("maxImageWidth", Integer.valueOf(imageDim.width));
        vars.put("maxImageHeight", Integer.valueOf(imageDim.height));
        vars.put("maxThumbWidth", Integer.valueOf(thumbDim.width));
        vars.put("maxThumbHeight", Integer.valueOf(thumbDim.height));
        vars.put("rows", Integer.valueOf(rows));
        vars.put("cols", Integer.valueOf(cols));
        vars.put("engine", this);
        vars.put("albumEngine", this);
        vars.put("ctx", context);
        // window is null in headless mode, because the context then has no frame.
        vars.put("window", context.getFrame());
        vars.put("context", context);

        // Pass license manager
        vars.put("licenseManager", getLicenseManager());

        vars.put("excludeBacklinks", excludeBacklinks);

        vars.put("homepageAddress", homepageAddress);
        vars.put("homepageLinkText", homepageLinkText);
        if (context.getFrame() != null) {
            vars.put("explorer", context.getFrame().albumExplorer.explorer);
        }
        vars.put("rootFolder", root);
        vars.put("album", album);
        vars.put("application", application);
        vars.put("programDirectory", cfg.progDir.getAbsoluteFile());
        vars.put("skinDirectory", skinDir);
        vars.put("rootImageDirectory", rootImageDir);
        vars.put("rootOutputDirectory", rootOutputDir);

        // The widget code published here has no tags and uses "." as its root path.
        vars.put("widgetJavaScript", getWidgetInjectionCode("index", ".", false));

        if (resDir != null) {
            vars.put("resDirectory", resDir);
        }
        if (srcResDir != null) {
            vars.put("skinResDirectory", srcResDir);
        }

        vars.put("currentDate", df.format(new Date()));

        // Portion for updated folders only
        int tf = totalFiles;
        // In updated-folders-only mode the total counts every file in the tree, not just the
        // changed ones; rootImageDir is also set from directory here.
        if (updatedDirsOnly && root != null) {
            try {
                rootImageDir = new File(directory);
                tf = MileNixUtilities.countCategories(root).getFileCount();
            } catch (IOException e) {
                // Ignore
            }
        }
        // Starts false; makeAlbum sets it to true only when the folder recursion finishes.
        vars.put("executedNormally", false);
        vars.put("totalAlbumImages", Integer.valueOf(tf));

        vars.put("textEncoding", writeUTF8 ? "UTF-8" : textEncoding);

        addInternationalTexts(vars);

        if (root != null) {
            AlbumObjectProperties props = root.getProperties();
            String title = (String) props.get("title");
            if (title == null || title.length() == 0) {
                title = root.getName();
            }
            vars.put("albumTitle", title);
            vars.put("albumDescription", root.getComment());
            if (props.containsKey("tags")) {
                vars.put("albumTags", props.get("tags"));
            }

            // Without a valid license, a stored promotion that appears in the global
            // cancelledPromotions set is removed and saved, and then a new promotion is stored
            // when the site supplies a non-empty one. With a valid license any stored promotion is
            // removed.
            if (!getLicenseManager().isLicenseValid()) {
                String promotion = (String) props.get("promotion");
                if (promotion != null) {
                    Set<String> cancelledPromotions = (Set<String>) MileNix.getGlobal("cancelledPromotions");
                    if (cancelledPromotions != null && cancelledPromotions.contains(promotion)) {
                        props.remove("promotion");
                        props.save(true);
                        promotion = null;
                    }
                }
                if (promotion == null) {
                    promotion = MileNixSite.getPromotion();
                    if (promotion.length() > 0) {
                        props.put("promotion", promotion);
                    }
                }
            } else {
                props.remove("promotion");
            }
        }

        vars.putAll(skinVariables);
        vars.putAll(userVariables);

        if (!excludeBacklinks) {
            vars.put("creditText", getCreditText().toString());
        }

        // Whenever a promotion is stored, excludeBacklinks is forced to true and creditText
        // removed, whatever the user chose.
        if (root != null && root.getProperties().containsKey("promotion")) {
            vars.put("excludeBacklinks", true);
            vars.remove("creditText");
        }
    }

    /**
     * Tries the comment sources in a fixed order, each later hit overwriting: EXIF user comment,
     * EXIF image description (only while there is no comment yet), IPTC caption, JPEG comment
     * blocks, and finally the comments.properties entry for the file name. A comments.properties
     * entry therefore wins over everything; isCopyright hits are skipped, and the result is ""
     * rather than null.
     */
    String readComment(File file, File imageDir, final Metadata metadata) {

        String comment = null;
        if (metadata != null) {
            if (metadata.containsDirectoryOfType(ExifSubIFDDirectory.class)) {
                formatter.setDateFormat(df);
                ExifSubIFDDirectory exifDir = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
                ExtendedExifDescriptor desc = new ExtendedExifDescriptor(exifDir);
                if (exifUserComment) {
                    comment = desc.getUserCommentDescription();
                }
            }
            if (exifImageDescription && !exists(comment)) {
                if (metadata.containsDirectoryOfType(ExifIFD0Directory.class)) {
                    ExifIFD0Directory exifIFD0Dir = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                    String c = exifIFD0Dir.getDescription(ExifIFD0Directory.TAG_IMAGE_DESCRIPTION);
                    if (!isCopyright(c)) {
                        comment = c;
                    }
                }
            }
            if (iptcCaption && metadata.containsDirectoryOfType(IptcDirectory.class)) {
                Directory directory = metadata.getFirstDirectoryOfType(IptcDirectory.class);
                String iptcComment = directory.getString(IptcDirectory.TAG_CAPTION);
                if (exists(iptcComment)) {
                    if (!isCopyright(iptcComment)) {
                        comment = iptcComment;
                    }
                }
            }
        }

        // Look for a JPEG comment field
        if (jpegComment) {
            // Any failure while reading JPEG comments is ignored, leaving the comment from the
            // metadata sources.
            try {
                ImageInfo ii = getImageInfo(file);
                String jpc = "";
                int ncomm = ii.getNumberOfComments();
                // Several comment blocks are joined with ", ".
                for (int i = 0; i < ncomm; ++i) {
                    if (i > 0) {
                        jpc += ", ";
                    }
                    jpc += ii.getComment(i);
                }
                if (exists(jpc)) {
                    if (!isCopyright(jpc)) {
                        comment = jpc;
                    }
                }
            } catch (Throwable t) {
                // Ignore
            }
        }

        // Look for a comment file
        if (textFileComment) {
            // comments.properties in the image folder maps file names to comments; a missing or
            // unreadable file is ignored.
            File commentFile = new File(imageDir, "comments.properties");
            try {
                Map comments = IO.readMapFile(commentFile);
                String textFileComment = (String) comments.get(file.getName());
                if (textFileComment != null) {
                    comment = textFileComment;
                }
            } catch (IOException e) {
                // Ignore...
            }
        }

        return comment != null ? comment : "";
    }

    /*
     * Code supporting international text strings
     */

    private void addInternationalTexts(Map vars) {
        // The locale comes from the skin variable language, otherwise the default locale. The
        // bundle is looked up first in the skin's texts folder and then in the skin folder. Each
        // key is published as "text." plus the key, and the bundle as texts and text; when no
        // bundle exists nothing is added.
        try {
            Locale locale;
            if (skinVariables.containsKey("language")) {
                locale = new Locale((String) skinVariables.get("language"), "");
            } else {
                locale = Locale.getDefault();
            }
            SmartResourceBundle texts = null;
            try {
                texts = SmartResourceBundle.getBundle(new File(skinDir, "texts"), "texts", locale);
            } catch (MissingResourceException ex) {
                texts = SmartResourceBundle.getBundle(skinDir, "texts", locale);
            }

            for (Iterator it = texts.getKeys().iterator(); it.hasNext();) {
                String k = (String) it.next();
                vars.put("text." + k, texts.getString(k));
            }
            vars.put("texts", texts);
            vars.put("text", texts);
        } catch (MissingResourceException e) {
            // Ignore
        }
    }

    // Returns true if this is a copyright string
    private static boolean isCopyright(String s) {
        // Prefix test against a fixed list; readComment ignores any candidate comment that
        // matches, and null gives false.
        if (s != null) {
            if (s.startsWith("ACD Systems Digital Imaging") ||
                    s.startsWith("LEAD Technologies") ||
                    s.startsWith("AppleMark") ||
                    s.startsWith("Intel(R) JPEG Library") ||
                    s.startsWith("Created with The GIMP") ||
                    s.startsWith("ASCII") ||
                    s.startsWith("OLYMPUS DIGITAL CAMERA") ||
                    s.startsWith("KONICA MINOLTA") ||
                    s.startsWith("File written by Adobe Photoshop")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the folder's meta.properties into its scope, drops title because getTitle provides
     * it, and renames descript to description, which defaults to "".
     */
    private void registerFolderVariables(AlbumObject ao, Scope vars) throws IOException {
        File file = ao.getFile();
        Map fp = getFolderProperties(file);
        fp.remove("title");
        String desc = (String) fp.get("descript");
        if (desc == null) {
            desc = "";
        }
        fp.put("description", desc);
        fp.remove("descript");
        vars.putAll(fp);
    }

    /**
     * Creates the object through the factory and registers it with size calculation; objects that
     * already have variables are left as they are.
     */
    public void registerVariables(File file, File outputDir) throws IOException, ScriptException {
        AlbumObject ao = getFactory().createInstance(file);
        registerVariables(ao, outputDir, true);
    }
    
    /**
     * Each task keeps its own error list, so tasks never share one collection; registerVariables
     * merges the lists after all tasks end.
     */
    private class RegisteringTask implements Callable<Collection<AlbumObject>> {
        private Counter counter;
        private AlbumObject[] objects;
        private File outputDir;
        private Collection<AlbumObject> errorObjects = new ArrayList<AlbumObject>();
        
        public RegisteringTask(Counter c, AlbumObject[] objects, File outputDir) {
            this.counter = c;
            this.objects = objects;
            this.outputDir = outputDir;
        }
        
        @Override
        public Collection<AlbumObject> call() throws Exception {
            // Each task pulls its next index from the shared Counter, and getAndIncrement hands
            // every index to exactly one task. With 5 objects and 2 tasks, indices 0 to 4 are
            // split between them, and each task stops once it draws 5 or more.
            // The counter is shared by every task working on the same array. getAndIncrement hands
            // each index to exactly one task, and a task stops once the index reaches the array
            // length.
            for (int i = counter.next(); i < objects.length; i = counter.next()) {
                AlbumObject ao = objects[i];
                try {
                    registerVariables(ao, outputDir, true);
                } catch (Throwable t) {
                    t.printStackTrace(System.err);
                    errorObjects.add(ao);
                    fireErrorOccured(t, ao.getFile());
                }
            }
            return errorObjects;
        }
    }
    
    /**
     * Registers the variables needed to typeset the actual album object represented
     * by the ao parameter.
     * @param ao The object being registered
     * @param outputDir The directory to/from which the object will be exported
     * @param calculateSizes Whether the filtered image sizes are to be calculated too
     * @throws java.io.IOException
     * @throws javax.script.ScriptException
     */
    void registerVariables(AlbumObject ao, File outputDir, boolean calculateSizes) throws IOException, ScriptException {
        // Fills the object's scope, chained to globalVariables, with file facts, properties,
        // metadata, link paths and dimensions. An object that already has variables returns at
        // once, so registering it twice keeps the first scope. RuntimeExceptions are wrapped with
        // the file name.
        try {
            if (((AlbumObjectImpl) ao).peekVars() != null) {
                return;
            }
            File file = ao.getFile();
            Scope vars = new Scope(globalVariables);
            
            // Scopes are kept by file only in compatibility mode; the lock is needed because
            // several tasks register at once.
            if (Config.getConfig().isCompatibilityMode() || skinProperties.isCompatibilityMode()) {
                synchronized (fileVariables) {
                    fileVariables.put(file, vars);
                }
            }
            
            ao.setVars(vars);
            vars.put("currentObject", ao);
            // current refers to the scope itself and local to its map, so scripts can reach the
            // object's own variables directly.
            vars.put("current", vars);
            
            String pageType;
            // Folders render as index pages, web pages as pages, and everything else as slides.
            switch(ao.getCategory()) {
            case folder:
                pageType = "index";
                break;
            case webPage:
                pageType = "page";
                break;
            default:
                pageType = "slide";
            }
            vars.put("pageType", pageType);
            vars.put("fileCategory", ao.getCategory());
            vars.put("local", vars.getMap());
            vars.put("currentFile", file);
            vars.put("comment", ao.getComment());
            String fileName = file.getName();
            // For a convertible video, fileName names the file that will be linked: the original
            // when it is included, otherwise the converted output.
            VideoProcessor vp = getVideoProcessor();
            if (vp.isFormatSupported(file)) {
                if (ao.isIncludeOriginal()) {
                    fileName = ao.getName();
                } else {
                    fileName = vp.getOutputVideoFile(file, outputDir).getName();
                }
            }
            vars.put("fileName", fileName);
            vars.put("fileDate", new FormattedDate(file.lastModified(), df));
            vars.put("addedDate", new FormattedDate(ao.getWhenAdded(), df));
            vars.put("rating", Integer.valueOf(ao.getRating()));
            vars.put("flag", ao.getFlag());
            
            // Only images contribute the XMP from value to contributors; XMP read errors are
            // ignored.
            XmpManager xmp = ao.getXmpManager();
            if (xmp != null && ao.getCategory() == Category.image) {
                try {
                    String from = xmp.getMileNixProperty("from");
                    if (from != null) {
                        synchronized(this) {
                            contributors.add(from);
                        }
                    }
                } catch (XMPException e) {}
            }
            
            // Files get a size, a label without extension and, when known, a type name and MIME
            // type; folders get folder=true and their full name as label.
            if (!ao.isFolder()) {
                vars.put("fileSize", Long.valueOf(file.length()));
                vars.put("label", IO.baseName(fileName));
                FileFilters.FileType ft = FileFilters.getFileType(file);
                if (ft != null) {
                    vars.put("typeName", ft.name);
                    if (ft.mimeType != null) {
                        vars.put("mimeType", ft.mimeType);
                    }
                }
            } else {
                vars.put("folder", true);
                vars.put("label", fileName);
            }
            
            // A web page may hold a ja:ui element whose BeanShell code must evaluate to a class;
            // that class is created as a component and given the plugin context, the object, and a
            // saveState call. Script errors become ScriptException with source and line; every
            // other failure, including a non-class result, becomes RuntimeException.
            if (ao.getCategory() == Category.webPage) {
                Interpreter i=new Interpreter();
                NameSpace ns = i.getNameSpace();
                ns.importPackage("se.dradedex.milenix");
                ns.importPackage("se.dradedex.util");
                ns.importPackage("se.dradedex.component");
                String doc = IO.readTextFile(ao.getFile());
                try {
                    Element elem = Elements.getElementByName("ja:ui", doc, false);
                    if (elem != null && "ja:ui".equals(elem.getName())) {
                        setVars(vars, i);
                        Object ret = i.eval(elem.getContent().toString());
                        if (ret instanceof Class) {
                            JComponent customUI = (JComponent)((Class)ret).newInstance();
                            if (customUI instanceof MileNixPlugin) {
                                ((MileNixPlugin) customUI).init(context.getPluginContext());
                            }
                            if (customUI instanceof EditListener) {
                                ((EditListener)customUI).setAlbumObject(ao);
                            }
                            if (customUI instanceof EditListener2) {
                                ((EditListener2)customUI).saveState();
                            }
                        } else {
                            throw new EvaluationException("Content of ja:ui element not evaluating to a class declaration");
                        }
                    }
                } catch (EvalError e) {
                    throw new ScriptException(e.getMessage(), e.getErrorSourceFile(), e.getErrorLineNumber());
                } catch (Exception ex) {
                    throw new RuntimeException("Custum UI scripting error", ex);
                }
            }
            ao.getRepresentingImageFile();
            addAlbumObjectProperties(ao, vars);
            
            // clipLength shows the clip length when a clip is set and the full duration otherwise.
            if (vars.containsKey("videoDuration")) {    
                TimeCode videoDuration = (TimeCode) vars.get("videoDuration");
                TimeCode videoClipLength = (TimeCode) vars.get("videoClipLength");
                TimeCode clipLength = videoClipLength != null ? videoClipLength : videoDuration;
                vars.put("clipLength", clipLength.toShortString());
            }
            
            // Camera metadata is read only for supported images when metaData is on; metadata and
            // index errors are printed and registration continues.
            if (isSupportedImage(file) && metaData) {
                try {
                    addImageInfo(ao, vars);
                } catch(MetadataException ex) {
                    System.err.println(ex);
                } catch (ArrayIndexOutOfBoundsException ex) {
                    System.err.println(ex);
                }
            }

            // An unreadable orientation is printed and treated as normal, and the orientation
            // variable is then left unset.
            Orientation orientation;
            try {
                orientation = ao.getOrientation();
                vars.put("orientation", orientation);
            } catch (ArrayIndexOutOfBoundsException ex) {
                System.err.println(ex);
                orientation = Orientation.normal;
            }
            
            // Paths are computed relative to the folder here; adjustImageLinks later recomputes
            // them from the slides folder.
            File representingFile = addImageLinks(ao, outputDir, outputDir, false);
            FileFilters.BasicImageInfo info = FileFilters.getBasicImageInfo(representingFile);
            int originalWidth = info.width;
            int originalHeight = info.height;
            vars.put("formatName", info.formatName);

            // A left or right orientation swaps the hi-res dimensions: 4000x3000 fits 2048x1536,
            // stored as hiResWidth 1536 and hiResHeight 2048.
            boolean rotated = false;
            if (orientation != null) {
                if (orientation == Orientation.left || orientation == Orientation.right) {
                    rotated = true;
                }
            }
            if ("LinkHiResViaScaled".equals(getImageLinking(vars))) {
                Dimension dim = calcDimension(originalWidth, originalHeight, hiResDim);
                int hiResWidth = rotated ? dim.height : dim.width;
                int hiResHeight = rotated ? dim.width : dim.height;
                vars.put("hiResWidth", Integer.valueOf(hiResWidth));
                vars.put("hiResHeight", Integer.valueOf(hiResHeight));
            }
            vars.put("originalWidth", new Integer(originalWidth));
            vars.put("originalHeight", new Integer(originalHeight));

            // Add user variables
            addUserVariables(ao, vars);
            
            // Add image dimension set of filtered and unfiltered image
            if (calculateSizes)  {
                // Needs originalWidth and originalHeight already in the scope, which is why it
                // comes after them.
                addFilteredImageSizes(ao, orientation);
            }

            if (vars.containsKey("mostphotosImageId")) {
                vars.put("buyImageUrl",
                        MessageFormat.format(MileNixSite.getInstance().getBuyImageUrl(),
                        vars.get("mostphotosImageId").toString()));
            }
        } catch (RuntimeException ex) {
            // The wrapping message names the file, so a worker failure can be traced to its
            // object.
            throw new RuntimeException("Error processing " + ao.getFile(), ex);
        }
    }

    /**
     * Copies every stored property into the scope, adds folder properties for folders, and sets
     * title. An empty title falls back to the folder name or to the file name without extension,
     * so "IMG_1.jpg" gives "IMG_1". Any failure is swallowed.
     */
    private void addAlbumObjectProperties(AlbumObject ao,
            Scope vars) {
        try {
            AlbumObjectProperties props = ao.getProperties();
            File file = ao.getFile();
            for (String key : props.keySet()) {
                vars.put(key, props.get(key));
            }
            if (ao.isFolder()) {
                registerFolderVariables(ao, vars);
            }
            String title = ao.getTitle();
            vars.put("title", title);                
            vars.put(ao.isFolder() ? "folderTitle" : "fileTitle", title);
            if (title == null || title.length() <= 0) {
                vars.put("title", ao.isFolder() ? file.getName() : IO.baseName(file.getName()));
            }
        } catch (Throwable t) {
            // Not a big problem, just skip it
        }
    }

    /**
     * Per-object user variables are typed through the slide model without adding its defaults,
     * then copied into the scope.
     */
    private void addUserVariables(AlbumObject ao, Scope vars) {
        AlbumObjectProperties props = ao.getProperties();
        Map userVars = (Map) props.get("userVariables");
        if (userVars != null) {
            if (slideModel != null) {
                setDataTypes(userVars, slideModel, false);
            }
            vars.putAll(userVars);
        }
    }

    /**
     * Same work-sharing pattern as the image tasks: cpuCores tasks pull indices from one Counter.
     * An interrupt returns the errors gathered so far; a task failure is rethrown as is when it is
     * a RuntimeException and wrapped otherwise.
     */
    private Collection<AlbumObject> registerVariables(AlbumObject[] objects, File outputDir) {
        Collection<AlbumObject> errorObjects = new ArrayList<AlbumObject>();

        Counter c = new Counter(0);
        List<Callable<Collection<AlbumObject>>> tasks = new ArrayList<Callable<Collection<AlbumObject>>>();
        for (int i = 0; i < cpuCores; i++) {
            tasks.add(new RegisteringTask(c, objects, outputDir));
        }
        try {
            List<Future<Collection<AlbumObject>>> results = threadPool.invokeAll(tasks);
            for (Future<Collection<AlbumObject>> result : results) {
                errorObjects.addAll(result.get());
            }
        } catch (InterruptedException e) {
            // Interrupted, return the errors gathered so far
            Thread.currentThread().interrupt();
        } catch (ExecutionException ex) {
            if (ex.getCause() instanceof RuntimeException) {
                throw (RuntimeException) ex.getCause();
            } else {
                throw new RuntimeException(ex.getCause());
            }
        }
        return errorObjects;
    }

    /**
     * Process an arbitrary script file. Results will be accessible through the globalVariables map
     * @param f The script file
     * @throws java.io.IOException Indicates a problem reading the file or executing the script
     * @throws javax.script.ScriptException Indicates a problem executing the script
     */
    public void processScript(File f) throws IOException, ScriptException {
        // Replaces globalVariables with a new scope filled by addGlobals before running the
        // script.
        Scope gv = new Scope();
         
        addGlobals(gv);
        globalVariables=gv;
        processScript(f, globalVariables);
    }
    
    /**
     * Does nothing when the file is missing. The language comes from the file extension; the file
     * name is pushed for error messages and popped in finally, and a ScriptException is rethrown
     * with the file and line attached.
     */
    public void processScript(File f, Map<String, Object> vars) throws IOException, ScriptException {
        if (f.exists()) {
            String content = IO.readTextFile(f);
            ScriptLanguage lang = ScriptLanguage.extensionOf(IO.extensionOf(f));
            ScriptEngine scriptEngine = null;
            try {
                // The engine pool is built on demand, since unloadCurrentSkin or a new bean may
                // leave it missing.
                if (scriptEnginePool == null) {
                    initInterpreter();
                }
                
                scriptEngine = scriptEnginePool.get(lang);
                if (scriptEngine == null) {
                    throw new RuntimeException("AAAAA it's null");
                }
                ScriptExceptions.pushFileName(f, scriptEngine);
                processExpression(content, vars, scriptEngine);
                
            } catch (ScriptException ex) {
                throw se.dradedex.util.ScriptException.of(ex, f, ex.getLineNumber());
            } finally {
                if (scriptEngine != null) {
                    ScriptExceptions.popFileName(scriptEngine);
                }
            }
        }
    }
    
    /**
     * Process an arbitrary bean shell file. Results will be accessible through the globalVariables map
     * @param f The script file
     * @throws java.io.IOException Indicates a problem reading the file or executing the script
     * @throws se.dradedex.tags.ElementException Indicates a problem executing the script
     */
    public void processBeanShellFile(File f) throws ElementException, IOException {
        Scope gv = new Scope();
         
        addGlobals(gv);
        globalVariables=gv;
        processBeanShellFile(f, globalVariables);
    }
    
    /**
     * BeanShell-only form: a script error becomes ElementException, which template code expects.
     */
    void processBeanShellFile(File f, Map vars) throws ElementException, IOException {
        if (f.exists()) {
            String content = IO.readTextFile(f);
            ScriptEngine scriptEngine = scriptEnginePool.get(ScriptLanguage.BEANSHELL);
            try {
                ScriptExceptions.pushFileName(f, scriptEngine);
                processExpression(content, vars, scriptEngine);
            } catch (ScriptException ex) {
                throw new ElementException(ex);
            } finally {
                ScriptExceptions.popFileName(scriptEngine);
            }
        }
    }

    /**
     * Evaluates against a new scope chained to globalVariables, so values the expression sets go
     * into that throwaway scope.
     */
    Object processExpression(String expr, ScriptEngine scriptEngine) throws ScriptException {
        Scope vars = new Scope(globalVariables);
        return processExpression(expr, vars, scriptEngine);
    }

    /**
     * Copies vars into the engine's engine-scope bindings before evaluating; bindings from earlier
     * calls that vars does not name stay in place.
     */
    Object processExpression(String expr, Map<String, Object> vars, ScriptEngine scriptEngine) throws ScriptException {
        setVars(vars, scriptEngine);
        return doProcessExpression(expr, scriptEngine);
    }

    /**
     * An abort thrown inside a script is unwrapped so it reaches callers as
     * OperationAbortedException; other runtime errors are printed with the expression and
     * rethrown.
     */
    Object doProcessExpression(String expr, ScriptEngine scriptEngine) throws ScriptException {
        try {
            return scriptEngine.eval(expr);
        } catch (ScriptException ex) {
            if (ex.getCause() instanceof OperationAbortedException) {
                throw (OperationAbortedException) ex.getCause();
            }
            throw ex;
        } catch (RuntimeException ex) {
            System.err.println("Encountering " + ex + " when evaluating: " + expr);
            throw ex;
        }
    }

    
    /**
     * Counts the number of files in an input directory.
     * @param dir The input directory
     * @return The number of files in the directory
     * @throws IOException If one of more operations fail
     */
    public int countFiles(File dir) throws IOException {
        return countFiles(dir, new LinkedHashSet<File>());
    }
    
    /**
     * Counts accepted files recursively, following LinkFile entries to their target. visited holds
     * only the current path, because each folder is removed on return: a folder reached through
     * two branches is counted twice, but a folder that contains itself throws
     * CircularFolderReferenceException.
     */
    private int countFiles(File dir, LinkedHashSet<File> visited) throws IOException {
        int counter = 0;
        
        if (dir instanceof LinkFile) {
            dir = ((LinkFile) dir).getTarget();
        }
        if (visited.contains(dir)) {
            throw new CircularFolderReferenceException(dir, visited);
        }
        visited.add(dir);

        FileCollection fc = new FileCollection(this, dir);
        File[] filesDirs = fc.listFiles(new AlbumFileFilter(this));
        if (filesDirs == null) {
            visited.remove(dir);
            return 0;
        }
        for (int i = 0; i < filesDirs.length; i++) {
            if (filesDirs[i].isDirectory()) {
                if (subdirs) {
                    counter += countFiles(filesDirs[i], visited);
                }
            } else {
                counter++;
            }
        }
        visited.remove(dir);
        return counter;
    }
    
    private int countChangedFiles(File inputDir, File outputDir) throws IOException {
        return countChangedFiles(inputDir, outputDir,new LinkedHashSet<File>());
    }
    
    /**
     * Same walk as countFiles, but subfolders that needsToProcessDir rejects are skipped, so only
     * files of folders that will be made are counted; the files of the starting folder always
     * count.
     */
    private int countChangedFiles(File inputDir, File outputDir, LinkedHashSet<File> visited) throws IOException {
        int counter = 0;
        
        if (inputDir instanceof LinkFile) {
            inputDir = ((LinkFile) inputDir).getTarget();
        }
        if (visited.contains(inputDir)) {
            throw new CircularFolderReferenceException(inputDir, visited);
        }
        visited.add(inputDir);
        
        FileCollection fc = new FileCollection(this, inputDir);
        File[] inputSubFiles = fc.listFiles(new AlbumFileFilter(this));
        if (inputSubFiles == null) {
            visited.remove(inputDir);
            return 0;
        }
        for (File inputSubFile : inputSubFiles) {
            if (inputSubFile.isDirectory()) {
                File outputSubDir = new File(outputDir, inputSubFile.getName());
                if (subdirs && needsToProcessDir(inputSubFile, outputSubDir)) {
                    counter += countChangedFiles(inputSubFile, outputSubDir, visited);
                }
            } else {
                counter++;
            }
        }
        visited.remove(inputDir);
        return counter;
    }
    
    /**
     * Partial preparation: builds root and the global variables without creating output, templates
     * or the thread pool.
     */
    public void init() throws IOException, OperationAbortedException, ScriptException {
        prepareMakeAlbum(false);
    }
    
    /**
     * Runs init, which rebuilds root, and compares the project settings saved by the last normal
     * make with the current ones; a project never made counts as dirty.
     */
    @Unbound
    public boolean isDirty() {
        try {
            init();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        ProjectSettings last = (ProjectSettings) root.getProperties().get("projectSettings");
        if (last == null) {
            return true;
        }
        return !new ProjectSettings(this).unionEquals(last);
    }
    
    /**
     * Makes an album. Starts from the root input directory and recursively builds an album output structure
     * @throws java.io.IOException
     */
    @Override
    public MakeResult makeAlbum() throws IllegalArgumentException, IOException, OperationAbortedException, ElementException, ScriptException {
        return makeAlbum(true, false);
    }

    @Override
    public MakeResult smartMakeAlbum() throws IllegalArgumentException, IOException, OperationAbortedException, ElementException, ScriptException {
        return makeAlbum(true, true);
    }

    /**
     * Checks the license, then repeats preparation and the folder walk while an
     * OperationRestartedException asks for a restart. The thread pool is shut down after every
     * pass, and the result reports whether an append run left images made with older settings.
     */
    private MakeResult makeAlbum(boolean doMake, boolean smart) throws IllegalArgumentException, IOException, OperationAbortedException, ElementException, ScriptException {
        smartMake = smart;
        boolean restart = false;
        boolean imageSettingsChanged = false;
        LicenseManager mgr = getLicenseManager();
        // Runs only when there is no valid license and no trial days are left; the three checks
        // pick which exception explains the refusal.
        if (!mgr.isLicenseValid() && mgr.getTrialDaysLeft() == 0)
        {
            if (mgr.getLicenseVersion() != null && mgr.getLicenseVersion().intValue() < getMajorVersion())
            {
                throw new InvalidLicenseVersionException("License not valid for this mileNix version",
                        mgr.getLicenseVersion(), Double.parseDouble(getDisplayVersion()));
            }
            if (mgr.getSupportExpires() != null && new Date().after(mgr.getSupportExpires())) {
                throw new ExpiredSupportPlanException(mgr.getSupportExpires());
            }
            throw new TrialExpiredException("Sorry, your 30 day trial period has expired");
        }
        do {
            restart = false;
            try {
                ProjectSettings projectSettings = new ProjectSettings(this);
                // The script language is fixed before preparation, because preparation creates the
                // parser and runs the init scripts.
                scriptLanguage = resolveScriptLanguage(resolveScriptFile(skinDir, "init"));
                prepareMakeAlbum(doMake);
                if (doMake) {
                    AlbumObjectProperties lastProps = root.getProperties();
                    // A project never made reads 0, so isImageSettingsChanged never takes its
                    // older-than-last-make shortcut.
                    lastMadeDate = lastProps.get("lastMadeDate", Long.valueOf(0L))
                            .longValue();
                    imageSettingsHash = getImageSettingsHash();
                    lastImageSettingsHash = lastProps.get("imageSettingsHash", "");
                    lastVideoSettingsHash = lastProps.get("videoSettingsHash", "");
                    videoSettingsHash = getVideoProcessor().getVideoSettingsHash();
                    imageSettingsChanged = !imageSettingsHash.equals(lastImageSettingsHash);
                    // A smart make overwrites the append setting, appending when the hash matches
                    // and rewriting when it differs; the new value stays after the run.
                    if (smart || !isAppendImages()) {
                        lastProps.put("imageLinking", getImageLinking());
                        lastProps.save(true);
                        if (smart) {
                            if (imageSettingsChanged) {
                                setAppendImages(false);
                            } else {
                                setAppendImages(true);
                            }
                        }
                    }
                    // When the transformer differs from the one last recorded, lastTransformer is
                    // updated or removed to match and saved.
                    if (!lastProps.get("transformer", MirrorTransformer.instance).equals(lastProps.get("lastTransformer", MirrorTransformer.instance))) {
                        if (!lastProps.containsKey("transformer")) {
                            lastProps.remove("lastTransformer");
                        } else {
                            lastProps.put("lastTransformer", lastProps.get("transformer"));
                        }
                        lastProps.save(true);
                    }
                    // A frameset skin renames the index pages: frames are written to indexPageName
                    // plus "-frame", and the frameset takes the plain name.
                    File framesetFile = new File(skinDir, "frameset.htt");
                    if (framesetFile.exists()) {
                        frames = true;
                        framesetPageName = indexPageName;
                        indexPageName = indexPageName + "-frame";
                    }
                    try {
                        makeAlbumForFolder(root, rootOutputDir, 0);
                        // Reached only when the whole folder walk returned without throwing.
                        globalVariables.put("executedNormally", Boolean.valueOf(true));
                    } finally {
                        if (frames) {
                            frames = false;
                            indexPageName = framesetPageName;
                            framesetPageName = null;
                        }
                        // The finally scripts run even after a failure, and can read
                        // executedNormally to tell the two cases apart.
                        processScript(resolveScriptFile(skinDir, "finally"), globalVariables);
                        processScript(resolveScriptFile(cfg.progDir, "system/finally"), globalVariables);
                        if (Boolean.TRUE == globalVariables.get("executedNormally")) {
                            // In append runs the stored hash is not updated, so files that were
                            // not rewritten stay marked as made with the older settings.
                            if (!isAppendImages()) { 
                                lastProps.put("imageSettingsHash", imageSettingsHash);
                            }
                            lastProps.put("projectSettings", projectSettings);
                            lastProps.put("videoSettingsHash", videoSettingsHash);
                            long now = new Date().getTime();
                            if (!lastProps.containsKey("createdDate")) {
                                lastProps.put("createdDate", now);
                            }
                            lastProps.put("lastMadeDate", now);
                            if (!contributors.isEmpty()) {
                                lastProps.put("contributors", contributors);
                            } else {
                                lastProps.remove("contributors");
                            }
                            lastProps.save(true);
                        }
                        // Per-run state is cleared so the next run starts from a new preparation.
                        rootImageDir = null;
                        root = null;
                        chainedObjects = null;
                        currentObjects = null;
                        parser = null;
                        indexVariables = null;
                    }
                }
            } catch (OperationRestartedException ex) {
                restart = true;
            } finally {
                if (threadPool != null) {
                    threadPool.shutdown();
                }
            }
        } while(restart);
        // True only when the run appended even though the image settings hash had changed.
        return new MakeResult( isAppendImages() && imageSettingsChanged );
    }

    @Unbound
    public boolean isMakingAlbum() {
        // The pool is shut down at the end of every make, so this is true only while a make is
        // running.
        return threadPool != null && !threadPool.isShutdown();
    }

    /**
     * Portion of the configuration work that has to be done before making the
     * album or its embed code
     */
    private void prepareMakeAlbum(boolean fullPreparation) throws IllegalArgumentException, IOException, OperationAbortedException, ScriptException {
        // Validates the settings, resolves folders, builds root, the interpreter and the parser.
        // With fullPreparation false it stops after publishing the global variables. Otherwise it
        // also applies any transformer, prepares output and resource folders, counts files, loads
        // templates, runs the init scripts and starts a new thread pool.
        startTime = System.currentTimeMillis();

        myAssert(directory != null, Msg.get("engine.missingDirectoryError"));
        myAssert(outputDirectory != null, Msg.get("engine.missingOutputDirectoryError"));
        myAssert(thumbSize != null, Msg.get("engine.missingThumbSizeError"));
        myAssert(imageSize != null, Msg.get("engine.missingImageSizeError"));

        rootImageDir = new File(directory);
        rootOutputDir = null;
        // A partial preparation with an empty directory skips the folder check and leaves
        // rootOutputDir null.
        if (directory != null && directory.length() > 0 || fullPreparation) {
            if (!rootImageDir.isDirectory()) {
                throw new NotADirectoryException(Msg.get("engine.notADirectoryError"), rootImageDir);
            }
            rootOutputDir = getInterpretedOutputDirectory();
        }

        skinProperties = new SkinProperties(skinDir);

        // Outside compatibility mode, any lookup in fileVariables saves compatibility mode into
        // the skin properties and aborts, so the next run uses it.
        if (!Config.getConfig().isCompatibilityMode() && !skinProperties.isCompatibilityMode()) {
            fileVariables = new HashMap<File, Scope>() {

                @Override
                public Scope get(Object key) {
                    System.err.println("Getting fileVariable for " + key);
                    Thread.dumpStack();
                    SkinProperties props = getSkinProperties();
                    props.setProperty("compatibilityMode", "true");
                    try {
                        props.save();
                    } catch (IOException ex) {
                        throw new RuntimeException(ex);
                    }
                    throw new OperationAbortedException(Msg.get("ui.CompatibilityModeError2")); 
                }
                
            };
        } else {			
            fileVariables = new PrintSafeHashMap();
        }		

        album = new PrintSafeHashMap();
        // An empty pattern uses SimpleDateFormat's locale default.
        if (dateFormat != null && !dateFormat.equals(""))
            df = new SimpleDateFormat(dateFormat);
        else
            df = new SimpleDateFormat();

        // The factory is rebuilt so it reflects the current naming settings, cached and set for
        // album making.
        factory = null;
        factory = getFactory();
        factory.setCached(true);
        factory.setForAlbumMaking(true);
        root = factory.createInstance(rootImageDir);

        initInterpreter();
        parser = new TemplateParser(this);

        globalVariables = new Scope();

        srcResDir = new File(skinDir, "res");
        if (srcResDir.exists())
            resDir = new File(rootOutputDir, resourceDirectory);

        // A partial preparation returns here with the variables filled but no output created.
        if (!fullPreparation) { // We are only interested in the variables for
                                // the moment
            addGlobals(globalVariables);
            return;
        }

        // A stored transformer maps the source tree to another structure; it is refused when
        // output and source are the same folder.
        Transformer transformer = (Transformer) root.getProperties().get("transformer");
        if (transformer != null) {
            if (rootImageDir.equals(rootOutputDir)) {
                throw new IllegalArgumentException(Msg.get("structure.illegalTransformationError"));
            }
            root = transformer.transform(root);
        }

        if (!rootOutputDir.exists()) {
            IO.createDirectories(rootOutputDir.toPath());
        }

        srcResDir = new File(skinDir, "res");
        if (srcResDir.exists()) {
            resDir = new File(rootOutputDir, resourceDirectory);
            // An existing res output folder is emptied when cleaning is configured, and created
            // otherwise.
            if (resDir.exists() && cfg.isCleanOutputFiles()) {
                Stopwatch sw = new Stopwatch("clean");
                sw.start();
                IO.emptyDir(resDir);
                MileNix.logger.fine(sw.toString());
            } else
                IO.createDirectories(resDir.toPath());
        } else {
            // Without a skin res folder, resources come from the skin gifs folder and no shared
            // res folder exists.
            resDir = null;
            srcResDir = new File(skinDir, "gifs");
        }

        processedFiles = 0;
        totalFiles = countChangedFiles(rootImageDir, rootOutputDir);

        pageNamer = new StandardPageNamer(this);
        fileNamer = searchEngineFriendlyNames ? new SEOFileNamer() : new StandardFileNamer();

        // A slide template is used only when slides are on and slide.htt exists and is not empty;
        // everywhere else, a null slideTemplate means no slide pages.
        indexTemplate = new Template(new File(skinDir, "index.htt"));
        File slideTemplateFile = new File(skinDir, "slide.htt");
        if (slides && slideTemplateFile.exists() && slideTemplateFile.length() > 0)
            slideTemplate = new Template(slideTemplateFile);
        else
            slideTemplate = null;

        addGlobals(globalVariables);
        parser.enterScope(globalVariables);
        setUsing(null);

        if (chainDirectories)
            chainedObjects = new ChainedObjects(root, this);

        contributors = new HashSet<String>();

        // Script order: program init, every script in the skin lib folder, then the skin init
        // script, all with the global variables.
        processScript(resolveScriptFile(cfg.progDir, "system/init"), globalVariables);
        for (File f : resolveScriptFiles(new File(skinDir, "lib")))
            processScript(f, globalVariables);
        processScript(resolveScriptFile(skinDir, "init"), globalVariables);

        // A pool left from an earlier preparation is shut down before a new one with cpuCores
        // threads is made.
        if (threadPool != null)
            threadPool.shutdown();
        threadPool = Executors.newFixedThreadPool(cpuCores, new NamedThreadFactory("Album making"));
        VideoProcessor.setEnabled(true);
        getVideoProcessor().resetAbortedState();
    }

    /**
     * Renders the embed code for an uploaded album: partial preparation, registration of the
     * root's visible children on a new pool, then embed.htt from the skin, or the program's system
     * copy. Fails with IOException when no albumURL is stored, and always shuts the pool down.
     */
    String makeEmbedCode() throws IOException, ScriptException, ParameterException, ElementException {
        prepareMakeAlbum(false);

        if (threadPool != null)
            threadPool.shutdown();
        try {
            threadPool = Executors.newFixedThreadPool(cpuCores, new NamedThreadFactory("Album making"));
            AlbumObject allObjects[] = excludeHidden(toArray(root.getChildren()));
            AlbumObject objects[] = excludeCategory(allObjects, Category.folder);
            if (!subdirs && !includeDirectories)
                allObjects = objects;

            Collection<AlbumObject> errorObjects = registerVariables(allObjects, rootOutputDir);

            allObjects = excludeErrors(allObjects, errorObjects);
            objects = excludeErrors(objects, errorObjects);

            currentObjects = allObjects;

            String albumURL = (String) root.getProperties().get("albumURL");
            if (null == albumURL) {
                throw new IOException("Album not yet uploaded");
            }

            Scope embedVars = new Scope(globalVariables);

            embedVars.put("albumWidth", albumWidth);
            embedVars.put("albumHeight", albumHeight);
            embedVars.put("albumURL", IO.urlEncode(albumURL));

            embedVars.put("files", toFileArray(allObjects));
            embedVars.put("totalImages", new Integer(objects.length));
            embedVars.put("currentDate", df.format(new Date()));

            parser.reset();
            parser.enterScope(globalVariables);
            parser.enterScope(embedVars);
            File embedFile = new File(skinDir, "embed.htt");
            if (!embedFile.exists())
                embedFile = new File(cfg.progDir, "system/embed.htt");
            String ret = parser.parseElements(new Template(embedFile));
            parser.exitScope(embedVars);
            parser.exitScope(globalVariables);
            return ret;
        } finally {
            threadPool.shutdown();
        }
    }

    /**
     * Returns false once ALLBITS is set, telling AWT the image is complete and no further updates
     * are needed.
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        if ((infoflags & ALLBITS) != 0) {
            return false;
        }
        return true;
    }

    /** Create pre-"index number" vars */
    private Scope createFolderVars(AlbumObject folder, File outputDir, AlbumObject visibleObjects[], AlbumObject objects[], int level) {
        Scope vars = new Scope(globalVariables);

        File imageDir = folder.getFile();

        imagesPerIndex = rows * cols;
        if (rows == 0)
            imagesPerIndex = MAX_ROWS * cols;

        int totalIndexes = (int) Math.ceil((double) visibleObjects.length / imagesPerIndex);
        if (totalIndexes == 0)
            totalIndexes = 1;

        addAlbumObjectProperties(folder, vars);
        vars.put("level", Integer.valueOf(level));
        vars.put("imageDirectory", imageDir);
        vars.put("currentFolder", folder);
        vars.put("currentObject", folder);
        vars.put("parentImageDirectory", folder.getParent() != null ? folder.getParent() : null);
        vars.put("outputDirectory", outputDir);
        vars.put("firstIndexPage", encode(pageNamer.getIndexName(imageDir, 0)));
        vars.put("lastIndexPage", encode(pageNamer.getIndexName(imageDir, totalIndexes - 1)));
        vars.put("files", toFileArray(visibleObjects));
        vars.put("currentObjects", currentObjects);
        vars.put("fileVariables", fileVariables);
        vars.put("totalImages", new Integer(objects.length));
        vars.put("currentDate", df.format(new Date()));
        vars.put("pageType", "index");

        String absolutePath = "";
        if (albumAddress.length() > 0 || root.getProperties().containsKey("albumURL")) {
            absolutePath = albumAddress;
            if (absolutePath.length() == 0) {
                absolutePath = root.getProperties().get("albumURL", "");
            }
            if (absolutePath.length() > 0) {
                if (!absolutePath.trim().toLowerCase().startsWith("http")) {
                    absolutePath = "http://" + absolutePath;
                }
                absolutePath = IO.combinePaths(absolutePath, folder.getPathFromRoot());
                absolutePath = IO.combinePaths(absolutePath, "/");
            }
        }
        vars.put("absolutePath", encode(absolutePath));
        // Below the root and without frames, the parent link is the parent's index page; at the
        // root it is the homepage address, or otherwise an index file that already exists in the
        // parent output folder.
        if (folder.getParent() != null && !frames) {
            String name = (String) folder.getVars().get("indexPage");
            if (name == null)
                name = pageNamer.getIndexName(folder.getParent().getFile(), 0);
            vars.put("parentIndexPage", "../" + name);
        } else if (homepageAddress.length() > 0) {
            vars.put("parentIndexPage", homepageAddress);
        } else {
            String parentWeb = getExistingWeb(outputDir.getParentFile());
            if (parentWeb != null)
                vars.put("parentIndexPage", "../" + parentWeb);
        }

        // With chaining, neighbouring folders become previous and next links, and each folder
        // counts as a single index page.
        if (chainDirectories) {
            vars.putNotNull("previousIndexPage", chainedObjects.getPreviousPath(folder, true));
            vars.putNotNull("nextIndexPage", chainedObjects.getNextPath(folder, true));
            vars.put("indexNum", 1);
            vars.put("totalIndexes", 1);
        }
        // rootPath, resPath and stylePath are relative to this folder's output; without resDir
        // they fall back to the local gifs folder and styles.css.
        String rootPath = IO.relativePath(rootOutputDir, outputDir);
        vars.put("rootPath", rootPath);
        vars.put("resPath", resDir != null ? IO.relativePath(resDir, outputDir) : "gifs");
        vars.put("stylePath", resDir != null ? IO.relativePath(resDir, outputDir) + '/' + "styles.css" : "styles.css");
        return vars;
    }

    /**
     * Writes one index page per imagesPerIndex objects, together with the per-folder stylesheet,
     * frameset page and media RSS file where they apply.
     */
    private void makeIndexPages(AlbumObject folder, File outputDir, AlbumObject visibleObjects[], Scope folderVars) throws IOException, ElementException, ScriptException {
        File imageDir = folder.getFile();

        int totalIndexes = (int) Math.ceil(((double) visibleObjects.length / imagesPerIndex));
        if (totalIndexes == 0)
            totalIndexes = 1;

        // Without a shared res folder, each output folder gets its own styles.css.
        if (resDir == null) {
            File styleFile = new File(skinDir, "styles/" + style);
            if (style != null && styleFile.exists()) {
                processTemplateFile(styleFile, new File(outputDir, "styles.css"));
            }
        }

        File framesetFile = new File(skinDir, "frameset.htt");
        if (framesetFile.exists()) {
            processTemplateFile(framesetFile, new File(outputDir, framesetPageName + pageExtension));
        }

        indexNum = 0;
        while (indexNum < totalIndexes) {
            indexVariables = new Scope(folderVars);
            indexVariables.put("indexPage", encode(pageNamer.getIndexName(imageDir, indexNum)));
            // With 30 visible objects and 24 per page, page 0 holds 24 and page 1 holds 6; with 6
            // columns page 1 then has ceil(6 / 6) = 1 row.
            indexImageCount = Math.min(imagesPerIndex, visibleObjects.length - indexNum * imagesPerIndex);
            indexVariables.put("indexImageCount", indexImageCount);
            currentRows = (int) Math.ceil((double) indexImageCount / cols);
            indexVariables.put("currentRows", currentRows);
            // Page numbers and previous and next links are set only when there is more than one
            // index page.
            if (totalIndexes > 1) {
                indexVariables.put("indexNum", indexNum + 1);
                indexVariables.put("totalIndexes", totalIndexes);
                if (indexNum > 0)
                    indexVariables.put("previousIndexPage", encode(pageNamer.getIndexName(imageDir, indexNum - 1)));
                if (indexNum < totalIndexes - 1)
                    indexVariables.put("nextIndexPage", encode(pageNamer.getIndexName(imageDir, indexNum + 1)));
            }
            // Each object's scope is chained to this page's scope and numbered from 1 across the
            // whole folder, so the 25th object is imageNum 25 on page 2.
            for (int i = indexNum * imagesPerIndex; i < visibleObjects.length && i < imagesPerIndex * (indexNum + 1); i++) {
                Scope locals = visibleObjects[i].getVars();
                locals.setOuter(indexVariables);
                locals.put("imageNum", i + 1);
            }
            String indexContent = parser.parseElements(indexTemplate, indexVariables);

            // RSS and widget code are injected into the rendered text before it is written.
            if (mediaRSS) {
                indexContent = injectMediaRssCode(indexContent, false);
            }
            if (widgetInjection && skinProperties.isAutoWidgetInjection()) {
                indexContent = injectWidgetCode(indexContent, "index", IO.relativePath(rootOutputDir, outputDir));
            }
            File indexFile = new File(outputDir, pageNamer.getIndexName(imageDir, indexNum));
            IO.writeChangedTextFile(indexContent, indexFile, writeUTF8 ? "UTF-8" : textEncoding);
            if (mediaRSS) {
                File mediaRSSFile = new File(skinDir, "album.rss");
                if (!mediaRSSFile.exists())
                    mediaRSSFile = new File(cfg.progDir, "system/album.rss");

                if (mediaRSSFile.exists()) {
                    Scope rssVars = new Scope(folderVars);
                    rssVars.put("mediarssPath", "album.rss");
                    rssVars.put("mediarssDate", mediaRssDf.format(new Date()));
                    
                    // The RSS template is always parsed as BeanShell; a separate parser with the
                    // same scopes is used when the skin uses another language.
                    TemplateParser rssParser = parser;
                    if (rssParser.getScriptLanguage() != ScriptLanguage.BEANSHELL) {
                        rssParser = new TemplateParser(this, ScriptLanguage.BEANSHELL);
                        rssParser.enterScope(globalVariables);
                        rssParser.enterScope(folderVars);
                    }
                    String data = rssParser.parseElements(new Template(mediaRSSFile), rssVars);
                    if (rssParser != parser) {
                        rssParser.exitScope(folderVars);
                        rssParser.exitScope(globalVariables);
                    }
                    IO.writeChangedTextFile(data, new File(outputDir, "album.rss"), "UTF-8");
                }
            } else {
                // With media RSS off, an album.rss left by an earlier run is deleted.
                new File(outputDir, "album.rss").delete();
            }
            indexNum++;
        }
    }

    /**
     * Inserts the RSS link just before the first closing head tag in either letter case; a page
     * without one is returned unchanged. XHTML pages get a self-closing tag.
     */
    private String injectMediaRssCode(String template, boolean slide) {
        String path = slide ? "../" : "";
        path += "album.rss";

        String injectCode = "<link rel=\"alternate\" href=\"" + path + "\" type=\"application/rss+xml\"" + (isXHTML(template) ? "/>" : ">");

        int lowerCaseHeadIndex = template.indexOf("</head>");
        int upperCaseHeadIndex = template.indexOf("</HEAD>");
        if (lowerCaseHeadIndex < 0) {
            lowerCaseHeadIndex = Integer.MAX_VALUE;
        }
        if (upperCaseHeadIndex < 0) {
            upperCaseHeadIndex = Integer.MAX_VALUE;
        }
        int headIndex = Math.min(lowerCaseHeadIndex, upperCaseHeadIndex);

        if (headIndex < Integer.MAX_VALUE) {
            String firstPart = template.substring(0, headIndex);
            String lastPart = template.substring(headIndex);
            template = firstPart + injectCode + "\r\n" + lastPart;
        }

        return template;
    }

    /**
     * Inserts the widget code before the last closing body tag in either case; when none is found
     * after index 0, the page is returned unchanged.
     */
    private String injectWidgetCode(String template, String pageType, String rootPath) {
        String injectCode = getWidgetInjectionCode(pageType, rootPath);

        int lowerCaseBodyIndex = template.lastIndexOf("</body>");
        int upperCaseBodyIndex = template.lastIndexOf("</BODY>");
        int bodyIndex = Math.max(lowerCaseBodyIndex, upperCaseBodyIndex);

        if (bodyIndex > 0) {
            String firstPart = template.substring(0, bodyIndex);
            String lastPart = template.substring(bodyIndex);
            template = firstPart + injectCode + "\r\n" + lastPart;
        }

        return template;
    }

    String getWidgetInjectionCode(String pageType, String rootPath) {
        return getWidgetInjectionCode(pageType, rootPath, true);
    }

    /**
     * Builds the widget script: JavaScript globals naming the skin, style, version, generator
     * type, language, page type, root path, and either the user id or, for user id -1, a program
     * GUID. With includeTags it is wrapped in a container div and script tag; without them it
     * builds that container through the DOM instead.
     */
    String getWidgetInjectionCode(String pageType, String rootPath, boolean includeTags) {
        StringBuilder injectionCode = new StringBuilder();

        if (includeTags) {
            injectionCode.append("<div id=\"jalbumwidgetcontainer\"></div>\n");
            injectionCode.append("<script type=\"text/javascript\"><!--//--><![CDATA[//><!--\n");
        }

        injectionCode.append("_jaSkin = \"");
        injectionCode.append(skin);
        injectionCode.append("\";\n");
        injectionCode.append("_jaStyle = \"");
        injectionCode.append(style);
        injectionCode.append("\";\n");
        injectionCode.append("_jaVersion = \"");
        injectionCode.append(getInternalVersion());
        injectionCode.append("\";\n");
        injectionCode.append("_jaGeneratorType = \"");
        injectionCode.append(System.getProperty("generatorType", "desktop"));
        injectionCode.append("\";\n");
        injectionCode.append("_jaLanguage = \"");
        injectionCode.append(Config.getConfig().getInterpretedLanguage());
        injectionCode.append("\";\n");
        injectionCode.append("_jaPageType = \"");
        injectionCode.append(pageType);
        injectionCode.append("\";\n");
        injectionCode.append("_jaRootPath = \"");
        injectionCode.append(rootPath);
        injectionCode.append("\";\n");
        if (licenseManager.getUserId() != -1) {
            injectionCode.append("_jaUserId = \"");
            injectionCode.append(licenseManager.getUserId());
            injectionCode.append("\";\n");
        } else {
            injectionCode.append("_jaGuid = \"");
            injectionCode.append(MileNix.getGUID());
            injectionCode.append("\";\n");
        }

        if (includeTags) {
            injectionCode.append("var script = document.createElement(\"script\");\n");
            injectionCode.append("script.type = \"text/javascript\";\n");
            injectionCode.append("script.src = \"http\"+(\"https:\"==document.location.protocol?\"s\":\"\")+\"://milenix.net/widgetapi/load.js\";\n");
            injectionCode.append("document.getElementById(\"jalbumwidgetcontainer\").appendChild(script);\n");
            injectionCode.append("//--><!]]></script>\n");
        } else {
            injectionCode.append("var milenixWidgetContainer = document.createElement('div');\n");
            injectionCode.append("milenixWidgetContainer.setAttribute('id','jalbumwidgetcontainer');\n");
            injectionCode.append("var milenixWidgetScript = document.createElement(\"script\");\n");
            injectionCode.append("milenixWidgetScript.type = \"text/javascript\";\n");
            injectionCode.append("milenixWidgetScript.src = \"http\"+(\"https:\"==document.location.protocol?\"s\":\"\")+\"://milenix.net/widgetapi/load.js\";\n");
            injectionCode.append("milenixWidgetScript.async = true;\n");
            injectionCode.append("milenixWidgetContainer.appendChild(milenixWidgetScript);\n");
            injectionCode.append("document.body.appendChild(milenixWidgetContainer);\n");

        }

        return injectionCode.toString();
    }
    
    /**
     * Without a doctype, any "/>" counts as XHTML; with a doctype, the declaration itself must
     * contain XHTML.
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
     * Reads the thumbnail bounds from the object's scope, so a string value given in skin or user
     * variables is turned into a number first; the value must end up an Integer.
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
     * Predicts the sizes processImage will produce by running the same stage order on dimensions
     * only: 4000x3000 with bounds 640x480 and no filters gives imageWidth 640, imageHeight 480,
     * thumbWidth 124 and thumbHeight 93 for 124x124 thumbnails.
     */
    private void addFilteredImageSizes(AlbumObject ao, Orientation orientation) throws IOException {
        Dimension newDim;
        // A non-displayable object without a representing image shows an icon, so no filter stages
        // are applied to its size.
        boolean hasIcon = !ao.isDisplayableImage();
        File repFile = ao.getRepresentingImageFile();
        Scope vars = ao.getVars();
        if (repFile != null) {
            hasIcon = false;
        }
        
        int originalWidth = (Integer)vars.get("originalWidth"),
            originalHeight = (Integer)vars.get("originalHeight");
        // Left and right orientations swap width and height, because the pixels are rotated before
        // scaling.
        if (orientation == Orientation.left || orientation == Orientation.right) {
            newDim = new Dimension(originalHeight, originalWidth);
        } else {
            newDim = new Dimension(originalWidth, originalHeight);
        }
        Dimension closeupDim = newDim;
        
        // Video size starts from the stored video dimensions and is scaled to the chosen
        // resolution when the video is converted.
        if (ao.getCategory() == Category.video) {
            AlbumObjectProperties props = ao.getProperties();
            int videoWidth, videoHeight;
            if (orientation == Orientation.left || orientation == Orientation.right) {
                videoWidth = props.get("videoHeight", newDim.width);
                videoHeight = props.get("videoWidth", newDim.height);
            } else {
                videoWidth = props.get("videoWidth", newDim.width);
                videoHeight = props.get("videoHeight", newDim.height);
            }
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

        if (!getImageLinking(vars).equals("LinkOriginals")) {
            if (!hasIcon) {
                newDim = getFilteredSize(filterRenderer, newDim, vars, 1);
                newDim = closeupDim = calcDimension(newDim.width, newDim.height, maxImageDim);
                newDim = getFilteredSize(filterRenderer, newDim, vars, 2);
                // Stage 3 affects only the closeup size; thumbnails continue from the stage 2
                // size, as processImage does.
                closeupDim = getFilteredSize(filterRenderer, newDim, vars, 3);
            }
            vars.put("imageWidth", new Integer(closeupDim.width));
            vars.put("imageHeight", new Integer(closeupDim.height));
        } else {
            vars.put("imageWidth", new Integer(originalWidth));
            vars.put("imageHeight", new Integer(originalHeight));
        }

        // Thumbnail size comes from the image size after stage 2, then stage 4 and stage 5
        // filters.
        Dimension thumbDim = calcDimension(newDim.width, newDim.height, maxThumbDim);
        if (!hasIcon) {
            newDim = getFilteredSize(filterRenderer, newDim, vars, 4);
            thumbDim = calcDimension(newDim.width, newDim.height, maxThumbDim);
            thumbDim = getFilteredSize(filterRenderer, thumbDim, vars, 5);
        }
        vars.put("thumbWidth", new Integer(thumbDim.width));
        vars.put("thumbHeight", new Integer(thumbDim.height));

    }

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
     * Adds "$" plus the name for every non-null printable value, so "title" becomes the key
     * "$title".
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

    /**
     * While frames are made, subfolder links go to the frameset page, not the frame.
     */
    private String getMileNixWeb() {
        return (framesetPageName != null ? framesetPageName : indexPageName) + pageExtension;
    }
    
    /**
     * Checks the album's own page name first, then a fixed list of common index file names.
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

    /**
     * Static access through the context's engine, so it follows that engine's naming settings.
     */
    public static String jpegName(String name) {
        return MileNixContext.getInstance().getEngine().getTargetName(name);
    }

    public String getTargetName(String name) {
        String targetName = doGetTargetName(name);
        if (isWebSafeNames()) {
            targetName = IO.webSafe(targetName);
        }
        return targetName;
    }
    
    /**
     * "a.htt" gives "a.html", "b.JPG" stays "b.JPG", "c.png" stays unless forceJPEGWriting,
     * "d.gif" gives "d.png" (or "d.jpg" when forced), "e.tif" gives "e.jpg", and a name without a
     * dot is kept.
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
    
    static File[] toFileArray(AlbumObject[] objects) {
        if (objects == null) return null;
        File files[] = new File[objects.length];
        for (int i = 0; i < objects.length; i++) {
            files[i] = objects[i].getFile();
        }
        return files;
    }

    /**
     * Only when slides are made: each object's paths are recomputed from the slides folder, which
     * overwrites the folder-relative paths; index pages are already rendered by this point, so
     * they keep the folder-relative ones. Navigation variables point to neighbouring slides.
     */
    private void adjustImageLinks(File outputDir, AlbumObject[] objects) throws IOException {
        if (slideTemplate != null) {
            File slidesDir = new File(outputDir, slideDirectory);
            String resPath = resDir != null? IO.relativePath(resDir, slidesDir) : "../gifs",
                stylePath = resDir != null? IO.relativePath(resDir, slidesDir) + '/' + "styles.css" : "../styles.css";
            File[] files = toFileArray(objects);
            for (int i = 0; i < objects.length; i++) {

                Scope locals = objects[i].getVars();
                locals.put("resPath", resPath);
                locals.put("stylePath", stylePath);
                addImageLinks(objects[i], outputDir, new File(outputDir, slideDirectory), true);

                locals.put("files", files);
                locals.put("currentObjects", objects);
                locals.put("imageNum", new Integer(i + 1));
                locals.put("totalImages", new Integer(objects.length));
                locals.put("currentPage", encode(pageNamer.getSlideName(objects[i].getFile())));
                locals.put("firstPage", encode(pageNamer.getSlideName(objects[0].getFile())));
                locals.put("lastPage", encode(pageNamer.getSlideName(objects[objects.length - 1].getFile())));

                // With chaining, neighbours may come from other folders; their variables are
                // exposed only when they share this object's parent, otherwise only the page path
                // is set.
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

    /**
     * Renders one slide page. The shared parser's scope stack is not per thread, so parsing is
     * locked on the parser, with the index scope, the object scope and an innermost scope for
     * date, root path and widget code entered and then left in reverse.
     */
    void makeSlide(AlbumObject ao, String rootPath) throws IOException, ElementException, ScriptException {
        Scope locals = ao.getVars();
        Scope fix = new Scope(locals);

        fix.put("currentDate", df.format(new Date()));
        fix.put("rootPath", rootPath);
        fix.put("widgetJavaScript", getWidgetInjectionCode("slide", rootPath, false));
        synchronized (parser) {
            parser.enterScope(locals.getOuter());
            parser.enterScope(locals);
            parser.enterScope(fix);
            String slideContent = parser.parseElements(slideTemplate);
            if (mediaRSS) {
                slideContent = injectMediaRssCode(slideContent, true);
            }
            if (widgetInjection && skinProperties.isAutoWidgetInjection()) {
                slideContent = injectWidgetCode(slideContent, "slide", rootPath);
            }
            File f = new File(slidesDir, pageNamer.getSlideName(ao.getFile()));
            IO.writeChangedTextFile(slideContent, f, writeUTF8? "UTF-8" : textEncoding);
            parser.exitScope(fix);
            parser.exitScope(locals);
            parser.exitScope(locals.getOuter());
        }
    }

    private void addImageInfo(AlbumObject ao, Map<String,Object> variables) throws MetadataException {
        Metadata metadata = ao.getMetadata().getMetadata();
        if (metadata == null) {
            metadata = new Metadata();
        }
        formatter.setDateFormat(df);
        ExifIFD0Directory exifIFD0Dir = null;
        if (metadata.containsDirectoryOfType(ExifIFD0Directory.class)) {
            exifIFD0Dir = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (exifIFD0Dir.containsTag(ExifIFD0Directory.TAG_MAKE) && exifIFD0Dir.containsTag(ExifIFD0Directory.TAG_MODEL)) {
                variables.put("cameraMake", exifIFD0Dir.getString(ExifIFD0Directory.TAG_MAKE));
                variables.put("cameraModel", exifIFD0Dir.getString(ExifIFD0Directory.TAG_MODEL));
            }
        }

        if (metadata.containsDirectoryOfType(ExifSubIFDDirectory.class)) {
            ExifSubIFDDirectory exifDir = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            ExifSubIFDDescriptor desc = new ExifSubIFDDescriptor(exifDir);
            variables.put("originalDate", formatter.format(exifDir, ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL));
            variables.put("digitizedDate", formatter.format(exifDir, ExifSubIFDDirectory.TAG_DATETIME_DIGITIZED));
            // The RSS date uses the camera date kept by the object's metadata, in the fixed
            // English format.
            variables.put("originalDateRSS", mediaRssDf.format(new Date(ao.getMetadata().cameraDate)));
            if (exifDir.containsTag(ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH)) {
                variables.put("resolution", formatter.format(exifDir, ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH) + " x " + 
                        formatter.format(exifDir, ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT));
            }
            variables.put("flash", desc.getFlashDescription());
            variables.put("focalLength", formatter.format(exifDir, ExifSubIFDDirectory.TAG_FOCAL_LENGTH));
            // exifIFD0Dir is null when there is no IFD0 directory.
            String focalLength35mm = formatter.format35mmEq(exifIFD0Dir, exifDir);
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
            GpsDirectory dir = metadata.getFirstDirectoryOfType(GpsDirectory.class);
            ExtendedGpsDescriptor desc = new ExtendedGpsDescriptor(dir);
            variables.put("gpsAltitude", desc.getGpsAltitudeDescription());
        }

        XmpManager xmp = ao.getXmpManager();
        if (xmp != null) {
            try {
                Double latitude = xmp.getGpsLatitude();
                if (latitude != null) {
                    // Decimal coordinates are shown in degrees, minutes and seconds; longitude and
                    // the combined location are set only when latitude exists.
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
            XmpDirectory dir = metadata.getFirstDirectoryOfType(XmpDirectory.class);
            try {
                ExtendedGpsDescriptor.addGpsVariables(dir, variables);
            } catch (RuntimeException ex) {
                MileNix.logger.fine("Error extracting GPS data from " + ao.getName() + ": " + ex);
            }
        }

        // Defaults are "" so templates always find these variables; keywords come from the object,
        // not from IPTC.
        String author = "", photographer = "", objectName = "", keywords = ao.getKeywords(),
                copyright = "", copyrightURL = "", category = "", headline = "", price = "";
        if (metadata.containsDirectoryOfType(IptcDirectory.class)) {
            IptcDirectory dir = metadata.getFirstDirectoryOfType(IptcDirectory.class);
            author = dir.getString(634);
            photographer = dir.getString(592);
            objectName = dir.getString(IptcDirectory.TAG_OBJECT_NAME);
            headline = dir.getString(IptcDirectory.TAG_HEADLINE);
            copyright = dir.getString(IptcDirectory.TAG_COPYRIGHT_NOTICE);
            category = dir.getString(IptcDirectory.TAG_CATEGORY);
        }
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

        // meta exposes every tag; compatibility mode uses a cached object instead of a flat map.
        if (metadata.containsDirectoryOfType(ExifSubIFDDirectory.class) || metadata.containsDirectoryOfType(IptcDirectory.class)) {
            if (Config.getConfig().isCompatibilityMode() || skinProperties.isCompatibilityMode()) {
                variables.put("meta", new MetaObjectCache(metadata, ao.getFile()));
            } else {
                variables.put("meta", getMetaObjectContent(metadata));
            }
        }
        
        if (metadata.containsDirectoryOfType(XmpDirectory.class)) {
            XmpDirectory dir = metadata.getFirstDirectoryOfType(XmpDirectory.class);
            variables.put("xmp", new PrintSafeHashMap(dir.getXmpProperties()));
        }
    }
    
    /**
     * Flattens every directory into "Prefix.TagName" keys: EXIF directories get no prefix, others
     * a capitalised name such as "Iptc." for an IPTC directory, and XMP properties also appear as
     * "xmp." keys.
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
            XmpDirectory dir = imageInfo.getFirstDirectoryOfType(XmpDirectory.class);
            for (Map.Entry<String, String> e : dir.getXmpProperties().entrySet()) {
                meta.put("xmp." + e.getKey(), e.getValue());
            }
        }
        return meta;
    }

    private static boolean exists(String s) {
        return s != null && s.trim().length() > 0;
    }
    
    BufferedImage createBufferedImage(Image img) {
        int iw = img.getWidth(this);
        int ih = img.getHeight(this);
        return createBufferedImage(img, iw, ih);
    }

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
     * Fits width by height inside the box keeping the aspect ratio, never enlarging: 4000x3000
     * into 640x480 gives 640x480, 3000x4000 gives 360x480, and 300x200 stays 300x200.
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
        return scaleToFit(image, boundingBox, method, sharpenPercent / 100f);
    }

    /**
     * Images already inside the box are returned unscaled and unsharpened. Sharpening needs at
     * least 5 percent and is skipped for ScaleFast.
     */
    BufferedImage scaleToFit(Image image, Dimension boundingBox, String method, float sharpenAmount) {
        int width=image.getWidth(this);
        int height=image.getHeight(this);
        if (width<=boundingBox.width && height<=boundingBox.height) {
            return ((image instanceof BufferedImage) ? (BufferedImage)image : createBufferedImage(image));
        }
        Dimension dim=calcDimension(width,height,boundingBox);
        ImageScaler scaler=ImageScaler.getScaler(method,isAcceleratedScaling());
        BufferedImage bufImage=scaler.scale(image,dim.width,dim.height);
        image.flush();
        if (sharpenAmount>=0.05 && !"ScaleFast".equals(method)) {
            BufferedImageOp sharpenOp=getSharpenOperation((int)(sharpenAmount*100));
            bufImage=sharpenOp.filter(bufImage,null);
        }
        return bufImage;
    }
    
    /**
     * Scale 1 returns the same Dimension object; 2 doubles both sides, so 640x480 becomes
     * 1280x960.
     */
    public static Dimension getScaledDim(Dimension dim,int scale) {
        if (scale==1) {
            return dim;
        } else {
            return new Dimension(scale*dim.width,scale*dim.height);
        }
    }
    
     /**
      * Blends a sharpening kernel, whose weights sum to 1, with the identity kernel at weight
      * percent / 120, so brightness is kept: 25 percent gives w of about 0.208 and a centre weight
      * of about 1.28. Border pixels are left unfiltered.
      */
     private static BufferedImageOp getSharpenOperation(int percent) {
        float[] sharpenKernel = { -1.0f / 12, -1.0f / 4, -1.0f / 12, -1.0f / 4, 7.0f / 3, -1.0f / 4, -1.0f / 12, -1.0f / 4, -1.0f / 12 };
        float[] originalKernel = { 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f };
        float[] resultingKernel = new float[9];
        float w=(float)(percent/120.0);
        for (int i = 0; i < resultingKernel.length; ++i) {
            resultingKernel[i] = w*sharpenKernel[i] + (1 - w)*originalKernel[i];
        }
        return new ConvolveOp(new Kernel(3, 3, resultingKernel), ConvolveOp.EDGE_NO_OP, null);
    }

    private void myAssert(boolean test, String msg) throws IllegalArgumentException {
        if (!test) throw new IllegalArgumentException(msg);
    }
    
    /**
     * Reads two numbers split by "x" or spaces, case-insensitively: "640x480", "640 X 480" and
     * "640 480" all work. A single number gives a square, "300" becomes 300x300; unparsable text
     * throws IllegalArgumentException.
     */
    private static Dimension parseSize(String sizeString) throws IllegalArgumentException {
        String size=sizeString.toLowerCase();
        StringTokenizer tokens=new StringTokenizer(size,"x ");
        int w=0;
        try {
            w=Integer.parseInt(tokens.nextToken());
            int h=Integer.parseInt(tokens.nextToken());
            if (w<0 || h<0) throw new Exception();
            return new Dimension(w,h);
        } catch (Exception ex) {
            if (w!=0) {
                return new Dimension(w,w);            
            } else {
                throw new IllegalArgumentException(Msg.get("engine.invalidSizeError",sizeString));
            }
        }        
    }
    
    private String encode(String s) {
        if (!urlEncode) return s;
        return IO.urlEncode(s);
    }
    
    private static boolean isSupportedImage(AlbumObject ao) {
        return isSupportedImage(ao.getFile());
    }
    
    static boolean isSupportedImage(File file) {
        return FileFilters.isFileSupported(file);
    }

    /**
     * Copy-on-write: the Vector is cloned, edited and swapped in, so a fire loop already running
     * keeps its old snapshot.
     */
    public synchronized void removeAlbumBeanListener(AlbumBeanListener l) {
    if (albumBeanListeners != null && albumBeanListeners.contains(l)) {
        Vector v = (Vector) albumBeanListeners.clone();
        v.removeElement(l);
        albumBeanListeners = v;
    }
    }

    /**
     * Subscribe to AlbumBean events.
     * @param l the listener
     */
    public synchronized void addAlbumBeanListener(AlbumBeanListener l) {
    Vector v = albumBeanListeners == null ? new Vector(2) : (Vector) albumBeanListeners.clone();
    if (!v.contains(l)) {
        v.addElement(l);
        albumBeanListeners = v;
    }
    }
    
    /**
     * Adds a PropertyChangeListener to the listener list.
     * The listener is registered for all properties.
     * 
     * @param listener The PropertyChangeListener to be added
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener)
    {
        // A null listener is ignored; the support object is created on the first registration.
        if (listener == null)
        {
            return;
        }
        if (changeSupport == null)
        {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Removes a PropertyChangeListener from the listener list.
     * This removes a PropertyChangeListener that was registered
     * for all properties.
     * 
     * @param listener The PropertyChangeListener to be removed
     */
    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        if (listener == null || changeSupport == null)
        {
            return;
        }
        changeSupport.removePropertyChangeListener(listener);
    }
    
    /**
     * Adds a PropertyChangeListener for a specific property.
     *
     * The listener will be invoked only when a call on firePropertyChange
     * names that specific property.
     * 
     * The same listener object may be added more than once, and will be called
     * as many times as it is added. If listener is null, no exception is thrown
     * and no action is taken.
     * 
     * @param propertyName    - The name of the property to listen on
     * @param listener        - The PropertyChangeListener to be added
     */
    public synchronized void addPropertyChangeListener(String propertyName,PropertyChangeListener listener)
    {
       if (listener == null)
       {
           return;
       }
       if (changeSupport == null)
       {
           changeSupport = new PropertyChangeSupport(this);
       }
       changeSupport.addPropertyChangeListener(propertyName,listener);
   }
    
    /**
     * Does nothing until some listener has been added.
     */
    protected void firePropertyChange(String propertyName,Object oldValue,Object newValue)
    {
        if (changeSupport == null)
        {
            return;
        }
        changeSupport.firePropertyChange(propertyName,oldValue,newValue);
    }

    /**
     * Filters added without a stage run at stage 2, after scaling.
     */
    public void addFilter(JAFilter filter) {
        addFilter(filter,2);
    }
    
    public Iterator<JAFilter> filterIterator(int stage) {
        Iterator all=filters.iterator();
        LinkedList<JAFilter> matching=new LinkedList<JAFilter>();
        while (all.hasNext()) {
            JAFilterNode node=(JAFilterNode)all.next();
            if (node.getStage()==stage) {
                matching.addLast(node.getFilter());
            }
        }
        return matching.iterator();
    }
    
    public boolean addFilter(JAFilter filter,int stage) {
        filters.addLast(new JAFilterNode(filter,stage));
        return true;
    }
    
    /**
     * Removal works by equals on a new node, so it depends on JAFilterNode comparing filter and
     * stage.
     */
    public boolean removeFilter(JAFilter filter,int stage) {
        return filters.remove(new JAFilterNode(filter,stage));
    }
    
    public void removeAllFilters() {
        filters=new LinkedList<JAFilterNode>();
    }
    
    private static BufferedImage copyImage(BufferedImage im) {
        BufferedImage bi=new BufferedImage(im.getWidth(),im.getHeight(),im.getType());
        Graphics2D g=bi.createGraphics();
        g.drawImage(im,0,0,null);
        g.dispose();
        return bi;
    }


    /**
     * Applies the object's own filter list first (prescale at stage 1, postscale at stage 2), then
     * every engine filter of that stage in list order. Each filter runs under its own lock because
     * worker threads share filter instances. Filters get a scope with stage and engine added.
     */
    BufferedImage processFilters(FilterRenderer fr,BufferedImage im,Scope vars,int stage) {
        Scope local=new Scope(vars);        
        local.put("stage",new Integer(stage));
        local.put("engine",this);
        if (fr!=null && stage==1) {            
            im=fr.applyPrescaleFilters(im);
        } else if (fr!=null && stage==2) {
            im=fr.applyPostscaleFilters(im);
        }
        boolean isACopy=false;
        for (JAFilterNode node : filters) {
                if (node.getStage() == stage) {
                    // Stage 3 filters work on a copy so the incoming image is left untouched
                    if (stage==3 && !isACopy) {
                        im=copyImage(im);
                        isACopy=true;
                    }
                    JAFilter filter=node.getFilter();
                    if (!isExcluded(filter,vars)) {
                        synchronized (filter) {
                            if (MileNix.logger.isLoggable(Level.FINE)) {
                                System.out.println("Rendering with filter "+filter.getClass());
                            }
                            im=filter.filter(im,local);
                        }
                    }
                }
        }        
        return im;
    }
    
    /**
     * A filter is excluded by exact class name in the excludedFilters set, or when its class name
     * contains an entry of the user variable list: "Sharpen, Frame" splits into "Sharpen" and
     * "Frame".
     */
    private boolean isExcluded(JAFilter filter, Scope vars) {
        if (vars.containsKey("excludedFilters")) {
            Set<String> excluded=(Set<String>)vars.get("excludedFilters");
            if (excluded.contains(filter.getClass().getName())) return true;
        }
        Map<String,String> userVars=(Map<String,String>)vars.get("userVariables");
        if (userVars!=null) {
            String excludeFilter=userVars.get("excludedFilters");
            if (excludeFilter!=null) {
                for (String name : excludeFilter.split("\\s?[, ]\\s?")) {
                    if (filter.getClass().getName().contains(name)) return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Size counterpart of processFilters, used only by size-changing filters. It writes stage
     * straight into the given scope.
     */
    Dimension getFilteredSize(FilterRenderer fr,Dimension size,Scope vars,int stage) {
        vars.put("stage",new Integer(stage));
        if (fr!=null) {
            if (stage==1) {
                size=fr.getPrescaleFilteredSize(size);                    
            } else if (stage==2) {
                size=fr.getPostscaleFilteredSize(size);
            }
        }
        for (JAFilterNode node : filters) {                
            if (node.getStage()==stage && node.getFilter() instanceof ModifiesSize) {
                size=((ModifiesSize)node.getFilter()).getModifiedSize(size,vars);
            }
        }
        return size;
    }
    
   /**
    * Notifies AlbumBeanListener2 listeners that processing of a folder has started.
    * Throws OperationAbortedException if a listener asks to abort.
    * @param folder the folder being processed
    */
    protected void fireFolderProcessingStarted(AlbumObject folder) {
        // Only AlbumBeanListener2 listeners are told; any of them can abort the run by answering
        // abort.
        if (albumBeanListeners != null) {
            Vector listeners = albumBeanListeners;
            int count = listeners.size();
            for (int i=0;i<count;i++) {
                AlbumBeanListener l=(AlbumBeanListener)listeners.elementAt(i);
                if (l instanceof AlbumBeanListener2) {
                    FolderVisitResult r=((AlbumBeanListener2)l).folderProcessingStarted(folder);
                    if (r==FolderVisitResult.abort) throw new OperationAbortedException();
                }
            }
        }
    }

    protected void fireFolderProcessingFinished(AlbumObject folder) {
        if (albumBeanListeners != null) {
            Vector listeners = albumBeanListeners;
            int count = listeners.size();
            for (int i=0;i<count;i++) {
                AlbumBeanListener l=(AlbumBeanListener)listeners.elementAt(i);
                if (l instanceof AlbumBeanListener2) {
                    FolderVisitResult r=((AlbumBeanListener2)l).folderProcessingFinished(folder);
                    if (r==FolderVisitResult.abort) throw new OperationAbortedException();
                }
            }
        }
    }
    
    
    /**
     * Handle AlbumBean events
     * @param e event info
     */
    protected void fireImageProcessingStarted(AlbumBeanEvent e) {
        // Also called from video progress callbacks to update the message; a listener marks the
        // event to request an abort.
        if (albumBeanListeners != null) {
                Vector listeners = albumBeanListeners;
                int count = listeners.size();
                for (int i=0;i<count;i++) {
                    AlbumBeanListener l=(AlbumBeanListener)listeners.elementAt(i);
                    l.imageProcessingStarted(e);
                }
            }
    }

    /**
     * Callback for when an AlbumBean has processed an image
     * @param e event info
     */    
    protected void fireImageProcessingFinished(AlbumBeanEvent e) {
        if (albumBeanListeners != null) {
                Vector listeners = albumBeanListeners;
                int count = listeners.size();
                for (int i=0;i<count;i++) {
                    ((AlbumBeanListener)listeners.elementAt(i)).imageProcessingFinished(e);
                }
            }
    }
    
    /**
     * Callback for error reporting.
     * @param t the error that occurred
     * @param f the file that caused the error
     */
    protected void fireErrorOccured(Throwable t,File f) {
        // Every listener is told; the caller decides whether to continue.
        if (albumBeanListeners != null) {
            Vector listeners = albumBeanListeners;
            int count = listeners.size();
            for (int i=0;i<count;i++) {               
                ((AlbumBeanListener)listeners.elementAt(i)).errorOccured(t,f);
            }
        }
    }

    /**
     * Define if subdirectories in the source directory should be included in the album.
     * @param newSubdirs if true then subdirectories will be included. If false only files
     * in this directory will be included
     */
    public void setSubdirs(boolean newSubdirs) {
        subdirs = newSubdirs;
    }

    /**
     * Get option for using subdirectories. @see setSubdirs for more info.
     */
    public boolean isSubdirs() {
        return subdirs;
    }
    
    public void setAppendImages(boolean newAppendImages) {
        appendImages = newAppendImages;
    }
    
    public @Unbound boolean isAppendImages() {
        return appendImages;
    }
    
    /**
     * smartMake takes priority; otherwise appending means changes only, and not appending means
     * all.
     */
    private @Unbound MakeMode getMakeMode() {
        if (smartMake) {
            return MakeMode.smart;
        }
        else {
            return appendImages ? MakeMode.changes : MakeMode.all;
        }
    }
    
    public void setUpdatedDirsOnly(boolean newUpdatedDirsOnly) {
        updatedDirsOnly = newUpdatedDirsOnly;
    }
    
    public boolean isUpdatedDirsOnly() {
        return updatedDirsOnly;
    }
    
    public void setExcludeByDefault(boolean newExcludeByDefault) {
        excludeByDefault = newExcludeByDefault;
    }
    
    public boolean isExcludeByDefault() {
        return excludeByDefault;
    }
    
    public void setKeepMetaData(boolean newKeepMetaData) {
        keepMetaData = newKeepMetaData;
    }
    
    public boolean isKeepMetaData() {
        return keepMetaData;
    }
    
    public void setKeepXmpData(boolean newKeepXmpData) {
        keepXmpData = newKeepXmpData;
    }
    
    public boolean isKeepXmpData() {
        return keepXmpData;
    }
    
    public String getHomepageAddress() {
        return homepageAddress;
    }
    
    public void setHomepageAddress(String homepageAddress) {
        this.homepageAddress = homepageAddress;
    }
    
    public String getHomepageLinkText() {
        return homepageLinkText;
    }
    
    public void setHomepageLinkText(String homepageLinkText) {
        this.homepageLinkText = homepageLinkText;
    }
    
    /**
     * A missing ".css" is added. In headless mode the style's hints file styles/<base>.jap is
     * applied immediately, and a read failure becomes RuntimeException.
     */
    public void setStyle(String newStyle) {
        if (!newStyle.toLowerCase().endsWith(".css")) newStyle+=".css";
        style = newStyle;
        if (context.getFrame()==null) {
            // Apply the style's hints file also in headless mode
            try {
                File stylesDir=new File(skinDir,"styles");
                File hintsFile=new File(stylesDir,IO.baseName(newStyle)+".jap");
                if (hintsFile.exists()) {
                    MileNix.logger.info("Preparing album engine with hints from "+hintsFile);
                    setProperties(IO.readPropertyFile(hintsFile));
                }
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }        

    }
    
    public String getStyle() {
        return style;
    }

    public void setIndexPageName(String newIndexPageName) {
        indexPageName = newIndexPageName.trim();
    }
    
    public String getIndexPageName() {
        return indexPageName;
    }
    
    public void setUrlEncode(boolean newUrlEncode) {
        urlEncode = newUrlEncode;
    }
    
    public boolean isUrlEncode() {
        return urlEncode;
    }
    
    /**
     * An unknown ordering name becomes OrderBySimpleName, and any custom comparator is dropped.
     */
    public void setImageOrdering(String newImageOrdering) {
        if (newImageOrdering.equals("OrderByDate")) {
            imageOrdering="OrderByDate";
        } else if (newImageOrdering.equals("OrderByAddedDate")) {
            imageOrdering="OrderByAddedDate";
        } else if (newImageOrdering.equals("OrderByCameraDate")) {
            imageOrdering="OrderByCameraDate";
        } else if (newImageOrdering.equals("OrderByName")) {
            imageOrdering="OrderByName";
        } else {
            imageOrdering="OrderBySimpleName";
        }
        customImageOrdering=null;
    }
    
    public String getImageOrdering() {
        return imageOrdering;
    }
    
    public void setCustomImageOrdering(Comparator fileComparator) {
        customImageOrdering=fileComparator;
    }

    public Comparator getCustomImageOrdering() {    	
        return customImageOrdering;
    }
    
    public void setMediaRSS(boolean newMediaRSS) {
        mediaRSS = newMediaRSS;
    }
    
    public boolean isMediaRSS() {
        return mediaRSS;
    }

    public void setWidgetInjection(boolean newWidgetInjection) {
        // Without a valid license the flag stays true whatever is asked.
        widgetInjection = newWidgetInjection || !getLicenseManager().isLicenseValid();
    }
    
    public boolean isWidgetInjection() {
        return widgetInjection;
    }
    
    public void setExcludeBacklinks(boolean newExcludeBacklinks) {
        excludeBacklinks = newExcludeBacklinks;
    }
    
    public boolean isExcludeBacklinks() {
        return excludeBacklinks;
    }
    
    public boolean isSuppressIEWarnings() {
        return suppressIEWarnings;
    }
    
    public void setSuppressIEWarnings(boolean supressIEWarnings) {
        this.suppressIEWarnings=supressIEWarnings;
    }
    
    public @Unbound String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName=userName;
    }

    public void setMetaData(boolean newMetaData) {
        metaData = newMetaData;
    }
    
    public boolean isMetaData() {
        return metaData;
    }
    
    public void setOutputDirectory(String newOutputDirectory) {
        outputDirectory = newOutputDirectory;
    }
    
    public String getOutputDirectory() {
        return outputDirectory;
    }
    
    /**
     * Returns the output directory, resolved against the source directory if it is relative
     */
    public @Unbound File getInterpretedOutputDirectory() {
        File f=new File(getOutputDirectory());    	
        if (!f.isAbsolute()) {
            f=IO.resolvePath(new File(directory),outputDirectory);    		
        }    	
        return f;
    }
    
    public void setAlbumAddress(String albumAddress) {
        this.albumAddress = albumAddress;
    }
    
    public String getAlbumAddress() {
        return albumAddress;
    }
    
    public void setRows(int newRows) {
        rows = newRows;
    }
    
    public int getRows() {
        return rows;
    }
    
    public void setLimit(int limit) {
        this.limit=limit;
    }
    
    public @Unbound int getLimit() {
        return limit;
    }
    
    /**
     * Unknown values become LinkScaled; choosing LinkHiResViaScaled also turns hi-res images on,
     * and choosing another mode does not turn them off again.
     */
    public void setImageLinking(String newImageLinking) {
        if (newImageLinking.equals("LinkOriginals")) {
            imageLinking = "LinkOriginals";
        } else if (newImageLinking.equals("LinkOriginalsViaScaled")) {
            imageLinking="LinkOriginalsViaScaled";
        } else if (newImageLinking.equals("LinkHiResViaScaled")) {
            imageLinking="LinkHiResViaScaled";
            includeHiResImages=true;
        } else {
            imageLinking = "LinkScaled";
        }
    }
    
    public String getImageLinking() {
        return imageLinking;
    }
    
    /**
     * useOriginal set on the object wins and means no original is included; otherwise originals
     * are included in both original-linking modes or when the object sets includeOriginal.
     */
    private boolean includeOriginal(AlbumObject ao) {
        if (Boolean.TRUE.equals(ao.getVars().get("useOriginal"))) return false;
        return imageLinking.equals("LinkOriginals") || imageLinking.equals("LinkOriginalsViaScaled") 
                || Boolean.TRUE.equals(ao.getVars().get("includeOriginal"));
    }
    
    /**
     * Per-object override of the linking mode: useOriginal gives LinkOriginals, and
     * includeOriginal upgrades LinkScaled or LinkHiResViaScaled to LinkOriginalsViaScaled.
     * Everything else uses the album setting.
     */
    String getImageLinking(Scope vars) {
        if (Boolean.TRUE.equals(vars.get("useOriginal"))) return "LinkOriginals";    	
        Boolean b;
        if (vars!=null && (b=(Boolean)vars.get("includeOriginal"))!=null && b) {
            if (imageLinking.equals("LinkScaled") || imageLinking.equals("LinkHiResViaScaled")) return "LinkOriginalsViaScaled";
        }    	
        return imageLinking;
    }
        
    public void setCopyOriginals(boolean newCopyOriginals) {
        copyOriginals = newCopyOriginals;
    }
    
    public boolean isCopyOriginals() {
        return copyOriginals;
    }
    
    public boolean isIncludeHiResImages() {
        return includeHiResImages;
    }

    public void setIncludeHiResImages(boolean includeHiResImages) {
        this.includeHiResImages = includeHiResImages;
    }
    
    public String getWebPassword() {
        return webPassword;
    }

    public void setWebPassword(String webPassword) {
        this.webPassword=webPassword;
    }    
    
    public boolean isVisibleOnProfilePage() {
        return visibleOnProfilePage;
    }

    public void setVisibleOnProfilePage(boolean visibleOnProfilePage) {
        this.visibleOnProfilePage=visibleOnProfilePage;
    }    
    
    /**
     * Points all skin-derived state at the new skin: folder, resource folder, properties and slide
     * model. The class loader is rebuilt when the skin name changes or no loader exists. In
     * headless mode, the skin's headless-settings.jap and then hints.jap are merged, hints
     * winning, and applied through setProperties.
     */
    public void setSkin(String newSkin) {
        if (newSkin==null) throw new IllegalArgumentException("Passing null as skin name");    	
        String oldSkin=skin;
        skin = newSkin;
        skinDir=cfg.chainedSkinsDir.getFile(skin);
        srcResDir=new File(skinDir,"res");
        skinProperties=new SkinProperties(skinDir);
        slideModel=getSlideModel();
        
        if (classLoader==null || !newSkin.equals(oldSkin)) {
            setClassLoader();
        }

        if (context.getFrame()==null) {
            // Apply the skin's headless settings and hints also in headless mode
            try {
                Properties props=new Properties();
                File headlessSettingsFile=new File(skinDir,"headless-settings.jap");
                if (headlessSettingsFile.exists()) {
                    System.out.println("Preparing album engine with settings from "+headlessSettingsFile);
                    try (FileInputStream fis=new FileInputStream(headlessSettingsFile)) {
                        props.load(fis);
                    }
                }
                File hintsFile=new File(skinDir,"hints.jap");
                if (hintsFile.exists()) {
                                   props.putAll(IO.readPropertyFile(hintsFile));
                }
                setProperties(props);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }        
    }
    
    
    public String getSkin() {
        return skin;
    }

    File getSkinDir() {
        return skinDir;
    }

    /**
     * Tells if directories should be chained in overview pages when dir contains a single item.
     */
    public void setChainDirectories(boolean flag) {
        chainDirectories = flag;
    }

    public boolean isChainDirectories() {
        return chainDirectories;
    }

    /**
     * Rather a setting for what file names to print than an album property...
     */
    public void setWebSafeNames(boolean webSafeNames) {
        this.webSafeNames = webSafeNames;
    }

    public boolean isWebSafeNames() {
        return webSafeNames;
    }

    /**
     * Has no effect; search engine friendly names cannot be switched on here.
     */
    public void setSearchEngineFriendlyNames(boolean flag) {
    }

    public boolean isSearchEngineFriendlyNames() {
        return searchEngineFriendlyNames;
    }

    /**
     * Tells what credit text to print. If none is set, a random one is picked.
     */
    public void setCreditText(CreditText creditText) {
        this.creditText = creditText;
    }

    /**
     * A random text is chosen once and kept, so every page of a run shows the same credit.
     */
    public CreditText getCreditText() {
        if (creditText == null) {
            creditText = CreditText.values()[(int)(Math.random()*CreditText.values().length)];
        }
        return creditText;
    }

    /**
     * A value must contain a dot; it is trimmed only after that check.
     */
    public void setPageExtension(String newPageExtension) {
        if (newPageExtension.indexOf('.') == -1) {
           throw new IllegalArgumentException(
                    "Passing illegal page extension: " + newPageExtension);
        }
        pageExtension = newPageExtension.trim();
    }

    public String getPageExtension() {
        return pageExtension;
    }

    /* Directory names */

    public String getResourceDirectory() {
        return resourceDirectory;
    }

    public String getThumbnailDirectory() {
        return thumbDirectory;
    }

    public String getCloseupDirectory() {
        return closeupDirectory;
    }

    public String getSlideDirectory() {
        return slideDirectory;
    }

    public String getHiResDirectory() {
        return hiResDirectory;
    }

    /* Image file name prefixes */

    public String getThumbnailPrefix() {
        return thumbnailPrefix;
    }

    public String getCloseupPrefix() {
        return closeupPrefix;
    }

    /* Reading and writing comment to .txt files */

    public void setTextFileComment(boolean newtextFileComment) {
        textFileComment = newtextFileComment;
    }

    public boolean isTextFileComment() {
        return textFileComment;
    }

    public void setReadXmp(boolean readXmp) {
        this.readXmp = readXmp;
    }

    public boolean isReadXmp() {
        return readXmp;
    }

    /* Reading and writing comment to .jpg files */

    public void setJpegComment(boolean newjpegComment) {
        jpegComment = newjpegComment;
    }

    public boolean isJpegComment() {
        return jpegComment;
    }

    /* Reading IPTC Image Caption */

    public void setIptcCaption(boolean newiptcCaption) {
        iptcCaption = newiptcCaption;
    }

    public boolean isIptcCaption() {
        return iptcCaption;
    }

    /* Reading EXIF comment */

    public void setExifUserComment(boolean newexifUserComment) {
        exifUserComment = newexifUserComment;
    }

    public boolean isExifUserComment() {
        return exifUserComment;
    }

    /*
     * Reading EXIF image description instead of EXIF comment
     */
    public void setExifImageDescription(boolean newexifImageDescription) {
        exifImageDescription = newexifImageDescription;
    }

    public boolean isExifImageDescription() {
        return exifImageDescription;
    }

    public TitleSource getTitleSource() {
        return titleSource;
    }

    public void setTitleSource(TitleSource titleSource) {
        this.titleSource = titleSource;
    }

    /**
     * Indicates if a high quality thumbnails should be generated.
     */
    public void setHighQualityThumbs(boolean newhighQualityThumbs) {
        highQualityThumbs = newhighQualityThumbs;
    }

    public boolean isHighQualityThumbs() {
        return highQualityThumbs;
    }

    public boolean isForceJPEGWriting() {
        return forceJPEGWriting;
    }

    public void setForceJPEGWriting(boolean force) {
        forceJPEGWriting = force;
    }

    public boolean isSuperimposeFilmIcon() {
        return superimposeFilmIcon;
    }

    public void setSuperimposeFilmIcon(boolean superimposeFilmIcon) {
        this.superimposeFilmIcon = superimposeFilmIcon;
    }

    /**
     * Indicates if all directories should be included or not during page generation
     */
    public void setIncludeDirectories(boolean newIncludeDirectories) {
        includeDirectories = newIncludeDirectories;
    }

    public boolean isIncludeDirectories() {
        return includeDirectories;
    }

    /**
     * User defined variables that will be accessible in album
     * rendering Beanshell scripts and selected output formatting
     * elements.
     */
    @Override
    public void setUserVariables(Map newUserVariables) {
        userVariables = newUserVariables;
        File f = resolveScriptFile(skinDir, "onload");
        if (f.exists()) {
            Iterator it = userVariables.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                if (e.getValue() instanceof String) {
                    e.setValue(interpretDataType((String) e
                            .getValue()));
                }
            }
        }
    }

    /**
     * Returns album settings related to video processing. The processor is recreated
     * when it does not match the current video support.
     * @return VideoProcessor wrapper object
     */
    public VideoProcessor getVideoProcessor() {
        // The processor is created again whenever the configuration's video support no longer
        // matches its type, so settings held by the old instance are lost.
        if (videoProcessor == null) {
            videoProcessor = VideoProcessor.createInstance(this);
        }
        else if (Config.getConfig().isVideoSupported()) {
            if (!(videoProcessor instanceof VideoProcessor.FfmpegVideoProcessor)) {
                videoProcessor = VideoProcessor.createInstance(this);
            }
        }
        else {
            if (videoProcessor instanceof VideoProcessor.FfmpegVideoProcessor) {
                videoProcessor = VideoProcessor.createInstance(this);
            }
        }
        return videoProcessor;
    }

    /**
     * Returns the video parameters of the video processor.
     * @return Video parameters
     */
    public Map<String, String> getVideoParameters() {
        return getVideoProcessor().getVideoParameters();
    }

    /**
     * Assigns the video parameters of the video processor.
     * @param videoParameters Video parameters
     */
    public void setVideoParameters(Map<String, String> videoParameters) {
        getVideoProcessor().setVideoParameters(videoParameters);
    }

    public boolean isUseCustomVideoSettings() {
        return useCustomVideoSettings;
    }

    public void setUseCustomVideoSettings(boolean useCustomVideoSettings) {
        this.useCustomVideoSettings = useCustomVideoSettings;
    }

    public int getVideoQuality() {
        return getVideoProcessor().getVideoQuality();
    }

    public void setVideoQuality(int videoQuality) {
        getVideoProcessor().setVideoQuality(videoQuality);
    }

    public VideoResolution getVideoResolution() {
        return getVideoProcessor().getVideoResolution();
    }

    public void setVideoResolution(VideoResolution videoResolution) {
        getVideoProcessor().setVideoResolution(videoResolution);
    }

    /**
     * Set skin variables, making sure variables of Boolean or
     * Integer type are set as such according to skin model.
     */
    @Override
    public void setSkinVariables(Map newSkinVariables) {
        Set<String> mappedVars = setDataTypes(newSkinVariables, getSkinProperties().getProperty("skinModel", "SkinModel"));
        Iterator it = newSkinVariables.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            if (!mappedVars.contains((String) e.getKey())) {
                if (e.getValue() instanceof String) {
                    e.setValue(interpretDataType((String) e.getValue()));
                }
            }
        }

        skinVariables = newSkinVariables;
    }

    private static void printClassLoaders(ClassLoader loader) {
        while (loader != null) {
            System.out.println(loader);
            if (loader instanceof URLClassLoader) {
                for (URL u: ((URLClassLoader)loader).getURLs()) {
                    System.out.println("\t" + u);
                }
            }
            loader = loader.getParent();
        }
    }

    /**
     * Loads a class from the skin class loader. Failing that, BeanShell evaluates a
     * "/package/Name.java" resource and returns the class it defines; when there is no such
     * resource, the original ClassNotFoundException is rethrown.
     */
    private Class smartLoadClass(String className) throws ClassNotFoundException {
        // Try the skin class loader first
        try {
            if (classLoader == null) {
                setClassLoader();
            }
            return classLoader.loadClass(className);
        } catch (ClassNotFoundException ex) {
            // Fall back to evaluating the class's Java source with BeanShell
            InputStream in = null;
            try {
                if (interpreter == null) {
                    initInterpreter();
                }
                if (!interpreter.getClassManager().classExists(className)) {
                    in = interpreter.getClassManager().getResourceAsStream("/" + className.replace('.', '/') + ".java");
                    if (in == null) {
                        throw ex;
                    }

                    interpreter.eval(new InputStreamReader(in));
                }

                return interpreter.getNameSpace().getClass(className);
            } catch (UtilEvalError ex1) {
                throw new RuntimeException(ex1);
            } catch (EvalError err) {
                throw new RuntimeException(err);
        } finally {
        try {
            if (in != null) {
            in.close();
            }
        } catch (IOException e) {}
        }
        }
    }

    /**
     * A missing model class leaves the variables untouched and returns an empty set; otherwise the
     * model's defaults are also added.
     */
    Set<String> setDataTypes(Map vars, String modelClassName) {
        String name = null;
        Set<String> names = new HashSet<String>();
        try {
            Class modelClass = smartLoadClass(modelClassName);

            // Use a rather cheap way of finding out which type a variable should have
            Object instance = modelClass.newInstance();
            return setDataTypes(vars, instance, true);
        } catch (ClassNotFoundException e) {
            return names;
        } catch (InstantiationException ex) {
            throw new RuntimeException(ex);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        } catch (java.lang.UnsupportedClassVersionError err) {
            throw new UnsupportedClassVersionError("The " + skin + " skin requires a more recent Java version)");
        }
    }

    /**
     * For each public field of the model: a value of the field's own type is stored into the
     * model, and other values are parsed from their text into the primitive or enum type. An
     * invalid value is logged and the model default is kept. The model's value is then written
     * back into vars, with null as "", so "true" for a boolean field comes back as Boolean.TRUE.
     */
    Set<String> setDataTypes(Map vars, Object template, boolean includeDefaults) {
        String name = null;
        Set<String> names = new HashSet<String>();
        try {
            Class modelClass = template.getClass();

            for (Field f: modelClass.getFields()) {
                name = f.getName();
                // Fields whose names start with _bsh belong to BeanShell and are not settings.
                if (name.startsWith("_bsh")) continue;
                if (vars.containsKey(name)) {
                    Object value = vars.get(name);
                    Class currentType = value.getClass();
                    Class modelType = f.getType();
                    if (currentType.equals(modelType)) {
                        f.set(template, value);
                    }
                    else {
                        try {
                            String stringValue = value.toString();
                            if (stringValue.length() > 0)
                            if (modelType.equals(Boolean.TYPE))
                                f.setBoolean(template, Boolean.parseBoolean(stringValue));
                            else if (modelType.equals( Byte.TYPE))
                                f.setByte(template, Byte.parseByte(stringValue));
                            else if (modelType.equals( Character.TYPE))
                                f.setChar(template, stringValue.charAt(0));
                            else if (modelType.equals( Double.TYPE))
                                f.setDouble(template, Double.parseDouble(stringValue));
                            else if (modelType.equals( Float.TYPE))
                                f.setFloat(template, Float.parseFloat(stringValue));
                            else if (modelType.equals( Integer.TYPE))
                                f.setInt(template, Integer.parseInt(stringValue));
                            else if (modelType.equals( Long.TYPE))
                                f.setLong(template, Long.parseLong(stringValue));
                            else if (modelType.equals( Short.TYPE))
                                f.setShort(template, Short.parseShort(stringValue));
                            else if (modelType.isEnum())
                                f.set(template, Enum.valueOf(modelType, stringValue));
                        } catch(IllegalArgumentException ex) {
                            MileNix.logger.fine("Illegal value given for \"" + name + "\": " + ex.getMessage() + ". Reverting to SkinModel default: " + f.get(template));
                        }
                    }
                }
                if (vars.containsKey(name) || includeDefaults) {
                    Object res = f.get(template);
                    if (res == null)
                        res = "";
                    vars.put(name, res);
                    names.add(name);
                }
            }

            return names;

        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        } catch (java.lang.UnsupportedClassVersionError err) {
            throw new UnsupportedClassVersionError("The " + skin + " skin requires a more recent Java version)");
        }
    }

    @Override
    public void setProperties(Properties props) {
        // The skin goes first: without a frame its hints are applied then, and the given
        // settings must win over them whatever order the setters are found in.
        String newSkin = props.getProperty("skin");
        if (newSkin != null) {
            setSkin(newSkin);
            props = (Properties) props.clone();
            props.remove("skin");
        }
        // BeanBinder applies the remaining properties through this bean's setters.
        BeanBinder.setProperties(this, props);

        // Skin and user variables from the properties are merged over the current ones, and the
        // user variable map is changed in place.
        Map sv = new HashMap(skinVariables); // Since we modify the
        // elements we use a shallow clone
        sv.putAll(MileNixUtilities.getSkinVariables(props));

        setSkinVariables(sv);

        Map uv = getUserVariables();
        uv.putAll(MileNixUtilities.getUserVariables(props));

        setUserVariables(uv);
    }

    /**
     * Guesses a type for a string value: "\"12\"" gives the string 12, "true" and "false" give
     * Booleans, "42" gives Integer 42, "1.5" gives Double 1.5, while "1.50" stays a string because
     * Double.toString prints 1.5. Non-strings pass through.
     */
    private static Object interpretDataType(Object o) {
        if (!(o instanceof String)) {
            return o;
        }
        String s = (String) o;
        if (s.indexOf('"') == 0 && s.length() >= 2) {
            return s.substring(1, s.length() - 1);
        } else if (s.equals("true")) {
            return Boolean.TRUE;
        } else if (s.equals("false")) {
            return Boolean.FALSE;
        } else {
            try {
                return new Integer(s);
            } catch (NumberFormatException e) {
                try {
                    Double d = new Double(s);
                    if (!s.equals(d.toString())) {
                        return s;
                    }
                    return d;
                } catch (NumberFormatException e1) {
                    return s;
                }
            }
        }
    }

    @Override
    public Map getUserVariables() {
        return userVariables;
    }

    @Override
    public Map getSkinVariables() {
        return skinVariables;
    }

    public void setRemoteDirectory(String newRemoteDirectory) {
        // Backslashes become slashes, so "a\b" is stored as "a/b".
        remoteDirectory = newRemoteDirectory.trim().replace('\\', '/');
    }

    public String getRemoteDirectory() {
        return remoteDirectory;
    }

    public void setAccountProfileName(String newAccountProfileName) {
        String oldName = accountProfileName;
        accountProfileName = newAccountProfileName;
        firePropertyChange("accountProfileName", oldName, newAccountProfileName);
    }

    public String getAccountProfileName() {
        return accountProfileName;
    }

    /* Reverse order of files in overview or simple navigation */

    public void setReverseOrder(boolean newReverseOrder) {
        reverseOrder = newReverseOrder;
    }

    public boolean isReverseOrder() {
        return reverseOrder;
    }

    /* Character encoding to output in HTML pages */

    public void setCharacterEncoding(String newCharacterEncoding) {
        characterEncoding = newCharacterEncoding;
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    /* Textfile encoding for read (and write) */

    public void setTextEncoding(String newTextEncoding) {
        textEncoding = newTextEncoding;
        // Also written to the system property the constructor reads, so later beans start with
        // this encoding.
        System.setProperty("milenix.file.encoding", textEncoding);
    }

    public String getTextEncoding() {
        return textEncoding;
    }

    public void setWriteUTF8(boolean newWriteUTF8) {
        writeUTF8 = newWriteUTF8;
    }

    public boolean isWriteUTF8() {
        return writeUTF8;
    }

    /* Directories first? */

    public void setDirectoriesFirst(boolean newDirectoriesFirst) {
        directoriesFirst = newDirectoriesFirst;
    }

    public boolean isDirectoriesFirst() {
        return directoriesFirst;
    }

    /* Files to ignore */

    public void setIgnorePattern(String ignorePattern) {
        this.ignorePattern = ignorePattern;
    }

    public String getIgnorePattern() {
        return ignorePattern;
    }

    /* Files to include */

    public void setIncludePattern(String includePattern) {
        this.includePattern = includePattern;
    }

    public String getIncludePattern() {
        return includePattern;
    }

    /**
     * BeanShell gets Primitive wrappers for the six boxed number types and Booleans; other values,
     * BigDecimal included, pass through.
     */
    private static Object primitiveWrapper(Object val) {
        if (val instanceof Number &&
            (val instanceof Integer ||
             val instanceof Long ||
             val instanceof Double ||
             val instanceof Float ||
             val instanceof Short ||
             val instanceof Byte)) {
            return new Primitive(val);
        }
        else if (val instanceof Boolean) {
            return new Primitive(val);
        }

        return val;
    }

    /**
     * Names containing a dot, such as the "text." keys, are skipped because they are not valid
     * script identifiers.
     */
    public static void setVars(Map<String, Object> variables, Interpreter interpreter) throws ScriptException {
        try {
            for (Map.Entry<String, Object> e : variables.entrySet()) {
                String name = e.getKey();
                if (name.indexOf('.') != -1) {
                    continue;
                }

                interpreter.set(name, primitiveWrapper(e.getValue()));
            }
        } catch (EvalError e) {
            throw new ScriptException(e);
        }
    }

    /**
     * Only BeanShell engines get Primitive wrappers; other engines receive the plain values.
     */
    public static void setVars(Map<String, Object> variables, ScriptEngine engine) {
        Bindings bindings =  engine.getBindings(ScriptContext.ENGINE_SCOPE);
        for (Map.Entry<String, Object> e : variables.entrySet()) {
            String name = e.getKey();
            if (name.indexOf('.') != -1) {
                continue;
            }

            Object val = e.getValue();
            if (engine instanceof BshScriptEngine) {
                bindings.put(name, primitiveWrapper(val));
            }
            else {
                bindings.put(name, val);
            }
        }
    }

    /**
     * Pushes only the scope's own entries, not those of its outer scopes, into the engine
     * bindings.
     */
    static void pushVars(Scope scope, ScriptEngine engine) {
        Map<String, Object> inner = scope.getMap();
        Bindings bindings =  engine.getBindings(ScriptContext.ENGINE_SCOPE);
        for (Map.Entry<String, Object> e : inner.entrySet()) {
            String name = e.getKey();
            if (name.indexOf('.') != -1) {
                continue;
            }

            Object val = e.getValue();
            if (engine instanceof BshScriptEngine) {
                bindings.put(name, primitiveWrapper(val));
            }
            else {
                bindings.put(name, val);
            }
        }
    }

    /**
     * Undoes pushVars for this scope: a name the outer scope also has gets the outer value back,
     * and any other name is removed. If inner has x=1 and outer x=0, x becomes 0; an inner-only y
     * is dropped.
     */
    static Scope popVars(Scope scope, ScriptEngine engine) {
        Bindings bindings =  engine.getBindings(ScriptContext.ENGINE_SCOPE);
        Map<String, Object> inner = scope.getMap();
        Scope outer = scope.getOuter();
        for (Map.Entry<String, Object> e : inner.entrySet()) {
            String name = e.getKey();
            if (name.indexOf('.') != -1) {
                continue;
            }

            // Restore the outer scope's value, or drop the binding if the outer scope has none
            if (outer != null && outer.containsKey(name)) {
                if (engine instanceof BshScriptEngine) {
                    bindings.put(name, primitiveWrapper(outer.get(name)));
                }
                else {
                    bindings.put(name, outer.get(name));
                }
            }
            else {
                bindings.remove(name);
            }
        }

        return outer;
    }

    public void setUsing(Object using) {
        this.using = using;
    }

    public String getScalingMethod() {
        return scalingMethod;
    }

    public void setScalingMethod(String scalingMethod) {
        this.scalingMethod = scalingMethod;
    }

    public boolean isAcceleratedScaling() {
        return acceleratedScaling;
    }

    public void setAcceleratedScaling(boolean hardwareScaling) {
        this.acceleratedScaling = hardwareScaling;
    }

    // All creation of AlbumObjects must be done through this method
    AlbumObjectFactory getFactory() {
        if (factory == null) {
            factory = searchEngineFriendlyNames ? new SEOAlbumObjectFactory(this) : (
                    webSafeNames && !urlEncode ?
                            new WebSafeAlbumObjectFactory(this) :
                            new AlbumObjectFactory(this)
            );
            factory.setIncludeMissing(false);
        }
        return factory;
    }

    /**
     * Task that lets the image processor work through the objects of a
     * folder, sharing a counter with the other tasks.
     */
    private class ImageProcessingTask implements Callable<Object> {
        private Counter counter;
        private File dir;
        private File outputDir;
        private AlbumObject[] objects;

        public ImageProcessingTask(Counter counter, File dir, File outputDir, AlbumObject[] objects) {
            this.counter = counter;
            this.dir = dir;
            this.outputDir = outputDir;
            this.objects = objects;
        }

        @Override
        public Object call() throws Exception {
            // Each task runs the whole processImages loop; the shared Counter keeps two tasks from
            // taking the same object.
            imageProcessor.processImages(AlbumBean.this, counter, dir, outputDir, objects);
            return null;
        }
    }

    class EvalStat {
        String expr;
        int invocations;
        Stopwatch stopwatch = new Stopwatch();

        @Override
        public String toString() {
            return stopwatch + "\tInvocations: " + invocations + "\tExpr: " + expr.substring(0, expr.length() <= 40 ? expr.length() - 1 : 40);
        }
    }

    /**
     * A counter that starts at a given value and has an atomic method to advance
     * this counter to the next value.
     * Basic atomic counter class for integers
     * Thread-safe index source for tasks that split an array between them. next() returns the
     * current value and then advances it, so the first call returns startValue.
     */
    public static class Counter {
        private AtomicInteger x;

        /**
         * Sets the initial value for the counter.
         * @param startValue
         */
        public Counter(final int startValue) {
            this.x = new AtomicInteger(startValue);
        }

        public int value() {
            return this.x.get();
        }

        /**
         * Increases the counter by one and returns the old value.
         * Returns the value before incrementing, atomically. Starting from 0, calls give 0, 1, 2,
         * … and two concurrent callers never get the same number.
         * @return the current counter value, and then advance the counter.
         * @return The next available value
         */
        public int next() {
            return x.getAndIncrement();
        }
    }

    /**
     * Default image processor. processImages loops over the shared Counter and makes slide pages
     * and images; processImage converts videos, copies originals, and writes scaled, hi-res and
     * thumbnail images when they are out of date.
     */
    class StandardImageProcessor implements ImageProcessor {
        @Override
        public void processImages(final AlbumBean engine, final Counter c,
                                  final File dir, final File outputDir, final AlbumObject[] objects) throws IOException, OperationAbortedException, ElementException, ScriptException {
            // Output file names are listed once, so processImage can tell which earlier copies
            // exist without touching the disk again.
            File thumbsDir = new File(outputDir, thumbDirectory);
            Set<String> outputNames = new HashSet<String>();
            File[] content = CachedFile.listFiles(outputDir);
            if (content != null) {
                for (File f : content) {
                    outputNames.add(f.getName());
                }
            }
            IO.createDirectories(thumbsDir.toPath());
            File hiResDir = new File(outputDir, hiResDirectory);
            // The hi-res folder exists only in LinkHiResViaScaled mode; in other modes one left
            // from an earlier run is deleted.
            if ("LinkHiResViaScaled".equals(getImageLinking())) {
                IO.createDirectories(hiResDir.toPath());
            } else if (outputNames.contains(hiResDirectory)) {
                IO.deleteDir(hiResDir);
            }
            // The thumbs folder sits at the same depth as the slides folder, so this root path
            // also works for slide pages.
            String rootPath = IO.relativePath(rootOutputDir, thumbsDir);

            for (int i = c.next(); i<objects.length; i=c.next()) {
                final AlbumObject ao = objects[i];
                // A web location gets a slide only when the skin asks for web location slides;
                // otherwise any slide page left from earlier is deleted.
                if (slideTemplate != null && (ao.getCategory() != Category.webLocation || getSkinProperties().isMakeWebLocationSlides())) {
                    makeSlide(ao, rootPath);
                } else {// No slide is made for this object, so delete any existing one
                    File f = new File(slidesDir, pageNamer.getSlideName(ao.getFile()));
                    f.delete();
                }
                AlbumBeanEvent eventObject = new AlbumBeanEvent(AlbumBean.this, dir, IO.relativePath(dir, rootImageDir.getParentFile()), ao.getName(),
                        i+1, objects.length, processedFiles, totalFiles);
                processImage(engine, ao, outputDir, outputNames, eventObject);
                if (eventObject.isAborted()) throw new OperationAbortedException();
                int done;
                // processedFiles is counted under the lock on the shared counter, which all tasks
                // of the folder hold.
                synchronized (c) {
                    done = ++processedFiles;
                }
                eventObject = new AlbumBeanEvent(AlbumBean.this, dir, IO.relativePath(dir, rootImageDir.getParentFile()), ao.getName(),
                        i + 1, objects.length, done, totalFiles);
                fireImageProcessingFinished(eventObject);
                if (eventObject.isAborted()) throw new OperationAbortedException();
            };

        }

        @Override
        public void processImage(final AlbumBean engine, final AlbumObject ao, final File outputDir, final Set<String> outputNames, final AlbumBeanEvent eventObject) {
            // IO and XMP failures are reported to listeners for this object only, and the other
            // objects continue.
            try {
                File thumbsDir = new File(outputDir, thumbDirectory);
                File hiResDir = new File(outputDir, hiResDirectory);
                Scope locals = ao.getVars();
                Dimension imageDim = getImageDim(locals);
                Dimension thumbDim = getThumbDim(locals);
                Orientation orientation = ao.getOrientation();
                String il = getImageLinking(locals);
                final VideoProcessor vp = AlbumBean.this.getVideoProcessor();
                if (!useCustomVideoSettings) {
                    vp.setVideoParameters(null);
                }

                boolean supportedVideo = vp.isFormatSupported(ao.getFile());

                // Video conversion and original copying run under the bean's lock, one object at a
                // time, even with several tasks.
                synchronized (AlbumBean.this) {
                    fireImageProcessingStarted(eventObject);
                    if (ao.isIncluded() && supportedVideo && !ao.isIncludeOriginal()) {

                        AlbumObjectProperties props = ao.getProperties();

                        root.getProperties().put("ffmpegVideo", true);

                        // An object with no stored video hash is compared with the project's last
                        // video hash.
                        String lastHash = props.get("videoSettingsHash", lastVideoSettingsHash);
                        boolean changed = !videoSettingsHash.equals(lastHash);
                        CachedFile oldOutputVideoFile = new CachedFile(vp.getOldOutputVideoFile(ao.getFile(), outputDir));
                        CachedFile outputVideoFile = new CachedFile(vp.getOutputVideoFile(ao.getFile(), outputDir));

                        // Rename an output video that still has the old name
                        if (outputVideoFile.lastModified() == 0 && oldOutputVideoFile.lastModified() != 0) {
                            oldOutputVideoFile.renameTo(outputVideoFile);
                            outputVideoFile = oldOutputVideoFile;
                        }

                        if (getMakeMode() == MakeMode.all || changed || MileNixUtilities.isDirty(outputVideoFile, ao.getFile())) {
                            vp.setProgressMonitor(new VideoProcessor.ProgressMonitor() {
                                private DecimalFormat twoDec = new DecimalFormat("0.##");

                                @Override
                                public void progress(long currentMillis, long durationMillis) {
                                    // Progress is shown in percent: 30000 ms done of 120000 ms
                                    // reads "25%". An abort stops the converter and throws.
                                    eventObject.msg = ao.getName() + " (" + twoDec.format((double)currentMillis / (double)durationMillis * 100) + "%" + ")";
                                    engine.fireImageProcessingStarted(eventObject);
                                    if (eventObject.isAborted()) {
                                        vp.abortProcessing();
                                        throw new OperationAbortedException();
                                    }

                                }
                            });
                            vp.processVideo(ao.getFile(), orientation, (TimeCode)props.get("videoClipStart"), (TimeCode)props.get("videoClipLength"), outputDir);
                            props.put("videoSettingsHash", vp.getVideoSettingsHash());
                            props.save(true);
                        }
                    } else if (ao.isIncluded() && !outputDir.equals(ao.getFile().getParentFile()) && ao.getCategory() != Category.webPage) {
                        if (copyOriginals && (il.equals("LinkOriginals") || il.equals("LinkOriginalsViaScaled")) ||
                                (il.equals("LinkScaled") || il.equals("LinkHiResViaScaled"))  && !isSupportedImage(ao)) {
                            // Copy the original file
                            if (ao.getCategory() == Category.video) {
                                IO.copyFile(ao.getFile(),slidesDir, !appendImages);
                            } else {
                                IO.copyFile(ao.getFile(), outputDir, !appendImages);
                            }
                        } else if (outputNames.contains(ao.getFile().getName())) {
                            // Remove original if it is no longer selected for linking
                            File f = new File(outputDir, ao.getFile().getName());
                            if (IO.isSubdirectoryOf(outputDir, root.getFile())) {
                                f.delete();
                            }
                        }
                    }
                }
                // Now make thumbnails and higher resolution images
                File file = ao.getFile();
                File repFile = ao.getRepresentingImageFile();

                String category = FileFilters.getFileCategory(file);
                // Media files are recognised by file category or by the video category; they get
                // the film overlay on their thumbnails.
                boolean mediaFile = "Media file".equals(category) || "Flash Video".equals(category) || (ao.getCategory() == Category.video);
                if (repFile != null) {
                    file = repFile;
                }
                // Images are made only for supported images and for objects that have a
                // representing image.
                if (repFile != null || isSupportedImage(ao)) {
                    File thumbFile = new CachedFile(thumbsDir, thumbnailPrefix + getTargetName(ao.getName()));
                    File scaledFile = new CachedFile(slidesDir, closeupPrefix + getTargetName(ao.getName()));
                    File hiResFile = new CachedFile(hiResDir, getTargetName(ao.getName()));
                    BufferedImage original = null;
                    IIOMetadata meta = null;
                    Boolean changed = null;
                    FilterList stack = (FilterList) ao.getProperties().get("filterList");
                    FilterRenderer filterRenderer = null;
                    if (stack != null) {
                        filterRenderer = new FilterRenderer();
                        filterRenderer.setFilterList(stack);
                    }

                    // Regenerates when making everything, when the thumbnail or scaled file is
                    // dirty, when the settings changed, or when a needed hi-res file is dirty;
                    // changed remembers the first settings check for reuse below.
                    if (getMakeMode() == MakeMode.all ||
                            (makeThumbs && MileNixUtilities.isDirty(thumbFile, ao)) ||
                            (!il.equals("LinkOriginals") || repFile != null) && (MileNixUtilities.isDirty(scaledFile, ao) || (changed = isImageSettingsChanged(scaledFile, changed))) ||
                            (il.equals("LinkHiResViaScaled") && MileNixUtilities.isDirty(hiResFile, ao))) {
                        int subsampling = 1;
                        // With a non-smooth method the source is loaded subsampled toward the
                        // largest size needed, which is hiResDim in hi-res mode.
                        if (!scalingMethod.equals("ScaleSmooth")) {
                            Dimension dim = "LinkHiResViaScaled".equals(il) ? hiResDim : imageDim;
                            subsampling = FileFilters
                                    .calculateSubsamplingByScale(ao.getImageInfo(), dim);
                        }

                        if (_useScaledImagesAsOriginals && scaledFile.exists()) {
                            original = FileFilters.loadImage(scaledFile);
                        } else {
                            original = FileFilters.loadImage(file, subsampling,
                                    ao.getImageInfo().isRaw() ? (ImageReadParam) ao.getProperties().get("imageReadParam", getRawParam()
                                    ) : null);

                        }
                        // Pixels are rotated to the stored orientation, so later stages and all
                        // outputs are upright.
                        original = RotationSupport.adjustOrientation(original, orientation);

                        // The settings hash written into the XMP is what isImageSettingsChanged
                        // reads back on later smart makes.
                        boolean writeXmpToJPEG = keepXmpData && ao.getXmpManager() != null;
                        if (writeXmpToJPEG) {
                            XmpManager mgr = ao.getXmpManager();
                            mgr.setMileNixProperty("imageSettingsHash", imageSettingsHash);
                            mgr.deleteMileNixProperty("from");
                            injectCopyrightProperty(mgr.getCreator(), creator, mgr::setCreator);
                            injectCopyrightProperty(mgr.getRights(), rights, mgr::setRights);
                            injectCopyrightProperty(mgr.getRightsURL(), rightsURL, mgr::setRightsURL);
                        }

                        if (!il.equals("LinkOriginals") && ao.isIncluded() || (ao.getCategory() == Category.video && repFile != null)) {
                            String ext = IO.extensionOf(file).toLowerCase();
                            // A JPEG that already fits, has no filters and needs no rotation is
                            // copied byte for byte instead of being recompressed.
                            if (("jpeg".equals(ext) || "jpg".equals(ext)) && original.getWidth() <= imageDim.width
                                    && original.getHeight() <= imageDim.height && (stack == null
                                    || stack.getPosition() == 0) && (filters.size() == 0)
                                    && orientation == Orientation.normal) {
                                // Make a simple file copy instead
                                IO.copyFile(file, scaledFile);
                                if ("LinkHiResViaScaled".equals(getImageLinking())) IO.copyFile(file, hiResFile);
                            } else {
                                // Hi-res copies are scaled without sharpening.
                                if ("LinkHiResViaScaled".equals(il) && MileNixUtilities.isDirty(hiResFile, ao) && !hiResFile.equals(file)) {
                                    BufferedImage bi = scaleToFit(original, hiResDim, getScalingMethod(), 0);// Dont sharpen hi-res
                                    byte[] bytes = FileFilters.saveImage(
                                            bi, writeXmpToJPEG ? null : hiResFile,
                                            IO.extensionOf(hiResFile), AlbumBean.this, null);
                                    bi.flush();
                                    if (writeXmpToJPEG && FileFilters.isJPEGImage(hiResFile)) {
                                        ao.getXmpManager().save(bytes, hiResFile);
                                    }
                                }
                                BufferedImage bi = processFilters(filterRenderer, original, locals, 1);
                                bi = scaleToFit(bi, getScaledDim(imageDim, imageScale), getScalingMethod());
                                bi = processFilters(filterRenderer, bi, locals, 2);
                                original.flush();
                                original = bi;
                                // Stage 3 works on a copy, so original keeps the stage 2 result
                                // that the thumbnail is made from.
                                BufferedImage tmpImage = processFilters(filterRenderer, bi, locals, 3);
                                if (keepMetaData) {
                                    try {
                                        meta = FileFilters.getMetaData(file);
                                    } catch (UnsupportedOperationException e) {
                                        // For this file type, there is no meta data associated with it.
                                    }
                                }
                                if (!scaledFile.equals(file)) {
                                    if (!scaledFile.getParentFile().exists()) {
                                        Files.createDirectory(scaledFile.getParentFile().toPath());
                                    }

                                    if (writeXmpToJPEG && FileFilters.isJPEGImage(scaledFile)) {
                                        byte[] bytes = FileFilters.saveImage(tmpImage, null,
                                                IO.extensionOf(scaledFile), AlbumBean.this, meta);
                                        ao.getXmpManager().save(bytes, scaledFile);
                                    } else {
                                        FileFilters.saveImage(
                                                tmpImage, scaledFile,
                                                IO.extensionOf(scaledFile), AlbumBean.this, meta);
                                    }
                                    tmpImage.flush();

                                    // Copied metadata still holds the source orientation, so it is
                                    // reset to normal because the pixels are already rotated.
                                    if (meta != null && orientation != Orientation.normal) {
                                        try {
                                            RotationSupport.setOrientation(1, scaledFile);
                                        } catch (IOException e) {}
                                    }
                                }
                            }
                        }
                    }
                    // Thumbnails are rebuilt when making everything, when dirty, or when the image
                    // settings changed; the cached result from the scaled-image check is reused.
                    if (makeThumbs && !thumbFile.equals(file) && (getMakeMode() == MakeMode.all ||
                            MileNixUtilities.isDirty(thumbFile, ao) || isImageSettingsChanged(scaledFile, changed))) {
                        // The source is loaded here only when no scaled image was made in this
                        // call.
                        if (original == null) {
                            int subsampling = 1;
                            if (!scalingMethod.equals("ScaleSmooth")) {
                                subsampling = FileFilters
                                        .calculateSubsamplingByScale(ao.getImageInfo(), thumbDim);
                            }
                            if (_useScaledImagesAsOriginals && scaledFile.exists()) {
                                original = FileFilters.loadImage(scaledFile);
                            } else {
                                original = FileFilters.loadImage(file, subsampling,
                                        (ImageReadParam)ao.getProperties().get("imageReadParam"));
                            }
                        }
                        BufferedImage bi = processFilters(filterRenderer, original, locals, 4);
                        BufferedImage thumb = scaleToFit(bi, getScaledDim(
                                thumbDim, thumbScale),
                                highQualityThumbs ? "ScaleSmooth" : getScalingMethod());

                        if (superimposeFilmIcon && repFile != null && repFile.exists() && mediaFile) {
                            Map<String,Object> filterVars = new HashMap<String, Object>();
                            filterVars.put("engine", AlbumBean.this);
                            filterVars.put("stage", 5);
                            thumb = playSuperimposeFilter.filter(thumb, filterVars);
                        }
                        bi = processFilters(filterRenderer, thumb, locals, 5);

                        // Thumbnails are always JPEG, at 0.95 for high compression quality and the
                        // album quality otherwise.
                        FileFilters.saveJPEG(bi, thumbFile, AlbumBean.this, meta,
                                highThumbnailCompressionQuality ? 0.95f : engine.getQualityPercent() / 100.0f);
                        if (meta != null && orientation != Orientation.normal) {
                            try {
                                RotationSupport.setOrientation(1, thumbFile);
                            } catch (IOException e) {}
                        }
                    }
                }
            } catch (IOException | XMPException ex) {
                fireErrorOccured(ex, ao.getFile());
            }
        }

        /**
         * Writes the album's value only when one is set and the existing value is empty, or when
         * overriding is on; with creator set and an existing value present, nothing changes unless
         * overrideExistingCopyright is true.
         */
        private void injectCopyrightProperty(final String existing, final String def, XMPConsumer<String> consumer) throws XMPException {
            if (def.length() > 0 && (overrideExistingCopyright || existing == null || existing.length() == 0)) {
                consumer.accept(def);
            }
        }

        /**
         * Whether the image settings used for the scaled image have changed.
         *
         * @param scaledFile
         * @param lastResult Pass in the last call to this method for caching purposes.
         */
        private boolean isImageSettingsChanged(final File scaledFile, final Boolean lastResult) {
            switch (getMakeMode()) {
                case all:
                    return true;
                case changes:
                    return false;
                case smart:
                default: {
                    if (lastResult != null) {
                        return lastResult;
                    }

                    if (scaledFile.lastModified() < lastMadeDate) {
                        return !imageSettingsHash.equals(lastImageSettingsHash);
                    }

                    String currentSettingsHash = lastImageSettingsHash;
                    try {
                        String xml = Sanselan.getXmpXml(scaledFile);
                        XMPMeta meta = XMPMetaFactory.parseFromString(xml);
                        String current = meta.getPropertyString("http://ns.milenix.net/1.0/", "milenix:imageSettingsHash");
                        if (current != null) {
                            currentSettingsHash = current;
                        }
                    } catch (Exception ex) {
                        // If for some reason these things fail - then the file is merely re-written.
                        MileNix.logger.fine(ex.toString());
                    }
                    return !imageSettingsHash.equals(currentSettingsHash);
                }
            }
        }
    }

}
