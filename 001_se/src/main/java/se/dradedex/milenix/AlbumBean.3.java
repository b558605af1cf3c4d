package se.dradedex.milenix;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.iptc.IptcDirectory;
import java.awt.Dimension;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import javax.script.ScriptException;

import marcoschmidt.ImageInfo;
import net.milenix.metadata.exif.ExtendedExifDescriptor;

import se.dradedex.imaging.exif.ImageInfoFormatter;
import se.dradedex.tags.Template;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.Scope;
import se.dradedex.util.SmartResourceBundle;

public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {
	/**
	 * Static, so every AlbumBean shares this one map.
	 */
	protected static final Map application = new PrintSafeHashMap();

	private final Config cfg = Config.getConfig();
	private Map album;

	Dimension thumbDim = new Dimension(124, 124);
	Dimension imageDim = new Dimension(640, 480);
	private int cols = 6;
	private int rows = 4;

	private MileNixContext context;

	private boolean excludeBacklinks = false;

	private String homepageAddress = "";
	private String homepageLinkText = "";

	private String skin = "Tiger";
	private String style = "Linen.css";

	private String thumbDirectory = "thumbs";
	private String slideDirectory = "slides";
	private String hiResDirectory = "hi-res";
	private String thumbnailPrefix = "";
	private String pageExtension = ".html";

	private Map userVariables = new PrintSafeHashMap();
	private Map skinVariables = new PrintSafeHashMap();

	private String textEncoding;
	private boolean writeUTF8 = true;

	public File skinDir = cfg.chainedSkinsDir.getFile(skin);
	private File resDir;
	public File srcResDir;
	private File rootImageDir;

	/**
	 * Transient: not written by Java serialization.
	 */
	transient AlbumObject root;

	File rootOutputDir;

	private SkinProperties skinProperties = new SkinProperties(skinDir);

	File addImageLinks(AlbumObject ao, File outputDir, File fromDir, boolean inSlides) throws IOException {
		// Links are relative to the page being written: from an index page (inSlides false) these
		// are "slides/", "" and "hi-res/", and from a slide page they are "", "../" and
		// "../hi-res/".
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
		// Without a resource folder, icons are looked up in "gifs" relative to the page.
		String resPath = resDir != null ? IO.relativePath(resDir, fromDir) : fromSlides + "gifs";
		String targetURL = null;

		File representingFile;

		File thmFile = ao.getRepresentingImageFile();
		if (ao.isFolder()) {
			// Folder
			closeupPath = fromSlides + encode(file.getName()) + '/' + getMileNixWeb();

			representingFile = ao.getRepresentingImageFile();
			if (representingFile != null) {
				AlbumObject rep = ao.getRepresentingAlbumObject();
				String pathFromRoot = rep.getPathFromRoot(); // lion/green.jpg
				String _path = ""; // lion
				String _filename; //green.jpg
				int slashIndex = pathFromRoot.lastIndexOf('/');
				if (slashIndex == -1) {
					_filename = pathFromRoot;
				} else {
					_path = pathFromRoot.substring(0, slashIndex); // lion/green.jpg -> lion
					_filename = pathFromRoot.substring(slashIndex + 1); // lion/green.jpg -> green.jpg
				}
				_path = IO.relativePath(_path, ao.getPathFromRoot()); // relative to this folder
				// "." means the representing image sits directly in this folder; clearing it keeps
				// "./" out of the thumbnail path.
				if (".".equals(_path)) {
					_path = "";
				}
				_path = IO.combinePaths(file.getName(), _path); // prefixed with this folder's name
				_path = IO.combinePaths(_path, thumbDirectory); // thumbs -> lion/thumbs
				_path = IO.combinePaths(_path, thumbnailPrefix + getTargetName(representingFile.getName())); // thmb_green.jpg -> lion/thumbs/thmb_green.jpg
				thumbPath = imagePath = encode(_path);
			} else {
				// Folders with no representing image use a type icon, which is copied into the
				// resource folder.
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

            // When the original is not included and the format can be converted, the video link
            // points to the converted output instead of the original.
            if (!includeOriginal(ao) && getVideoProcessor().isFormatSupported(file)) {
                videoPath = encode(IO.relativePath(getVideoProcessor().getOutputVideoFile(file, outputDir), fromDir));
            }
			// Video files get a slide page only when a slide template exists and the format is
			// supported; other files link straight to the original.
			if (slideTemplate != null && getVideoProcessor().isFormatSupported(file)) {
				closeupPath = toSlides + IO.baseName(fileName) + pageExtension;
			}

			// Still we need to worry about thumbnails and icons...
			if (thmFile != null && thmFile.exists()) {
				// Thumbnails always live in the thumbs folder next to the index, so only
				// fromSlides applies here.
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
			thumbPath = fromSlides + thumbDirectory + '/' + thumbnailPrefix + fileName;
			if (thmFile != null && thmFile.exists()) {
				representingFile = thmFile;
			} else {
				representingFile = file;
			}

			String il = getImageLinking(vars);
			// Both "ViaScaled" modes need a slide page even without a slide template, because the
			// original or hi-res link is reached from that page.
			if (slideTemplate != null ||
					il.equals("LinkOriginalsViaScaled") ||
					il.equals("LinkHiResViaScaled")) {
				closeupPath = toSlides + IO.baseName(fileName) + pageExtension;
			}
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
				// Unless the skin asks for the true original, the hi-res copy also serves as the
				// original.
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

		// A web location overrides every path worked out above: the closeup goes to its URL and no
		// original is offered.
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
        
        // contentPath is the scaled image for supported images and the original for everything
        // else, and a web location's URL overrides both.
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
		vars.put("representingFile", representingFile);

		return representingFile;
	}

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
		// With "updated folders only", the total is recounted from the root; an IOException keeps
		// the stored totalFiles.
		if (updatedDirsOnly && root != null) {
			try {
				rootImageDir = new File(directory);
				tf = MileNixUtilities.countCategories(root).getFileCount();
			} catch (IOException e) {
				// Ignore
			}
		}
		vars.put("executedNormally", false);
		vars.put("totalAlbumImages", Integer.valueOf(tf));

		// When writeUTF8 is off, the configured textEncoding is passed on as it stands.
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

			// Without a valid license, a promotion the user has cancelled is removed and saved,
			// and a new one is fetched; only a non-empty one is stored.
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

		// Skin variables and then user variables go in after the built-in values, so they replace
		// them, and user settings win over skin settings.
		vars.putAll(skinVariables);
		vars.putAll(userVariables);

		if (!excludeBacklinks) {
			vars.put("creditText", getCreditText().toString());
		}

		// Once the root holds a promotion, backlinks are forced off and the credit text is
		// removed, even when excludeBacklinks was false.
		if (root != null && root.getProperties().containsKey("promotion")) {
			vars.put("excludeBacklinks", true);
			vars.remove("creditText");
		}
	}

	// Parameters
	private DateFormat df = new SimpleDateFormat();

	// Default metadata source settings
	boolean textFileComment = true;
	boolean jpegComment = false;
	boolean iptcCaption = true;
	boolean exifUserComment = false;
	boolean exifImageDescription = false;

	Template slideTemplate;

	private int totalFiles;

	private boolean updatedDirsOnly = false; // "updated folders only" option

	private String directory="";

	private final ImageInfoFormatter formatter = new ImageInfoFormatter();

	/**
	 * Sources are read in a fixed order and each one found replaces the one before: EXIF user
	 * comment, EXIF image description, IPTC caption, JPEG comment, then comments.properties, which
	 * has the final say. Strings that isCopyright matches are skipped, and the result is never
	 * null; it is "" when nothing is found.
	 */
	String readComment(File file, File imageDir, final Metadata metadata) {

		String comment = null;
		if (metadata != null) {
			if (metadata.containsDirectoryOfType(ExifSubIFDDirectory.class)) {
				formatter.setDateFormat(df);
				ExifSubIFDDirectory exifDir = (ExifSubIFDDirectory) metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
				ExtendedExifDescriptor desc = new ExtendedExifDescriptor(exifDir);
				if (exifUserComment) {
					comment = desc.getUserCommentDescription();
				}
			}
			// The image description is used only when no user comment was found.
			if (exifImageDescription && !exists(comment)) {
				if (metadata.containsDirectoryOfType(ExifIFD0Directory.class)) {
					ExifIFD0Directory exifIDF0Dir = (ExifIFD0Directory) metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
					String c = exifIDF0Dir.getDescription(ExifIFD0Directory.TAG_IMAGE_DESCRIPTION);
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
			try {
				ImageInfo ii = getImageInfo(file);
				String jpc = "";
				int ncomm = ii.getNumberOfComments();
				// Several JPEG comments are joined, so "a" and "b" become "a, b".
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
			File commentFile = new File(imageDir, "comments.properties");
			try {
				Map comments = IO.readMapFile(commentFile);
				// Comments are keyed by the bare file name within the image folder.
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
		try {
			Locale locale;
			if (skinVariables.containsKey("language")) {
				// The skin's "language" setting picks the locale; otherwise the JVM default
				// applies.
				locale = new Locale((String) skinVariables.get("language"), "");
			} else {
				locale = Locale.getDefault();
			}
			SmartResourceBundle texts = null;
			try {
				// The "texts" subfolder of the skin is tried first, then the skin folder itself.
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
		if (s != null) {
			// Prefix match: any string starting with one of these camera or software stamps counts
			// as boilerplate. Null never does.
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
	 * Folder properties become variables as they are, except that "title" is dropped and
	 * "descript" is renamed to "description", with "" when absent.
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

	public void registerVariables(File file, File outputDir) throws IOException, ScriptException {
		// The object comes from the factory, and the work is handed to the AlbumObject overload
		// with true.
		AlbumObject ao = getFactory().createInstance(file);
		registerVariables(ao, outputDir, true);
	}
}
