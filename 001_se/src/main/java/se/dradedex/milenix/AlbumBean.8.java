package se.dradedex.milenix;

import bsh.BshScriptEngine;
import bsh.EvalError;
import bsh.Interpreter;
import bsh.Primitive;
import bsh.UtilEvalError;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.Scope;
import se.dradedex.util.Stopwatch;

/**
 * JavaBeans-family class, more or less.
 */
@SuppressWarnings("unchecked")
public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {
    public static enum CreditText {
        credit1, credit2, credit3, credit4,
        credit5, credit6, credit7, credit8,
        credit9, credit10, credit11, credit12;
        @Override
        public String toString() {
            // Display text is looked up under "ui." plus the constant's name, for example
            // "ui.credit3".
            return Msg.get("ui." + name());
        }
    }

   Object using;

   private String scalingMethod = "ScaleSmooth";
    private boolean acceleratedScaling = true;
   private boolean urlEncode = true;

    // The current skin
    private String skin = "Tiger";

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

    // Keeping track of the currently selected account profile
    private String accountProfileName = "";

    private String remoteDirectory = "album";

    // Options affecting page file listing
    private boolean reverseOrder;
    private String characterEncoding;
    private String textEncoding;
    private boolean writeUTF8 = true;
    private boolean directoriesFirst = true;
    private String ignorePattern = "\\..*"; // Ignore file names starting with a dot
    private String includePattern = ""; // Include all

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

    // The current skin dir
    public File skinDir = cfg.chainedSkinsDir.getFile(skin);
    private AlbumObjectFactory factory;

    private boolean searchEngineFriendlyNames;

    private boolean webSafeNames = true;

    private boolean chainDirectories = false;

    private CreditText creditText;

    private Interpreter interpreter;

    private ImageProcessor imageProcessor = new StandardImageProcessor();

    private URLClassLoader classLoader;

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
     * Picked once and then kept, so repeated calls agree. Math.random() is below 1, which keeps
     * the index within 0 to 11.
     */
    public CreditText getCreditText() {
        if (creditText == null) {
            creditText = CreditText.values()[(int)(Math.random()*CreditText.values().length)];
        }
        return creditText;
    }

    public void setPageExtension(String newPageExtension) {
        // The dot check runs before trimming, and a null argument throws NullPointerException.
        // "html" is rejected, and " .php " is stored as ".php".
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
        // The given map becomes the live user variables and is converted in place. String values
        // are typed only when the skin has an onload script, so without one they stay strings.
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
        // The processor is rebuilt whenever its kind no longer matches the configured video
        // support. Settings held by the old processor are not carried over by this method. Callers
        // should therefore read and write video settings through this getter rather than keep a
        // reference.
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
        // Variables named by the skin model get the model's field types. Only the remaining ones
        // are guessed from their text. The model class name comes from the skin's "skinModel"
        // property and defaults to "SkinModel". The map is converted in place before it becomes
        // the current skin variables.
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

    /**
     * Prints each loader up to the bootstrap loader, listing the URLs of any URLClassLoader along
     * the way.
     */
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
     * Loads a skin class from the skin class loader, creating that loader on first use. If that
     * fails, it evaluates the class's .java source with BeanShell. Source is only evaluated when
     * BeanShell does not already know the class, so repeated calls reuse the earlier definition.
     * With no source resource, the original ClassNotFoundException is rethrown. Script errors
     * surface as RuntimeException.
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
                // The class manager is asked first so that a class already evaluated is not
                // defined a second time.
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
     * An unloadable model class yields an empty set, so every skin variable then goes through
     * interpretDataType instead. Instantiating the model gives each field its declared default,
     * which is what the typing below relies on.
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
     * Copies values between a variable map and the public fields of a template object, in both
     * directions. Every public field whose name does not start with "_bsh" is considered. The
     * returned set names every field that was written back into the map.
     */
    Set<String> setDataTypes(Map vars, Object template, boolean includeDefaults) {
        String name = null;
        Set<String> names = new HashSet<String>();
        try {
            Class modelClass = template.getClass();

            for (Field f: modelClass.getFields()) {
                name = f.getName();
                // Fields with this prefix are never treated as skin variables.
                if (name.startsWith("_bsh")) continue;
                if (vars.containsKey(name)) {
                    Object value = vars.get(name);
                    Class currentType = value.getClass();
                    Class modelType = f.getType();
                    // When the map already holds the field's exact type, the value is used as is
                    // without any parsing.
                    if (currentType.equals(modelType)) {
                        f.set(template, value);
                    }
                    else {
                        try {
                            String stringValue = value.toString();
                            // An empty string leaves the template's default untouched. Parse
                            // failures (NumberFormatException is an IllegalArgumentException, as
                            // is a bad enum name) are logged below and the default is kept too. A
                            // boxed field type such as Integer has no branch here, so a String
                            // value for it is also replaced by the default. Boolean fields turn
                            // anything but "true" (any case) into false. Character fields take
                            // only the first character.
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
                // The field's final value, converted or default, replaces the map entry, so the
                // map ends up holding typed values. A null field becomes "". With includeDefaults,
                // fields missing from the map are added too.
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
        BeanBinder.setProperties(this, props);

        // Incoming properties override existing skin variables with the same name. Bean properties
        // are bound first, so the skin lookup in setSkinVariables sees the new settings.
        Map sv = new HashMap(skinVariables); // Since we modify the
        // elements we use a shallow clone
        sv.putAll(MileNixUtilities.getSkinVariables(props));

        setSkinVariables(sv);

        // Unlike skin variables, the current user variable map itself is extended and passed back.
        Map uv = getUserVariables();
        uv.putAll(MileNixUtilities.getUserVariables(props));

        setUserVariables(uv);
    }

    /**
     * Guesses a type for a raw string value. "\"abc\"" gives abc: the first and last characters
     * are dropped once the first is a quote, whatever the last one is. "true" and "false" give
     * Booleans, and "42" gives Integer 42. "2.5" gives Double 2.5, but "1.50" and "1e3" stay
     * strings because Double.toString would not reproduce them ("1.5", "1000.0"). That keeps
     * values like version numbers intact.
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
        // Stored with forward slashes, so "a\b " becomes "a/b".
        remoteDirectory = newRemoteDirectory.trim().replace('\\', '/');
    }

    public String getRemoteDirectory() {
        return remoteDirectory;
    }

    public void setAccountProfileName(String newAccountProfileName) {
        String oldName = accountProfileName;
        accountProfileName = newAccountProfileName;
        // Listeners receive both the old and the new profile name.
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
        // Also published as a JVM-wide system property, so code without a reference to this bean
        // sees it, and every bean in the process shares it. System.setProperty throws
        // NullPointerException for a null value.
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
     * Only the six standard numeric wrapper classes and Boolean are wrapped; any other Number, and
     * Character, passes through unchanged.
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
     * Stops at the first variable BeanShell rejects; variables bound before it stay bound.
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
     * BeanShell engines receive numbers and booleans wrapped as bsh.Primitive, while other engines
     * get the plain objects. Names containing a dot are never bound.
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
     * Binds every variable of the innermost scope in the engine's ENGINE_SCOPE, shadowing any
     * same-named binding until popVars.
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
     * Undoes pushVars for one scope. Each inner name gets back the outer scope's value, or is
     * unbound when the outer scope lacks it. Returns the outer scope so the caller can keep
     * unwinding. Names containing a dot were never pushed and are skipped here too.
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
        // Built once, on first use. Later changes to the naming flags do not replace it. Because
        // urlEncode starts true, the web safe factory is chosen only when urlEncode is false.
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
            // All image work is delegated, together with the shared counter, so several tasks can
            // split the same objects.
            imageProcessor.processImages(AlbumBean.this, counter, dir, outputDir, objects);
            return null;
        }
    }

    /**
     * Collects the expression, its invocation count and the accumulated time spent evaluating it.
     */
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
     * Thread-safe index source for tasks that split an array between them. next() returns the
     * current value and then advances it, so the first call returns startValue.
     */
    public static class Counter {
        private AtomicInteger x;

        public Counter(int startValue) {
            x = new AtomicInteger(startValue);
        }

        public int value() {
            return x.get();
        }

        public int next() {
            return x.getAndIncrement();
        }
    }
}
