/*
 * Keeps a key/value metadata map for one album object and persists it as an XMLEncoder-written map
 * in a ".info" file that getPropertyFile places next to the object. Construction loads the file.
 * get, containsKey, keySet and loadUI reload it whenever the engine's skin differs from the last
 * one seen, and every load passes the map through engine.setDataTypes with the skin's slide model.
 * put and remove change memory only. store and save write the map with skin defaults stripped,
 * then fire a "properties" event to listeners. getInstance shares one instance per root folder
 * through a weak cache and builds a new one for every other object.
 */
package se.dradedex.milenix;

import java.beans.ExceptionListener;
import java.beans.PropertyChangeListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.netbeans.editor.WeakPropertyChangeSupport;

import se.dradedex.io.RenamedFile;
import se.dradedex.milenix.io.VirtualDirectory;
import se.dradedex.util.Debug;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.MapBinder;

/**
 * Properties manager for album objects. 
 * Stores metadata for a folder or file, both meta data set by the user and
 * internal mileNix data.
 * 
 */
@SuppressWarnings("unchecked")
public class AlbumObjectProperties {

    /**
     * Keys of the metadata map; these strings are also the keys written into the XML file.
     */
    public static final String TITLE = "title";
    public static final String TAGS = "tags";
    public static final String RATING = "rating";
    public static final String FLAG = "flag";
    public static final String KEYWORDS = "keywords";
    public static final String FILTER_LIST = "filterList";
    public static final String INCLUDE_ORIGINAL = "includeOriginal";
    public static final String USE_ORIGINAL = "useOriginal";
    public static final String HIDDEN = "hidden";
    
    public static final String ORIGINAL_PATH = "originalPath";

    public static final String IMAGE_SETTINGS_HASH = "imageSettingsHash";
    public static final String VIDEO_SETTINGS_HASH = "videoSettingsHash";
    public static final String SETTINGS_HASH = "settingsHash";
    public static final String PROJECT_SETTINGS = "projectSettings";
    
    public static final String CREATED_DATE = "createdDate";
    public static final String LAST_MADE_DATE = "lastMadeDate"; 
    public static final String FIRST_PUBLISHED_DATE = "firstPublishedDate";
    public static final String LAST_PUBLISHED_DATE = "lastPublishedDate";
    public static final String REMOTE_PATH = "remotePath";
    public static final String ACCOUNT_PROFILE_NAME = "accountProfileName";
    public static final String ALBUM_URL = "albumURL";

    public static final String WIDGETS =  "widgets";
    public static final String WIDGETS_LOCAL_CHANGE =  "widgetsLocalChange";

    public static final String ALBUM_ID = "albumId";
    public static final String ORIENTATION = "orientation";

    public static final String VIDEO_DURATION = "videoDuration";
    public static final String VIDEO_POSITION = "videoPosition";
    public static final String VIDEO_FPS = "videoFPS";
    public static final String VIDEO_WIDTH = "videoWidth";
    public static final String VIDEO_HEIGHT = "videoHeight";
    public static final String VIDEO_CLIP_START = "videoClipStart";
    public static final String VIDEO_CLIP_LENGTH = "videoClipLength";
    public static final String USES_FFMPEG_VIDEO = "ffmpegVideo";
    public static final String IMAGE_LINKING = "imageLinking";

    /**
     * For a file this is appended to its name ("a.jpg.info"); for a directory the property file is
     * named just this, inside ".milenix".
     */
    public static final String FILE_EXTENSION = ".info";

    public static final String TRANSFORMER = "transformer";
    public static final String LAST_TRANSFORMER = "lastTransformer";
    public static final String INBOX_USER_NAME = "inboxUserName";
    public static final String COLLABORATIVE_FROM = "from";
    public static final String CONTRIBUTORS = "contributors";
    public static final String LAST_FETCHED_DATE = "lastFetchedDate";
    public static final String LAST_OPENED_DATE = "lastOpenedDate";
    public static final String IMAGE_READ_PARAM = "imageReadParam";
    public static final String IMAGE_URI = "imageURI";

