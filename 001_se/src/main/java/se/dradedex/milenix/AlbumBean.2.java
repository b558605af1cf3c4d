package se.dradedex.milenix;

import java.awt.Color;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import javax.script.ScriptException;

import marcoschmidt.ImageInfo;

import se.dradedex.imaging.exif.ImageInfoFormatter;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Section;
import se.dradedex.tags.Template;
import se.dradedex.util.IO;
import se.dradedex.util.Scope;

public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {

	/**
	 * Default format setting for formatting image info.
	 */
	private final ImageInfoFormatter formatter = new ImageInfoFormatter();

	/**
	 * Current configuration settings.
	 */
	private final Config cfg = Config.getConfig();

	/**
	 * Single, common template for producing slide views.
	 */
	Template slideTemplate;

	/**
	 * Number of processed files so far.
	 */
	private int processedFiles;

	/**
	 * Number of total files to process.
	 */
	private int totalFiles;

	/**
	 * Background color for images. Default: white.
	 */
	private Color imageBackgroundColor = Color.white;

	/**
	 * Max thumbnails per dir. If 0, this setting is ignored. Default: 0.
	 */
	private int limit = 0;

	/**
	 * Image scale factor; 2 when HiDPI images are made. Default: 1.
	 */
	private int imageScale = 1;

	/**
	 * Use high thumbnail compression quality? Default is false.
	 */
	private boolean highThumbnailCompressionQuality = false;

	/**
	 * Sharpening percentage. Default: 25.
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
	 * Date format to use when creating date and time strings. This is the
	 * pattern defined by java.text.SimpleDateFormat.
	 */
	private String dateFormat = "";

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
	private boolean updatedDirsOnly = false;

	/**
	 * How should image linking be done? Possible settings: LinkOriginals,
	 * LinkScaled and NoLinking. Default: LinkScaled.
	 */
	private String imageLinking = "LinkScaled";

	/**
	 * Copy original files into album?
	 */
	private boolean copyOriginals = true;

	/**
	 * Stylesheet file. Default "Linen.css".
	 */
	private String style = "Linen.css";

	/**
	 * Name of directory to put thumbnails in. Default "thumbs".
	 */
	private String thumbDirectory = "thumbs";

	/**
	 * Name of directory to put slides in. Default "slides".
	 */
	private String slideDirectory = "slides";

	/**
	 * Include folders among the album objects?
	 */
	private boolean includeDirectories = true;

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

	/**
	 * Regular expression for filenames not to process. Matching files are
	 * ignored (not included). Default: \..* (hidden files)
	 */
	private String ignorePattern = "\\..*";

	/**
	 * Date format.
	 */
	private DateFormat df = new SimpleDateFormat();

	/**
	 * Skin directory containing pages and resources.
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
	 * Threadpool used to resize images.
	 */
	ExecutorService threadPool = null;

	/*
	 * Template parser.
	 */
	TemplateParser parser;

	/*
	 * The ImageProcessor to use.
	 */
	private ImageProcessor imageProcessor = new StandardImageProcessor();

	/* The current AlbumObjects being processed. */
	AlbumObject[] currentObjects;

	/**
	 * Task that lets the image processor work through the objects of a
	 * folder, sharing a counter with the other tasks.
	 */
	private class ImageProcessingTask implements Callable<Object> {
		private Counter counter;
		private File dir;
		private File outputDir;
		private AlbumObject[] objects;

		public ImageProcessingTask(Counter counter, File dir, File outputDir,
				AlbumObject[] objects) {
			this.counter = counter;
			this.dir = dir;
			this.outputDir = outputDir;
			this.objects = objects;
		}

		@Override
		public Object call() throws Exception {
			AlbumBean.this.imageProcessor.processImages(AlbumBean.this,
					counter, dir, outputDir, objects);
			return null;
		}
	}

	public static class Counter {
		private AtomicInteger x;

		public Counter(int start) {
			x = new AtomicInteger(start);
		}

		public int value() {
			return x.get();
		}

		/**
		 * Returns the value before incrementing, atomically. Starting from 0, calls give 0, 1, 2,
		 * … and two concurrent callers never get the same number.
		 */
		public int next() {
			return x.getAndIncrement();
		}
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

	public void setHiDPIImages(boolean hiDPI) {
		int oldImageScale = imageScale;
		imageScale = hiDPI ? 2 : 1;
		// Listeners get the old and new scale, 1 or 2.
		firePropertyChange("imageScale", oldImageScale, imageScale);
	}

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
		String data = parser.parseElements(new Template(source));
		// Output is written as UTF-8 when writeUTF8 is set, otherwise in the input text encoding.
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
		String data = parser.parseElements(new Template(source), vars);
		IO.writeChangedTextFile(data, dest, encoding);
	}

	/**
	 * List files in directory using this albums filefilter.
	 */
	public File[] listFiles(File dir, boolean includeDirs, File outputDir)
			throws IOException {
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
		IO.createDirectories(dir.toPath());
		if (cfg.isCleanOutputFiles() && !appendImages)
			IO.emptyDir(dir);
	}

	/**
	 * Return a subarray of arr of max length max, unless max is 0 or less, in
	 * which case arr is returned in its entirety.
	 */
	private AlbumObject[] limitTo(AlbumObject[] arr, int max) {
		// Example: with 10 objects and max 4 the first 4 are returned. With max 0 or max 12 the
		// same array object is returned, not a copy.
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
		boolean anyExcluded = false;
		List<AlbumObject> filtered = new ArrayList();
		for (AlbumObject ao : all) {
			if (ao.getCategory() != excludeCat)
				filtered.add(ao);
			else
				anyExcluded = true;
		}
		// When nothing matched, the input array itself is returned, so callers must not assume a
		// fresh array.
		return anyExcluded ? filtered.toArray(new AlbumObject[filtered.size()])
				: all;
	}

	/**
	 * Exclude hidden AlbumObjects from array.
	 */
	private static AlbumObject[] excludeHidden(AlbumObject[] all) {
		boolean foundHidden = false;
		List<AlbumObject> filtered = new ArrayList();
		for (AlbumObject ao : all) {
			if (!ao.isHidden()) {
				filtered.add(ao);
			} else
				foundHidden = true;
		}
		// Returns the input array itself when no object is hidden.
		return foundHidden ? filtered.toArray(new AlbumObject[filtered.size()])
				: all;
	}

	/**
	 * Convert List of AlbumObjects to array excluding objects not included in
	 * build.
	 */
	private static AlbumObject[] toArray(List<AlbumObject> all) {
		// Counts first so the result array has exactly the size of the included objects.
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
		// Listeners are told the folder started before it is checked to be a folder.
		fireFolderProcessingStarted(folder);

		if (!folder.isFolder()) {
			throw new IllegalArgumentException(
					Msg.get("engine.invalidDirectoryError"));
		}

		List<AlbumObject> children = folder.getChildren();

		// Keeps web pages, unlike allObjects, because variables must be registered for them and
		// their pages generated below.
		AlbumObject[] reallyAllObjects = toArray(children);

		// Remove all web pages, but not auxiliary files
		AlbumObject[] allObjects = toArray(excludePages(children));

		// Objects without folders
		AlbumObject[] objects = excludeCategory(allObjects, Category.folder);

		// Drop folders when neither subdirs nor directories are included
		if (!subdirs && !includeDirectories)
			allObjects = objects;

		// Both arrays are cut to the limit separately. allObjects still holds folders, so folders
		// count toward its limit and the two arrays can end up holding different images.
		// Subfolders cut off here are not recursed into below.
		objects = limitTo(objects, limit);
		allObjects = limitTo(allObjects, limit);

		IO.createDirectories(outputDir.toPath());

		// ****** copy resources ****************************

		if (level == 0) { // copy skin resources first
			if (resDir != null) { // copy skin resources if not disabled
				File stylesResDir = new File(skinDir, "styles/"
						+ IO.baseName(style));
				// Order: skin resources first, then the style's own resource folder, then the
				// processed common.css and styles.css.
				IO.copyDirectoryContent(srcResDir, resDir, true);
				if (stylesResDir.exists())
					IO.copyDirectoryContent(stylesResDir, resDir,
							true);
				File commonStyleFile = new File(skinDir, "common.css");
				if (commonStyleFile.exists()) {
					processTemplateFile(commonStyleFile, new File(resDir,
							"common.css"));
				}
				File styleFile = new File(skinDir, "styles/" + style);
				File destFile = new File(resDir, "styles.css");
				if (style != null && styleFile.exists()
						&& styleFile.length() > 0) {
					processTemplateFile(styleFile, destFile);
				} else {
					// Removes any styles.css left over from an earlier build when there is no
					// style file or it is empty.
					destFile.delete();
				}
			}
			File projectResDir = new File(rootImageDir, "res");
			// Project resources are not copied onto themselves, and are not copied at all when
			// resources are disabled (resDir null).
			if (projectResDir.exists() && !projectResDir.equals(resDir)
					&& resDir != null) {
				copyAlbumFolder(projectResDir, resDir, new AlbumFileFilter(this));
			}
		}

		File gifsDir = new File(skinDir, "gifs");
		if (gifsDir.exists()) {
			File outputGifsDir = new File(outputDir, "gifs");
			// Gifs are copied into every output folder, which is emptied first when cleaning is on
			// and images are not appended.
			cleanIfRequested(outputGifsDir);
			IO.copyDirectoryContent(gifsDir, outputGifsDir, true);
		}

		// ***** read variables ****************************************

		AlbumBeanEvent eventObject = new AlbumBeanEvent(this, folder.getFile(),
				IO.relativePath(folder.getFile(), rootImageDir
						.getParentFile()), Msg.get("engine.readingMetadataInfo"),
				0, objects.length, processedFiles, totalFiles);
		fireImageProcessingStarted(eventObject);

		Collection<AlbumObject> errorObjects = registerVariables(
				reallyAllObjects, outputDir);

		// Remove objects with errors
		allObjects = excludeErrors(allObjects, errorObjects);
		objects = excludeErrors(objects, errorObjects);
		reallyAllObjects = excludeErrors(reallyAllObjects, errorObjects);

		// ***** make index pages *******************************************

		eventObject = new AlbumBeanEvent(this, folder.getFile(),
				IO.relativePath(folder.getFile(), rootImageDir
						.getParentFile()), Msg.get("engine.makingIndexPages"), 0,
				objects.length, processedFiles, totalFiles);
		fireImageProcessingStarted(eventObject);

		AlbumObject[] visibleObjects = excludeHidden(includeDirectories
				? allObjects : objects);
		currentObjects = visibleObjects;

		Scope folderVars = createFolderVars(folder, outputDir, visibleObjects,
				objects, level);

		// Calculate Scope to use in template parsing
		parser.setCurrentFolderScope(new Scope(folder.getVars().getMap()));

		// Enter folder scope before running the predir scripts
		parser.enterScope(folderVars);

		// Execute predir
		processScript(resolveScriptFile(skinDir, "predir"), folderVars);
		processScript(resolveScriptFile(cfg.progDir, "system/predir"),
				folderVars);

		// ***** generate html files ***************************************

		makeIndexPages(folder, outputDir, visibleObjects, folderVars);
		slidesDir = new File(outputDir, slideDirectory);
		// The slides directory is skipped only when originals are linked and no slide template
		// exists.
		if (slideTemplate != null || !"LinkOriginals".equals(imageLinking))
			IO.createDirectories(slidesDir.toPath());

		// Make pages
		for (AlbumObject ao : reallyAllObjects) {
			if (ao.getCategory() == Category.webPage) {
				File targetPage = new File(outputDir, IO.baseName(ao.getFile())
						+ getPageExtension());
				// Chains the page's variables to the folder scope, so page templates can read
				// folder variables.
				ao.getVars().setOuter(folderVars);
				processTemplateFile(ao.getFile(), targetPage, ao.getVars());
			}
		}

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
		// Every task gets the same counter and the same objects array; the shared counter is what
		// splits the work between them. With cpuCores of 0 or less no task is added, so no
		// thumbnails or slides are made for this folder.
		for (int i = 0; i < cpuCores; i++) {
			tasks.add(new ImageProcessingTask(c, folder.getFile(), outputDir,
					objects));
		}

		try {
			// invokeAll returns only after every task has finished. get() then rethrows a task's
			// failure wrapped in ExecutionException, so the first failing task in list order is
			// the one reported.
			List<Future<Object>> results = threadPool.invokeAll(tasks);
			for (Future<Object> result : results) {
				result.get();
			}
		} catch (InterruptedException e) {
		} catch (ExecutionException ex) {
			// The cause is rethrown with its own type, so callers see the same checked exceptions
			// as if the images had been processed on this thread. Any other Throwable is wrapped
			// in a RuntimeException.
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

		AlbumObject representing = folder.getRepresentingAlbumObject();

		/*
		 * Make representing icon, but don't if the representing is a part of
		 * the regular thumbs.
		 */
		if (representing != null && representing.getParent() == folder
				&& representing.isDisplayableImage()
				&& !representing.isIncluded()) {
			registerVariables(representing, outputDir, true);
			imageProcessor.processImage(this, representing, outputDir,
					new HashSet(), eventObject);
		}

		// ******** cleanup *********************************************

		processScript(resolveScriptFile(skinDir, "postdir"), folderVars);
		processScript(resolveScriptFile(cfg.progDir, "system/postdir"),
				folderVars);

		fireFolderProcessingFinished(folder);

		// Removes the thumbnail and slide folders if this pass left nothing in them.
		removeIfEmpty(new File(outputDir, thumbDirectory));
		removeIfEmpty(new File(outputDir, slideDirectory));
		parser.exitScope(folderVars);

		/*
		 * Invoke album generation for subfolders
		 */
		if (subdirs) {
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
		// Runs only after all subfolders have been generated.
		folder.invalidate();
	}

	/**
	 * Tell whether a folder needs to be (re)generated.
	 */
	private boolean needsToProcessDir(File inputDir, File outputDir)
			throws IOException {
		// Always true unless updatedDirsOnly is set. The >= means equal timestamps still trigger
		// regeneration.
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
		long lastModified = dir.lastModified();
		FileCollection fc = new FileCollection(this, dir);
		AlbumFileFilter ff = new AlbumFileFilter(this);
		// Control files are counted here, so editing one of them alone marks the folder as
		// modified.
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
		File[] files = dir.listFiles();
		// listFiles gives null when dir is not a directory or cannot be read; nothing is deleted
		// then.
		if (files != null && files.length == 0) {
			dir.delete();
		}
	}

	/**
	 * Exclude objects with errors.
	 */
	private AlbumObject[] excludeErrors(AlbumObject[] objects,
			Collection<AlbumObject> errors) {
		if (errors.isEmpty())
			return objects;
		LinkedList<AlbumObject> list = new LinkedList();
		for (int i = 0; i < objects.length; i++) {
			list.addLast(objects[i]);
		}
		// removeAll matches by equals, removing every occurrence of each error object.
		list.removeAll(errors);
		return list.toArray(new AlbumObject[list.size()]);
	}

	/**
	 * Return image info variables for specified file.
	 */
	ImageInfo getImageInfo(File file) throws IOException {
		ImageInfo ii = new ImageInfo();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			ii.setCollectComments(true);
			ii.setInput(fis);
			ii.setEncoding(textEncoding);
			// An unrecognised format becomes an IOException naming the file. The stream is closed
			// in either case.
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
		File file = ao.getFile();
		Scope vars = ao.getVars();

		VideoProcessor vp = getVideoProcessor();
		vp.setAllowPrompting(true);

		if (vp.isFormatSupported(file)) {
			// For supported videos, the converted output file is linked whenever originals are
			// copied or the original is not included.
			if (copyOriginals || !includeOriginal(ao))
				file = vp.getOutputVideoFile(ao.getFile(), outputDir);
		} else if (ao.getCategory() == Category.webPage) {
			file = new File(outputDir, IO.baseName(file) + getPageExtension());
		} else if (copyOriginals || getImageLinking(vars).equals("LinkScaled")) {
			file = new File(outputDir, file.getName());
		}
		String path = attemptRelativePath(file, fromDir);
		// Strips a leading "./" so links read "a.jpg" rather than "./a.jpg".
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
		// Without a meta.properties file an empty map is returned, never null.
		return new HashMap();
	}

}
