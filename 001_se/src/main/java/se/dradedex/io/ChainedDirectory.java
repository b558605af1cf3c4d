package se.dradedex.io;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of a File to provide combination of two directories,
 * a foreground directory and a background directory.
 * 
 * Display of files is provided using listFiles with a supplied FileFilter, or the 
 * listFiles function without parameters.
 * 
 * To get access to one specific file (in the foreground and background directories
 * in one coherent hirarchy), use the getFile method.
 *
 */
public class ChainedDirectory extends File implements Serializable {
  
  /**
   * Consulted only when a name exists in both layers; returning true picks the background file.
   */
  public static interface Decider {
    public boolean useBackgroundFile(File backgroundFile, File foregroundFile);
  }
  
  private static class LastModifiedDecider implements Decider {

    /**
     * Only a strictly newer background file wins, so equal times keep the foreground file.
     */
    public boolean useBackgroundFile(File backgroundFile, File foregroundFile) {
      
      return backgroundFile.lastModified() > foregroundFile.lastModified();
    }
  }
  
  public static final Decider lastModifiedDecider = new LastModifiedDecider();

  private ChainedDirectory backgroundDir;
  private boolean sortFileList;
  private Decider decider;
  
  public boolean isSortFileList() {
    
    return sortFileList;
  }

  public void setSortFileList(boolean sortFileList) {
    
    this.sortFileList = sortFileList;
  }

  public ChainedDirectory(File dir) {
    
    super(dir.getAbsolutePath());
    if (dir == null) {
      throw new NullPointerException();
    }
  }
  
  public ChainedDirectory(File dir, ChainedDirectory backgroundDir) {
    
    this(dir, backgroundDir, null);
  }
  
  public ChainedDirectory(File dir, ChainedDirectory backgroundDir, Decider decider) {
    
    // Stores the absolute path, so a relative dir is fixed against the working directory at
    // construction.
    super(dir.getAbsolutePath());
    this.decider = decider;
    if (dir == null) {
      throw new NullPointerException();
    }
    this.backgroundDir = backgroundDir;
  }

  public File getDirectory() {

    return new File(getAbsolutePath());
  }
  
  public ChainedDirectory getBackgroundDirectory() {
    
    return backgroundDir;
  }
  
  /**
   * Finds the file with the given name, looking first in the foreground File, 
   * and then in the background File.
   * Files never merge in this function. If the foreground file doesn't exist, the
   * background file is returned; otherwise a decider object, if given, chooses
   * between them, and without a decider the foreground file is returned.
   * @param name
   * @return A reference to the file
   */
  public File getFile(String name) {
    // The background is itself chained, so lookups fall through every layer. A missing foreground
    // file yields the background result even if that does not exist either.
    File f = new File(this, name);
    if (backgroundDir != null) {
      File bgFile = backgroundDir.getFile(name);
      if (!f.exists() || decider != null && 
          bgFile.exists() && decider.useBackgroundFile(bgFile, f)) {
        return backgroundDir.getFile(name);
      } else {
        return f;
      }
    } else {
      return f;
    }
  }
  
  /** Returns all files in the two directories. Files never merge in this
   * function; when a name exists in both directories a decider object, if given,
   * chooses between them, and without a decider the foreground file is returned. */
  public File[] listFiles() {
    
    return listFiles((FileFilter)null);
  }

  /**
   * Sorting is case-sensitive by name. Without it the order is whatever the merge map yields.
   */
  public File[] listFiles(FileFilter filter) {
    
    File[] files = doListFiles(filter);
    if (sortFileList) {
      Arrays.sort(files, new Comparator<File>() {
        public int compare(File o1, File o2) {
          return o1.getName().compareTo(o2.getName());
        }
      });
    }
    return files;
  }
  
  private File[] doListFiles(FileFilter filter) {

    // An unlistable foreground directory counts as empty, so its background entries still appear.
    File[] files = super.listFiles(filter);
    if (files == null) files = new File[]{};
    if (backgroundDir != null) {
      File[] bgfiles = backgroundDir.listFiles(filter);
      // Entries are merged by name. A background entry replaces a foreground one only when the
      // decider prefers it.
      Map<String, File> allfiles = new HashMap<String, File>();
      for (int i=0; i<files.length; i++) allfiles.put(files[i].getName(), files[i]);
      for (int i=0; i<bgfiles.length; i++) {
        if (!allfiles.containsKey(bgfiles[i].getName()) || 
            decider != null && decider.useBackgroundFile(bgfiles[i], allfiles.get(bgfiles[i].getName()))) 
          allfiles.put(bgfiles[i].getName(), bgfiles[i]);
      }
      return allfiles.values().toArray(new File[]{});
    } else return files;
  }
  
}
