/*
 * Ties a project file to the root album object of the image directory it names. The loading
 * constructor reads the project's properties lazily through MileNixUtilities.importProject,
 * requires a "directory" entry and builds the root through a factory. Equality and hashing use
 * only the project file. workStarted and workDone keep a count of running jobs, and
 * workingProperty follows it as "count above zero".
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;

import javax.swing.Icon;

import net.milenix.undo.UndoHandler;

public class AlbumProject {

    private File projectFile;
    private Properties props;
    private AlbumObject root;
    /**
     * Creation sequence number taken from addedCounter; only the loading constructor assigns it,
     * so other projects keep 0.
     */
    private int addedCount;
    private final IntegerProperty workersProperty = new SimpleIntegerProperty(0);
    /**
     * Bound in both constructors, so calling set on it directly throws; change it through
     * workStarted and workDone instead.
     */
    public final BooleanProperty workingProperty = new SimpleBooleanProperty();
    public final BooleanProperty newObjectsProperty = new SimpleBooleanProperty(false);
    Icon icon;
    AlbumObjectProperties cachedProperties;
    private static int addedCounter = 0;

    /**
     * All listed projects share one new AlbumBean-backed factory rather than the context's
     * factory. Unreadable entries are skipped, and they are reported only in debug mode.
     */
    public static List<AlbumProject> getRecentProjects() {
	ArrayList<AlbumProject> projects = new ArrayList<AlbumProject>();
	AlbumObjectFactory factory = new AlbumObjectFactory(new AlbumBean());
	factory.setUndoNotifier(UndoHandler.getInstance());
	for (File f : RecentProjectFiles.getInstance().getFiles()) {
	    try {
		projects.add(new AlbumProject(f, factory));
	    } catch (IOException ex) {
		if (Config.getConfig().isDebugMode()) {
		    System.err.println("Can't list album project " + f);
		}
	    }
	}
	return projects;
    }

    public AlbumProject(File projectFile) throws IOException {
	this(projectFile, MileNixContext.getInstance().getAlbumObjectfactory());
    }

    /**
     * The binding is set before the properties are read, so it is in place even when the
     * constructor throws for a file without a "directory" entry.
     */
    public AlbumProject(File projectFile, AlbumObjectFactory factory) throws IOException {
	this.projectFile = projectFile;
	workingProperty.bind(workersProperty.greaterThan(0));
	String directory = getProperties().getProperty("directory");
	if (directory == null) {
	    throw new IOException("Project file " + projectFile + " doesn't point to a valid mileNix project");
	}
	File imageDir = new File(directory);
	root = factory.createInstance(imageDir);
	addedCount = addedCounter++;
    }

    /**
     * A null file falls back to the frame's default project file; if that is also null, the given
     * root is dropped.
     */
    public AlbumProject(File projectFile, AlbumObject root) {
	if (projectFile == null) {
	    projectFile = MileNixFrame.defaultProjectFile;
	}
	this.projectFile = projectFile;
	workingProperty.bind(workersProperty.greaterThan(0));
	this.root = projectFile != null ? root : null;
    }

    /**
     * Read once and cached; later changes to the file on disk are not seen.
     */
    Properties getProperties() throws IOException {
	if (props == null) {
	    props = MileNixUtilities.importProject(projectFile);
	}
	return props;
    }

    public AlbumObject getRootFolder() {
	return root;
    }

    @Override
    public boolean equals(Object obj) {
	if (obj == null) {
	    return false;
	}
	if (getClass() != obj.getClass()) {
	    return false;
	}
	final AlbumProject other = (AlbumProject) obj;
	if (this.projectFile != other.projectFile && (this.projectFile == null || !this.projectFile.equals(other.projectFile))) {
	    return false;
	}
	return true;
    }

    @Override
    public int hashCode() {
	int hash = 3;
	hash = 29 * hash + (this.projectFile != null ? this.projectFile.hashCode() : 0);
	return hash;
    }

    /**
     * Uses the name of the folder holding the project file, resolved through the canonical path;
     * e.g. /photos/trip/milenix-settings.jap gives "trip".
     */
    public String getName() {
	if (projectFile == null) {
	    return Msg.get("newproject.defaultName");
	} else {
	    try {
		return new File(projectFile.getCanonicalPath()).getParentFile().getName();
	    }
	    catch (IOException ex) {
		return projectFile.getParentFile().getName();
	    }
	}
    }

    public int getAddedCount() {
	return addedCount;
    }

    /**
     * Two folder levels plus the file name unless it is the standard settings name; e.g.
     * /photos/trip/milenix-settings.jap gives "photos/trip" and /photos/trip/x.jap gives
     * "photos/trip/x.jap", using the platform separator.
     */
    public String getLongName() {
	if (projectFile == null) {
	    return Msg.get("newproject.defaultName");
	} else {
	    File parent = projectFile.getParentFile();
	    String longName = "";
	    String projectFileName = "";
	    if (!projectFile.getName().equals("milenix-settings.jap")) {
		projectFileName = File.separatorChar + projectFile.getName();
	    }
	    if (parent.getParentFile() == null) {
		longName += parent.getName() + projectFileName;
	    } else {
		longName += parent.getParentFile().getName() + File.separatorChar + parent.getName() + projectFileName;
	    }
	    return longName;
	}

    }

    public File getProjectFile() {
	return projectFile;
    }

    public void setProjectFile(File projectFile) {
	this.projectFile = projectFile;
    }

    public void setRootFolder(AlbumObject root) {
	this.root = root;
    }

    @Override
    public String toString() {
	return "Album project {" + (projectFile != null ? projectFile.getAbsolutePath() : null) + "}";
    }

    public synchronized void workStarted() {
	workersProperty.set(workersProperty.get() + 1);
    }

    /**
     * The count never goes below zero, so an extra workDone is ignored.
     */
    public synchronized void workDone() {
	if (workersProperty.get() > 0) {
	    workersProperty.set(workersProperty.get() - 1);
	}
    }
}
