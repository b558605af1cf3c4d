package se.dradedex.milenix;
import bsh.EvalError;
import bsh.Interpreter;
import bsh.NameSpace;

import com.adobe.xmp.XMPException;
import com.drew.metadata.MetadataException;
import java.awt.Dimension;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.swing.JComponent;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.structure.MirrorTransformer;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.util.FileFilters;
import se.dradedex.util.FormattedDate;
import se.dradedex.util.IO;
import se.dradedex.util.Orientation;
import se.dradedex.util.Scope;
import se.dradedex.util.ScriptExceptions;
import se.dradedex.util.annotations.Unbound;

public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {
    private boolean smartMake;
    private final Config cfg = Config.getConfig();
    Scope globalVariables;
    Map<File, Scope> fileVariables;
    private int cpuCores = calculateDefaultThreads();
    private Set<String> contributors = new HashSet<String>();
    private MileNixContext context;
    private boolean subdirs = true;
    private String indexPageName = "index";
    private String framesetPageName;
    private boolean metaData = true;
    private boolean frames;
    private DateFormat df = new SimpleDateFormat();
    public File skinDir = cfg.chainedSkinsDir.getFile(skin);
    private File rootImageDir;
    transient AlbumObject root;
    File rootOutputDir;
    Dimension hiResDim = new Dimension(2048, 2048);
    private ChainedObjects chainedObjects = null;
    private SkinProperties skinProperties = new SkinProperties(skinDir);
    private Object slideModel;
    
    ExecutorService threadPool = null;
    
    Scope indexVariables;
    ScriptEnginePool scriptEnginePool;

    private ScriptLanguage scriptLanguage = ScriptLanguage.BEANSHELL;

    
    TemplateParser parser;
    private long lastMadeDate;
    private String imageSettingsHash;
    private String lastImageSettingsHash;
    private String videoSettingsHash;
    private String lastVideoSettingsHash;
    
    AlbumObject[] currentObjects;
    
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
     * Basic atomic counter class for integers
     */
    public static class Counter {
    	private AtomicInteger x;
    	
    	public Counter(int startValue) {
    		x = new AtomicInteger(startValue);
    	}
    	
    	public int value() {
    		return x.get();
    	}
    	
    	/**
    	 * Increases the counter by one and returns the old value.
    	 * @return The next available value
    	 */
    	public int next() {
    		return x.getAndIncrement();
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
        try {
            // Vars that are already present mean the object was registered before, and returning
            // keeps that earlier scope rather than replacing it.
            if (((AlbumObjectImpl) ao).peekVars() != null) {
                return;
            }
            File file = ao.getFile();
            // The object's scope has globalVariables as its parent.
            Scope vars = new Scope(globalVariables);
            
            // fileVariables is filled only in compatibility mode; otherwise the scope lives only
            // on the album object.
            if (Config.getConfig().isCompatibilityMode() || skinProperties.isCompatibilityMode()) {
            	fileVariables.put(file, vars);
            }
            
            ao.setVars(vars);
            vars.put("currentObject", ao);
            vars.put("current", vars);
            
            String pageType;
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
            VideoProcessor vp = getVideoProcessor();
            // For a supported video, the name is the original's when the original is included, and
            // otherwise the name of the converted output file.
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
            
            XmpManager xmp = ao.getXmpManager();
            if (xmp != null && ao.getCategory() == Category.image) {
                try {
                    String from = xmp.getMileNixProperty("from");
                    if (from != null) {
                        // contributors is a plain HashSet shared by all registering threads, so
                        // adds must hold this lock.
                        synchronized(this) {
                            contributors.add(from);
                        }
                    }
                } catch (XMPException e) {}
            }
            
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
                        // The ja:ui content must evaluate to a Class. That class is instantiated
                        // and handed the plugin context and the album object, depending on which
                        // interfaces it implements.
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
                	// The BeanShell error is rethrown as a ScriptException that keeps its source
                	// file and line number.
                	throw new ScriptException(e.getMessage(), e.getErrorSourceFile(), e.getErrorLineNumber());
                } catch (Exception ex) {
                    throw new RuntimeException("Custum UI scripting error", ex);
                }
            }
            ao.getRepresentingImageFile();
            addAlbumObjectProperties(ao, vars);
            
            // clipLength prefers the clip length and falls back to the full duration.
            if (vars.containsKey("videoDuration")) {    
                TimeCode videoDuration = (TimeCode) vars.get("videoDuration");
                TimeCode videoClipLength = (TimeCode) vars.get("videoClipLength");
                TimeCode clipLength = videoClipLength != null ? videoClipLength : videoDuration;
                vars.put("clipLength", clipLength.toShortString());
            }
            
            if (isSupportedImage(file) && metaData) {
                try {
                    addImageInfo(ao, vars);
                } catch(MetadataException ex) {
                    System.err.println(ex);
                } catch (ArrayIndexOutOfBoundsException ex) {
                    System.err.println(ex);
                }
            }

            Orientation orientation;
			try {
				orientation = ao.getOrientation();
	            vars.put("orientation", orientation);
			} catch (ArrayIndexOutOfBoundsException ex) {
				System.err.println(ex);
				orientation = Orientation.normal;
			}
            
            File representingFile = addImageLinks(ao, outputDir, outputDir, false);
            FileFilters.BasicImageInfo info = FileFilters.getBasicImageInfo(representingFile);
            int originalWidth = info.width;
            int originalHeight = info.height;
            vars.put("formatName", info.formatName);

            boolean rotated = false;
            if (orientation != null) {
                // A left or right orientation turns the image by 90 degrees, so the hi-res width
                // and height are swapped. If calcDimension yields 2048x1536, a left-rotated image
                // gets hiResWidth 1536 and hiResHeight 2048.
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
            	addFilteredImageSizes(ao, orientation);
            }

            // The buy link exists only when a mostphotosImageId property is set. The id fills the
            // site's URL pattern through MessageFormat.
            if (vars.containsKey("mostphotosImageId")) {
                vars.put("buyImageUrl",
                        MessageFormat.format(MileNixSite.getInstance().getBuyImageUrl(),
                        vars.get("mostphotosImageId").toString()));
            }
        } catch (RuntimeException ex) {
            // Any runtime failure is rethrown with the file path attached, so the log names the
            // object that failed.
            throw new RuntimeException("Error processing " + ao.getFile(), ex);
        }
    }

    /**
     * Stored properties are copied first, and the title then overrides them. Any Throwable is
     * ignored, so vars may stay partly filled. An empty title falls back to the folder name or to
     * the file's base name.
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
     * User variables are added after the built-in ones, so they override keys of the same name.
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

	private Collection<AlbumObject> registerVariables(AlbumObject[] objects, File outputDir) {
		Collection<AlbumObject> errorObjects = new ArrayList<AlbumObject>();

		Counter c = new Counter(0);
		List<Callable<Collection<AlbumObject>>> tasks = new ArrayList<Callable<Collection<AlbumObject>>>();
		// One task per cpuCores shares a single Counter, so objects are claimed dynamically rather
		// than split up front. If cpuCores is 0 there are no tasks and nothing gets registered.
		for (int i = 0; i < cpuCores; i++) {
			tasks.add(new RegisteringTask(c, objects, outputDir));
		}
		try {
			// invokeAll blocks until every task has finished, so all per-task error lists are
			// complete before they are merged.
			List<Future<Collection<AlbumObject>>> results = threadPool.invokeAll(tasks);
			for (Future<Collection<AlbumObject>> result : results) {
				errorObjects.addAll(result.get());
			}
		} catch (InterruptedException e) {
			// Interrupted, return the errors gathered so far
		} catch (ExecutionException ex) {
			// The cause is unwrapped so that callers see the task's own RuntimeException rather
			// than the executor wrapper.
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
        // Each call replaces globalVariables with a fresh scope, so results from earlier scripts
        // are dropped.
        Scope gv = new Scope();
         
        addGlobals(gv);
        globalVariables=gv;
        processScript(f, globalVariables);
    }
    
    public void processScript(File f, Map<String, Object> vars) throws IOException, ScriptException {
        // A missing script file is silently skipped.
        if (f.exists()) {
            String content = IO.readTextFile(f);
            ScriptLanguage lang = ScriptLanguage.extensionOf(IO.extensionOf(f));
            ScriptEngine scriptEngine = null;
            try {
				if (scriptEnginePool == null) {
				    initInterpreter();
				}
				
            	scriptEngine = scriptEnginePool.get(lang);
            	if (scriptEngine == null) {
            	    throw new RuntimeException("AAAAA it's null");
            	}
            	// Push and pop are paired, and the pop happens only when an engine was obtained.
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
    
    void processBeanShellFile(File f, Map vars) throws ElementException, IOException {
        if (f.exists()) {
            String content = IO.readTextFile(f);
            // Unlike processScript, this does not create the pool, so scriptEnginePool must
            // already be set.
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

    Object processExpression(String expr, ScriptEngine scriptEngine) throws ScriptException {
        Scope vars = new Scope(globalVariables);
        return processExpression(expr, vars, scriptEngine);
    }

    Object processExpression(String expr, Map<String, Object> vars, ScriptEngine scriptEngine) throws ScriptException {
    	setVars(vars, scriptEngine);
    	return doProcessExpression(expr, scriptEngine);
    }

    Object doProcessExpression(String expr, ScriptEngine scriptEngine) throws ScriptException {
        try {
        	return scriptEngine.eval(expr);
        } catch (ScriptException ex) {
        	// An abort raised inside a script is unwrapped so callers see the abort itself rather
        	// than a script error.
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
    
    private int countFiles(File dir, LinkedHashSet<File> visited) throws IOException {
    	int counter = 0;
    	
		// A link is resolved to its target before the cycle check, so a loop made through links is
		// still detected.
		if (dir instanceof LinkFile) {
		    dir = ((LinkFile) dir).getTarget();
		}
		// visited holds only the folders on the current recursion path. A folder reached twice
		// through separate branches is counted twice; only a folder that contains itself throws.
		if (visited.contains(dir)) {
			throw new CircularFolderReferenceException(dir, visited);
		}
		visited.add(dir);

        FileCollection fc = new FileCollection(this, dir);
        File[] filesDirs = fc.listFiles(new AlbumFileFilter(this));
        if (filesDirs == null) {
        	// The folder is removed from the path on every return, including an unreadable
        	// listing, so sibling branches can visit it again.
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
        		// Only subfolders that need processing are descended into, so unchanged subtrees
        		// add nothing to the count.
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
    
    public void init() throws IOException, OperationAbortedException, ScriptException {
    	prepareMakeAlbum(false);
    }
    
    @Unbound
    public boolean isDirty() {
    	try {
    		// init runs a full prepare pass first, so isDirty has side effects. An album that has
    		// never saved project settings always counts as dirty.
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

    private MakeResult makeAlbum(boolean doMake, boolean smart) throws IllegalArgumentException, IOException, OperationAbortedException, ElementException, ScriptException {
        smartMake = smart;
        boolean restart = false;
        boolean imageSettingsChanged = false;
        LicenseManager mgr = getLicenseManager();
        // Making is blocked only when the license is invalid and no trial days remain. The checks
        // run in order: version too old, then support expired, then trial expired.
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
        // An OperationRestartedException repeats the whole make from a fresh ProjectSettings. The
        // thread pool is shut down after every pass.
        do {
        	restart = false;
        	try {
				ProjectSettings projectSettings = new ProjectSettings(this);
	            scriptLanguage = resolveScriptLanguage(resolveScriptFile(skinDir, "init"));
				prepareMakeAlbum(doMake);
	            if (doMake) {
	                AlbumObjectProperties lastProps = root.getProperties();
	                // A value of 0 means the album has never been made.
	                lastMadeDate = lastProps.get("lastMadeDate", Long.valueOf(0L))
							.longValue();
					imageSettingsHash = getImageSettingsHash();
	                lastImageSettingsHash = lastProps.get("imageSettingsHash", "");
	                lastVideoSettingsHash = lastProps.get("videoSettingsHash", "");
	                videoSettingsHash = getVideoProcessor().getVideoSettingsHash();
	                imageSettingsChanged = !imageSettingsHash.equals(lastImageSettingsHash);
					// In smart mode, appending is switched on only when the image settings hash is
					// unchanged, so a change forces every image to be rebuilt.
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
	                // lastTransformer is made to follow transformer, and it is removed when no
	                // transformer is set. The file is saved only when the two differ.
	                if (!lastProps.get("transformer", MirrorTransformer.instance).equals(lastProps.get("lastTransformer", MirrorTransformer.instance))) {
	                	if (!lastProps.containsKey("transformer")) {
	                		lastProps.remove("lastTransformer");
	                	} else {
	                		lastProps.put("lastTransformer", lastProps.get("transformer"));
	                	}
	                	lastProps.save(true);
	                }
	                // With a frameset template, the index page is renamed, for example "index" to
	                // "index-frame", and framesetPageName takes "index". The finally block
	                // restores both.
	                File framesetFile = new File(skinDir, "frameset.htt");
	                if (framesetFile.exists()) {
	                    frames = true;
	                    framesetPageName = indexPageName;
	                    indexPageName = indexPageName + "-frame";
	                }
	                try {
	                    makeAlbumForFolder(root, rootOutputDir, 0);
	                    globalVariables.put("executedNormally", Boolean.valueOf(true));
	                } finally {
	                    if (frames) {
	                        frames = false;
	                        indexPageName = framesetPageName;
	                        framesetPageName = null;
	                    }
	                    processScript(resolveScriptFile(skinDir, "finally"), globalVariables);
	                    processScript(resolveScriptFile(cfg.progDir, "system/finally"), globalVariables);
	                    // executedNormally is set only after makeAlbumForFolder returns, so the
	                    // finally scripts always run but properties are saved only on success. The
	                    // identity test works because Boolean.valueOf(true) returns Boolean.TRUE.
	                    if (Boolean.TRUE == globalVariables.get("executedNormally")) {
	                        // The image settings hash is stored only after a full, non-appending
	                        // build, so an appended run never marks the image settings as current.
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
	                    // Per-make state is dropped so that a later make starts over and the
	                    // object tree can be collected.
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
        // This is true only when images were appended even though the image settings changed.
        // Smart mode never reports it, because a change there turns appending off.
        return new MakeResult( isAppendImages() && imageSettingsChanged );
    }


}