    public static final String FIRST_CAMERA_DATE = "firstCameraDate";
    public static final String LAST_CAMERA_DATE = "lastCameraDate";
    public static final String CAMERA_DATES_UPDATED_DATE = "cameraDatesUpdatedDate";

    /**
     * Used only when ao is null, that is, for instances built from a plain File.
     */
    private File file;
    private AlbumObject ao;
    /**
     * Replaced wholesale by load when the property file is read, so references to the old map held
     * elsewhere stop seeing updates.
     */
    private Map<String, Object> props = new HashMap<String, Object>();
    private WeakPropertyChangeSupport changeSupport;
    /**
     * Starts null, so the first read after construction reloads the file even though init already
     * loaded it.
     */
    private String lastSkin;

    // Weak hash map to store only one instance of each root folder metadata
    private static WeakHashMap<File, AlbumObjectProperties> instances = new WeakHashMap<File, AlbumObjectProperties>();

    /**
     * Keeps only entries that differ from the defaults; e.g. map {rating=0, title=A} with defaults
     * {rating=0} gives {title=A}. A null value is dropped only when defaults maps the same key to
     * null, and a key missing from defaults is always kept.
     */
    private static Map<String, Object> stripDefaults(Map<String, Object> map, Map<String, Object> defaults) {
	Map<String, Object> stripped = new HashMap<String, Object>();
	for (Map.Entry<String, Object> e : map.entrySet()) {
	    Object val = e.getValue();
	    if (!(val != null ? val.equals(defaults.get(e.getKey())) : defaults.containsKey(e.getKey()) && defaults.get(e.getKey()) == null)) {
		stripped.put(e.getKey(), val);
	    }
	}
	return stripped;
    }

    /**
     * Wrapper class for persistent properties that should not be shown to the
     * user directly (e.g. a properties for life cycle management)
     */
    public static class HiddenProperty {

	/**
	 * The public no-arg constructor and getter/setter pair let XMLEncoder and XMLDecoder persist
	 * the wrapper as a bean.
	 */
	private Object property;

	public HiddenProperty() {
	}

	public HiddenProperty(Object property) {
	    this.property = property;
	}

	public Object getProperty() {
	    return property;
	}

	public void setProperty(Object property) {
	    this.property = property;
	}
    }

    /**
     * Only parentless folders (album roots) go into the cache. If another thread cached the same
     * root between the unlocked lookup and the locked insert, the cached instance wins and the one
     * just built is discarded. Entries drop out once the File key is no longer reachable
     * elsewhere.
     */
    public static AlbumObjectProperties getInstance(AlbumObject ao) {
	AlbumObjectProperties props;
	synchronized (AlbumObjectProperties.class) {
	    props = instances.get(ao.getFile());
	}
	if (props == null) {
	    props = new AlbumObjectProperties(ao);
	    if (ao.getParent() == null && ao.isFolder()) {
		synchronized (AlbumObjectProperties.class) {
		    if (!instances.containsKey(ao.getFile())) {
			instances.put(ao.getFile(), props);
		    } else {
			props = instances.get(ao.getFile());
		    }
		}
	    }
	}
	return props;
    }

    private AlbumObjectProperties(AlbumObject ao) {
	this.ao = ao;
	init();
    }

    public AlbumObjectProperties(File f) {
	this.file = f;
	init();
    }

    @Override
    public String toString() {
	return props.toString();
    }

    /**
     * A null listener is ignored, and the support object is created on first registration.
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
	if (listener == null) {
	    return;
	}
	if (changeSupport == null) {
	    changeSupport = new WeakPropertyChangeSupport();
	}
	changeSupport.addPropertyChangeListener(listener);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
	if (listener == null || changeSupport == null) {
	    return;
	}
	changeSupport.removePropertyChangeListener(listener);
    }

    public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
	if (listener == null) {
	    return;
	}
	if (changeSupport == null) {
	    changeSupport = new WeakPropertyChangeSupport();
	}
	changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Does nothing until some listener has been added.
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
	if (changeSupport == null) {
	    return;
	}
	changeSupport.firePropertyChange(this, propertyName, oldValue, newValue);
    }

    /**
     * Reloading replaces the map whenever the file can be read, so puts not yet stored are lost
     * when the skin changes.
     */
    private void ensureClean() {
	String currentSkin = MileNixContext.getInstance().getEngine().getSkin();
	if (!currentSkin.equals(lastSkin)) {
	    load();
	    lastSkin = currentSkin;
	}
    }

