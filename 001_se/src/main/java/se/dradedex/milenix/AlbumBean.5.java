package se.dradedex.milenix;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.script.ScriptException;
import se.dradedex.milenix.structure.Transformer;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Template;
import se.dradedex.util.IO;
import se.dradedex.util.NamedThreadFactory;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.Scope;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.annotations.Unbound;

public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {
	private final Config cfg = Config.getConfig();

	private Map album;

	Scope globalVariables;
	Map<File, Scope> fileVariables;

	Template indexTemplate;
	Template slideTemplate;

	private boolean mediaRSS = true;

	private boolean widgetInjection = true;

	private long startTime;

	private int processedFiles, totalFiles;

	private String directory = "";

	private String thumbSize = "124x124";

	private String imageSize = "640x480";

	private int cols = 6;

	private int rows = 4;

	private int cpuCores = calculateDefaultThreads();

	private boolean slides = true;

	private int albumWidth = 560;

	private int albumHeight = 420;

	private Set<String> contributors = new HashSet<>();

	private String dateFormat = "";

	private boolean subdirs = true;

	private String homepageAddress = "";

	private String framesetPageName;

	private String outputDirectory = "album";

	private String albumAddress = "";

	private String skin = "Tiger";

	private String style = "Linen.css";

	private String resourceDirectory = "res";

	private String pageExtension = ".html";

	private boolean includeDirectories = true;

	private boolean frames = false;

	private String textEncoding = null;

	private boolean writeUTF8 = true;

	private DateFormat df = new SimpleDateFormat();

	/**
	 * English locale keeps day and month names in the RSS date independent of the user's locale.
	 */
	private DateFormat mediaRssDf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

	public File skinDir = cfg.chainedSkinsDir.getFile(skin);

	private File resDir;

	public File srcResDir;

	private File rootImageDir;

	private AlbumObjectFactory factory;

	transient AlbumObject root;

	File rootOutputDir;

	private PageNamer pageNamer;

	private FileNamer fileNamer;

	private LicenseManager licenseManager;

	private boolean searchEngineFriendlyNames;

	private boolean chainDirectories = false;

	private ChainedObjects chainedObjects = null;

	private SkinProperties skinProperties = new SkinProperties(skinDir);

	ExecutorService threadPool = null;

	int currentRows;

	int indexNum;

	int imagesPerIndex;

	int indexImageCount;

	Scope indexVariables;

	TemplateParser parser;

	AlbumObject currentObjects[];

	@Unbound
	public boolean isMakingAlbum() {
		// True while an album-making pool exists and has not been shut down.
		return threadPool != null && !threadPool.isShutdown();
	}

	/**
	 * Portion of the configuration work that has to be done before making the
	 * album or its embed code
	 */
	private void prepareMakeAlbum(boolean fullPreparation) throws IllegalArgumentException, IOException, OperationAbortedException, ScriptException {
		startTime = System.currentTimeMillis();

		myAssert(directory != null, Msg.get("engine.missingDirectoryError"));
		myAssert(outputDirectory != null, Msg.get("engine.missingOutputDirectoryError"));
		myAssert(thumbSize != null, Msg.get("engine.missingThumbSizeError"));
		myAssert(imageSize != null, Msg.get("engine.missingImageSizeError"));

		rootImageDir = new File(directory);
		rootOutputDir = null;
		// && binds tighter than ||, so the source folder is checked and the output folder resolved
		// when a directory is given, or always on full preparation. With an empty directory and
		// partial preparation, rootOutputDir stays null.
		if (directory != null && directory.length() > 0 || fullPreparation) {
			if (!rootImageDir.isDirectory()) {
				throw new NotADirectoryException(Msg.get("engine.notADirectoryError"), rootImageDir);
			}
			rootOutputDir = getInterpretedOutputDirectory();
		}

		skinProperties = new SkinProperties(skinDir);

		if (!Config.getConfig().isCompatibilityMode() && !skinProperties.isCompatibilityMode()) {
			// Outside compatibility mode, any lookup in fileVariables switches the skin to
			// compatibility mode, saves its properties and aborts the run, so the next run gets
			// the plain map. A failed save becomes a RuntimeException instead.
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
		// A null or empty pattern falls back to the locale's default date format.
		if (dateFormat != null && !dateFormat.equals(""))
			df = new SimpleDateFormat(dateFormat);
		else
			df = new SimpleDateFormat();

		factory = null;
		factory = getFactory();
		factory.setCached(true);
		factory.setForAlbumMaking(true);
		root = factory.createInstance(rootImageDir);

		initInterpreter();
		parser = new TemplateParser(this);

		globalVariables = new Scope();

		srcResDir = new File(skinDir, "res");
		// resDir is set here so the variables-only path sees it. Full preparation sets it again
		// below.
		if (srcResDir.exists())
			resDir = new File(rootOutputDir, resourceDirectory);

		// Embed-code preparation stops here, before the transformer, output folders, templates,
		// scripts and thread pool.
		if (!fullPreparation) { // We are only interested in the variables for
								// the moment
			addGlobals(globalVariables);
			return;
		}

		Transformer transformer = (Transformer) root.getProperties().get("transformer");
		if (transformer != null) {
			// A transformed structure cannot be written into its own source folder.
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
			// An existing res folder is emptied only when cleaning output is enabled. Otherwise it
			// is created if needed.
			if (resDir.exists() && cfg.isCleanOutputFiles()) {
				Stopwatch sw = new Stopwatch("clean");
				sw.start();
				IO.emptyDir(resDir);
				MileNix.logger.fine(sw.toString());
			} else
				IO.createDirectories(resDir.toPath());
		} else {
			// Without a skin res folder, resDir is null. Pages then link "gifs" and "styles.css"
			// relative to their folder, and each folder gets its own styles.css.
			resDir = null;
			srcResDir = new File(skinDir, "gifs");
		}

		processedFiles = 0;
		totalFiles = countChangedFiles(rootImageDir, rootOutputDir);

		pageNamer = new StandardPageNamer(this);
		fileNamer = searchEngineFriendlyNames ? new SEOFileNamer() : new StandardFileNamer();

		indexTemplate = new Template(new File(skinDir, "index.htt"));
		File slideTemplateFile = new File(skinDir, "slide.htt");
		// Slide pages need slides enabled and a non-empty slide.htt. Otherwise slideTemplate is
		// null.
		if (slides && slideTemplateFile.exists() && slideTemplateFile.length() > 0)
			slideTemplate = new Template(slideTemplateFile);
		else
			slideTemplate = null;

		addGlobals(globalVariables);
		// Global scope is entered before the init scripts run, so what they define lands in
		// globalVariables.
		parser.enterScope(globalVariables);
		setUsing(null);

		if (chainDirectories)
			chainedObjects = new ChainedObjects(root, this);

		contributors = new HashSet<String>();

		// System init runs first, then the skin's lib scripts, then the skin's init, so later
		// scripts see and can replace earlier definitions.
		processScript(resolveScriptFile(cfg.progDir, "system/init"), globalVariables);
		for (File f : resolveScriptFiles(new File(skinDir, "lib")))
			processScript(f, globalVariables);
		processScript(resolveScriptFile(skinDir, "init"), globalVariables);

		// Any previous pool is shut down before it is replaced. isMakingAlbum reports true until
		// the new pool is shut down.
		if (threadPool != null)
			threadPool.shutdown();
		threadPool = Executors.newFixedThreadPool(cpuCores, new NamedThreadFactory("Album making"));
		VideoProcessor.setEnabled(true);
		getVideoProcessor().resetAbortedState();
	}

	String makeEmbedCode() throws IOException, ScriptException, ParameterException, ElementException {
		prepareMakeAlbum(false);

		if (threadPool != null)
			threadPool.shutdown();
		// The pool is shut down in finally, so isMakingAlbum turns false even when parsing throws.
		try {
			threadPool = Executors.newFixedThreadPool(cpuCores, new NamedThreadFactory("Album making"));
			AlbumObject allObjects[] = excludeHidden(toArray(root.getChildren()));
			AlbumObject objects[] = excludeCategory(allObjects, Category.folder);
			// Folders stay in allObjects unless both subdirs and includeDirectories are off.
			// totalImages counts only non-folders.
			if (!subdirs && !includeDirectories)
				allObjects = objects;

			Collection<AlbumObject> errorObjects = registerVariables(allObjects, rootOutputDir);

			allObjects = excludeErrors(allObjects, errorObjects);
			objects = excludeErrors(objects, errorObjects);

			currentObjects = allObjects;

			String albumURL = (String) root.getProperties().get("albumURL");
			// Embed code needs the URL of an uploaded album.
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

	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
		// Returning false once ALLBITS arrives tells AWT that no further updates are wanted.
		if ((infoflags & ALLBITS) != 0) {
			return false;
		}
		return true;
	}

	/** Create pre-"index number" vars */
	private Scope createFolderVars(AlbumObject folder, File outputDir, AlbumObject visibleObjects[], AlbumObject objects[], int level) {
		Scope vars = new Scope(globalVariables);

		File imageDir = folder.getFile();

		// A rows value of 0 means no row limit, taken as 999 rows. With 6 cols and 4 rows a page
		// holds 24 objects, and 50 visible objects give ceil(50/24) = 3 pages. No objects still
		// gives one page.
		imagesPerIndex = rows * cols;
		if (rows == 0)
			imagesPerIndex = 999 * cols;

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
		// Inside the tree without frames, the parent link is the parent's indexPage variable or
		// its first index page. At the root, or with frames, the homepage address is used, else an
		// existing page in the parent output folder.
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

		// Chained folders link to neighbouring folders and default to page 1 of 1. makeIndexPages
		// replaces these per page when a folder has several pages.
		if (chainDirectories) {
			vars.putNotNull("previousIndexPage", chainedObjects.getPreviousPath(folder, true));
			vars.putNotNull("nextIndexPage", chainedObjects.getNextPath(folder, true));
			vars.put("indexNum", 1);
			vars.put("totalIndexes", 1);
		}
		String rootPath = IO.relativePath(rootOutputDir, outputDir);
		vars.put("rootPath", rootPath);
		vars.put("resPath", resDir != null ? IO.relativePath(resDir, outputDir) : "gifs");
		vars.put("stylePath", resDir != null ? IO.relativePath(resDir, outputDir) + '/' + "styles.css" : "styles.css");
		return vars;
	}

	/**
	 * Relies on imagesPerIndex, which createFolderVars sets, so that must run first for the same
	 * folder.
	 */
	private void makeIndexPages(AlbumObject folder, File outputDir, AlbumObject visibleObjects[], Scope folderVars) throws IOException, ElementException, ScriptException {
		File imageDir = folder.getFile();

		int totalIndexes = (int) Math.ceil(((double) visibleObjects.length / imagesPerIndex));
		if (totalIndexes == 0)
			totalIndexes = 1;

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
			// Objects left for this page, capped at imagesPerIndex. With 50 objects and 24 per
			// page this is 24, 24, 2, and currentRows for the last page is ceil(2/6) = 1.
			indexImageCount = Math.min(imagesPerIndex, visibleObjects.length - indexNum * imagesPerIndex);
			indexVariables.put("indexImageCount", indexImageCount);
			currentRows = (int) Math.ceil((double) indexImageCount / cols);
			indexVariables.put("currentRows", currentRows);
			// Page numbers and page links are only set for multi-page folders. indexNum is shown
			// 1-based.
			if (totalIndexes > 1) {
				indexVariables.put("indexNum", indexNum + 1);
				indexVariables.put("totalIndexes", totalIndexes);
				if (indexNum > 0)
					indexVariables.put("previousIndexPage", encode(pageNamer.getIndexName(imageDir, indexNum - 1)));
				if (indexNum < totalIndexes - 1)
					indexVariables.put("nextIndexPage", encode(pageNamer.getIndexName(imageDir, indexNum + 1)));
			}
			// Each object's scope is re-parented to this page's scope. imageNum counts from 1
			// across the whole folder, not per page.
			for (int i = indexNum * imagesPerIndex; i < visibleObjects.length && i < imagesPerIndex * (indexNum + 1); i++) {
				Scope locals = visibleObjects[i].getVars();
				locals.setOuter(indexVariables);
				locals.put("imageNum", i + 1);
			}
			String indexContent = parser.parseElements(indexTemplate, indexVariables);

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
					
					TemplateParser rssParser = parser;
					// The RSS template is always parsed as BeanShell. A temporary parser gets the
					// same global and folder scopes, which are left again after parsing.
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
				// With media RSS off, an album.rss left from an earlier run is removed.
				new File(outputDir, "album.rss").delete();
			}
			indexNum++;
		}
	}

	private String injectMediaRssCode(String template, boolean slide) {
		String path = slide ? "../" : "";
		path += "album.rss";

		// XHTML pages need the self-closing form.
		String injectCode = "<link rel=\"alternate\" href=\"" + path + "\" type=\"application/rss+xml\"" + (isXHTML(template) ? "/>" : ">");

		// The link goes before the first </head> in either all-lower or all-upper case. MAX_VALUE
		// marks a missing tag so min picks the one found. Without a head tag the page is
		// unchanged.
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

	private String injectWidgetCode(String template, String pageType, String rootPath) {
		String injectCode = getWidgetInjectionCode(pageType, rootPath);

		int lowerCaseBodyIndex = template.lastIndexOf("</body>");
		int upperCaseBodyIndex = template.lastIndexOf("</BODY>");
		// Widget code goes before the last </body>. A tag at position 0, or none at all, leaves
		// the page unchanged.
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
	 * With tags, emits a container div and script markup. Without, emits plain JavaScript that
	 * builds the container at runtime and loads the loader script asynchronously. Either way the
	 * loader uses the page's own protocol.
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
		// A user id of -1 means no user id, so the GUID is sent instead.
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

}
