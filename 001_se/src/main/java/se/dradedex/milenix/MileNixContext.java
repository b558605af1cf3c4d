package se.dradedex.milenix;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import se.dradedex.explorer.MileNixExplorer;

/**
 * The instances that belong to the running program: the main window (none in command-line mode),
 * its explorer, the current engine and album object factory, the licence manager and the context
 * handed to plug-ins. Setting a new engine fires the property "engine".
 */
public class MileNixContext {

    private static MileNixContext instance;

    static {
        // The engine reads and writes text files in this encoding. It starts as the platform's,
        // unless that is plain ASCII (a POSIX "C" locale), which would garble any other letter.
        if (System.getProperty("milenix.file.encoding") == null) {
            String encoding = System.getProperty("file.encoding", "UTF-8");
            try {
                if (Charset.forName(encoding).equals(StandardCharsets.US_ASCII)) {
                    encoding = "UTF-8";
                }
            } catch (IllegalArgumentException ex) {
                encoding = "UTF-8";
            }
            System.setProperty("milenix.file.encoding", encoding);
        }
    }

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private final PluginContext pluginContext = new PluginContext(this);
    private MileNixFrame frame;
    private AlbumBean engine;
    private AlbumObjectFactory albumObjectfactory;
    private LicenseManager licenseManager;

    private MileNixContext() {
    }

    public static synchronized MileNixContext getInstance() {
        if (instance == null) {
            instance = new MileNixContext();
        }
        return instance;
    }

    /**
     * The context of the given main window; called by the window as it is created.
     */
    public static synchronized MileNixContext getInstance(MileNixFrame frame) {
        getInstance().frame = frame;
        return instance;
    }

    /** The main window, or null in command-line mode. */
    public MileNixFrame getFrame() {
        return frame;
    }

    public MileNixExplorer getExplorer() {
        return frame != null ? frame.albumExplorer : null;
    }

    public AlbumBean getEngine() {
        return engine;
    }

    public void setEngine(AlbumBean engine) {
        AlbumBean old = this.engine;
        this.engine = engine;
        changeSupport.firePropertyChange("engine", old, engine);
    }

    public AlbumObjectFactory getAlbumObjectfactory() {
        return albumObjectfactory;
    }

    public void setAlbumObjectfactory(AlbumObjectFactory albumObjectfactory) {
        this.albumObjectfactory = albumObjectfactory;
    }

    public synchronized LicenseManager getLicenseManager() {
        if (licenseManager == null) {
            licenseManager = new LicenseManagerImpl();
        }
        return licenseManager;
    }

    public PluginContext getPluginContext() {
        return pluginContext;
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }
}