    /**
     * When load returns false (no file, or a read error) and the object is a directory, the title
     * from the folder properties is copied in and saved at once with a fresh modification time. An
     * IOException leaves the map as load left it.
     */
    private void init() {
	if (!load() && getAOFile().isDirectory()) {
	    try {
		// Fallback if no properties found, import title from folder properties
		Map<String, Object> fp = AlbumBean.getFolderProperties(getAOFile());
		Object title = fp.get(TITLE);
		if (title != null) {
		    props.put(TITLE, title);
		    save(false);
		}
	    } catch (IOException ioex) {
	    }
	}
    }

    /**
     * Hidden values are unwrapped here, so callers get the stored value; containsKey still reports
     * hidden keys, although keySet leaves them out.
     */
    public Object get(String key) {
	ensureClean();
	Object property = props.get(key);
	if (property != null && property instanceof HiddenProperty) {
	    property = ((HiddenProperty) property).getProperty();
	}
	return property;
    }

    /**
     * A missing key or a null value yields def; e.g. get(RATING, 0) on an unset rating returns 0.
     * The cast is unchecked, so a value of another type fails only where the caller uses it.
     */
    public <T> T get(String key, T def) {
	Object res = get(key);
	if (res == null) {
	    res = def;
	}
	return (T) res;
    }

    /**
     * An empty String deletes the key and returns its previous value. Nothing is saved or reloaded
     * here. putHidden values are never removed this way, because the wrapper is not a String.
     */
    public Object put(String key, Object value) {
	if (value instanceof String && value.toString().length() == 0) {
	    return props.remove(key);
	} else {
	    return props.put(key, value);
	}
    }

    public Object putHidden(String key, Object value) {
	return put(key, new HiddenProperty(value));
    }

    public Object remove(String key) {
	return props.remove(key);
    }

    public boolean containsKey(String key) {
	ensureClean();
	return props.containsKey(key);
    }

    /**
     * Lists all properties, excluding hidden ones
     */
    public Set<String> keySet() {
	// Returns a new set, so changes to it do not touch the map.
	ensureClean();
	HashSet<String> keys = new HashSet<String>();
	for (Map.Entry<String, Object> e : props.entrySet()) {
	    if (e.getValue() instanceof HiddenProperty) {
		continue;
	    }
	    keys.add(e.getKey());
	}
	return keys;
    }

    /**
     * Returns false only when the output stream cannot be opened; encoding errors are logged
     * through the encoder's listener and still count as success.
     */
    public boolean save(boolean preserveLastModified) {
	try {
	    store(preserveLastModified);
	} catch (FileNotFoundException ex) {
	    return false;
	}
	return true;
    }

    /**
     * Virtual directories are skipped entirely, and no event is fired for them.
     */
    public void store(boolean preserveLastModified) throws FileNotFoundException {
	if (ao != null && ao.getFile() instanceof VirtualDirectory) {
	    return;
	}
	File f = getFile();
	// mkdir creates only the last path level (e.g. ".milenix"); the folder above it must already
	// exist.
	f.getParentFile().mkdir();
	if (ao != null && ao.getParent() != null) {
	    ((AlbumObjectImpl) ao.getParent()).markAsClean();
	}
	// Defaults are rebuilt on every store from the current skin's slide model, so which entries
	// count as default follows the skin.
	Map<String, Object> defaults = new HashMap<String, Object>();
	AlbumBean engine = MileNixContext.getInstance().getEngine();
	engine.setDataTypes(defaults, engine.getSkinProperties().getProperty("slideModel", "SlideModel"));
	Map<String, Object> toSave = stripDefaults(props, defaults);
	// With nothing left to save, the property file is removed, and the album object's own file is
	// stamped with the current time instead.
	if (toSave.isEmpty()) {
	    f.delete();
	    // Force last modified to be set to now
	    getAOFile().setLastModified(new Date().getTime());
	} else {
	    // The time is read before the file is overwritten; it is 0 for a missing file, which skips
	    // the restore below.
	    long lastModified = preserveLastModified ? f.lastModified() : 0;
	    XMLEncoder e = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(f)));
	    e.setExceptionListener(new ExceptionListener() {
		@Override
		public void exceptionThrown(Exception e) {
		    Debug.logErr(e);
		}
	    });
	    e.writeObject(toSave);
	    e.close();
	    if (preserveLastModified && lastModified > 0) {
		f.setLastModified(lastModified);
	    }
	}
	// Listeners get one generic "properties" event with null values, not one event per key.
	firePropertyChange("properties", null, null);
    }

    public void store() throws FileNotFoundException {
	store(true);
    }

    public boolean save() {
	return save(true);
    }

    /**
     * Returns true only when the file was decoded. Decoder element errors are swallowed by the
     * empty listener; a RuntimeException from readObject is printed and leaves the previous map in
     * place. Both paths still apply setDataTypes, so the map is prepared for the skin whether or
     * not the file was read.
     */
    private boolean load() {
	File f = getFile();
	if (f.exists()) {
	    try {
		XMLDecoder d = new XMLDecoder(new BufferedInputStream(new FileInputStream(f)));
		try {
		    d.setExceptionListener(new ExceptionListener() {
			@Override
			public void exceptionThrown(Exception e) {
			}
		    });
		    props = (Map<String, Object>) d.readObject();
		} finally {
		    d.close();
		}
		synchronized (props) {
		    AlbumBean engine = MileNixContext.getInstance().getEngine();
		    engine.setDataTypes(props, engine.getSkinProperties().getProperty("slideModel", "SlideModel"));
		}
		return true;
	    } catch (FileNotFoundException e) {
		// Ignore, will be created upon writing of metadata
	    } catch (RuntimeException ex) {
                System.err.println("Error reading xml metadata from "+f+": "+ex);
                ex.printStackTrace(System.err);
            }
	}
	synchronized (props) {
	    AlbumBean engine = MileNixContext.getInstance().getEngine();
	    engine.setDataTypes(props, engine.getSkinProperties().getProperty("slideModel", "SlideModel"));
	}
	return false;
    }

    public File getFile() {
	return getPropertyFile(getAOFile());
    }

    private File getAOFile() {
	if (ao != null) {
	    return ao.getFile();
	} else {
	    return file;
	}
    }

    /**
     * Renamed files resolve to their target first. Example: directory /a/trip gives
     * /a/trip/.milenix/.info, and file x.jpg gives x.jpg.info inside the folder that
     * AlbumObjectImpl.getMileNixFolder returns for it.
     */
    public static File getPropertyFile(File f) {
	if (f instanceof RenamedFile) {
	    // Write to target, not source!
	    f = ((RenamedFile) f).getTarget();
	}
	if (f.isDirectory()) {
	    File dir = new File(f, ".milenix");
	    return new File(dir, FILE_EXTENSION);
	} else {
	    return new File(AlbumObjectImpl.getMileNixFolder(f), f.getName() + FILE_EXTENSION);
	}
    }

    public void loadUI(JComponentHolder ui) {
	ensureClean();
	MapBinder.syncUI(props, ui);
    }

    /**
     * The snapshot copy is taken before the UI values are merged in. Keys missing from the UI map
     * stay as they were, and the file is written, without keeping its old modification time, only
     * when the merged map differs.
     */
    public void saveUI(JComponentHolder ui) throws FileNotFoundException {
	Map<String, Object> oldProps = new HashMap<String, Object>();
	oldProps.putAll(this.props);
	Map<String, Object> newProps = MapBinder.getMap(ui);
	props.putAll(newProps);
	if (!props.equals(oldProps)) {
	    save(false);
	}
    }
}
