package se.dradedex.io;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A File implementation that can cache some data.
 * When caching is enabled, the following methods, if used, will mean the
 * physical file is only checked once.
 * <ul>
 *   <li> lastModified
 *   <li> length
 *   <li> exists
 * </ul>
 * When caching is switched off, these methods are delegated to the super implementation.
 * The results of isDirectory and isSymbolicLink are always cached.
 */
public class CachedFile extends File implements Cached {

  private Boolean directory;
  private Boolean symbolicLink;
  private Long lastMod;
  private Long length;
  private Boolean exists;
  private boolean cacheing = true;
  
  private static Boolean _atleastJava7;
  
  /**
   * Creates a new CachedFile instance.
   * @param parent
   * @param child
   */
  public CachedFile(File parent, String child) {
    super(parent, child);
  }

  /**
   * Creates a new CachedFile instance.
   * @param parent
   * @param child
   */
  public CachedFile(String parent, String child) {
    super(parent, child);
  }

  /**
   * Creates a new CachedFile instance.
   * @param pathname
   */
  public CachedFile(String pathname) {
    super(pathname);
  }
  
  /**
   * Creates a new CachedFile instance based on the supplied standard File.
   * @param f
   */
  public CachedFile(File f) {
    super(f.getParentFile(), f.getName());
  }
  
  // package private for creating quickly based on listFiles
  CachedFile(File f, boolean directory, boolean symbolicLink, long lastMod, long length) {
    
    super(f.getParentFile(), f.getName());
    this.directory = directory;
    this.lastMod = lastMod;
    this.length = length;
    this.exists = true;
  }

  public boolean isCacheing() {
    return cacheing;
  }

  public void setCacheing(boolean cacheing) {
    this.cacheing = cacheing;
  }

  /*
   * (non-Javadoc)
   * @see java.io.File#isDirectory()
   */
  public boolean isDirectory() {
    
    if (directory == null) { directory = super.isDirectory(); }
    return directory;
  }
  
  public boolean isSymbolicLink() {

    if (symbolicLink == null) { 
      
      if (isAtleastJava7()) {
        symbolicLink = CachedFileSupport.isSymbolicLink(this); 
      } else {
        symbolicLink = false;  // To be done
      }
    }
    return symbolicLink;
  }

  /*
   * (non-Javadoc)
   * @see java.io.File#lastModified()
   */
  public long lastModified() {
    
    if (!cacheing) {
      return super.lastModified();
    }
    
    if (lastMod == null) { lastMod = super.lastModified(); }
    return lastMod;
  }

  /**
   * The cached time is updated only if the file system accepted the change.
   */
  public boolean setLastModified(long time) {
    
    boolean ok = super.setLastModified(time);
    if (ok) {
      lastMod = time;
    }
    return ok;
  }

  /*
   * (non-Javadoc)
   * @see java.io.File#length()
   */
  public long length() {
    
    if (!cacheing) {
      return super.length();
    }
    
    if (length == null) { length = super.length(); }
    return length;
  }

  /*
   * (non-Javadoc)
   * @see java.io.File#exists()
   */
  public boolean exists() {
    
    if (!cacheing) {
      return super.exists();
    }
    
    if (exists == null) { exists = super.exists(); }
    return exists;
  }

  public File toFile() {
    
    return new File(getParentFile(), getName());
  }
  
  /*
   * (non-Javadoc)
   * @see java.io.File#listFiles()
   */
  public CachedFile[] listFiles() {
    
    return listFiles(this);
  }
  
  /*
   * (non-Javadoc)
   * @see java.io.File#listFiles(java.io.FileFilter)
   */
  public CachedFile[] listFiles(FileFilter filter) {
    
    return listFiles(this, filter);
  }

  /**
   * Lists the contents of a directory as CachedFile instances.
   * @param file
   * @return the files in the directory, or null if it can't be listed
   */
  public static CachedFile[] listFiles(File file) {
    
    return listFiles(file, (FileFilter)null);
  }

  /**
   * Goes straight to File.listFiles, because calling listFiles on a CachedFile would reach the
   * overrides here and recurse back into listFiles(File).
   */
  private File[] standardListFiles() {

    return super.listFiles();
  }

  /**
   * Convenience method to test for Java7 at runtime.
   *
   * @return <code>true</code> if Java is version 7 or above
   */
  private static boolean isAtleastJava7() {
    if (_atleastJava7 == null) {
      _atleastJava7 = System.getProperty("java.specification.version")
              .compareTo("1.7") >= 0;
    }
    return _atleastJava7;
  }

  /**
   * Returns null when the directory cannot be listed, as File.listFiles does. On the NIO path any
   * IOException during the walk also gives null.
   */
  public static CachedFile[] listFiles(File file, FileFilter filter) {
    
    if (isAtleastJava7()) {
      try {
        return filter(CachedFileSupport.listFiles(file), filter);
      }catch(IOException ex) {
        return null;
      }
    } else {
      File[] files = (file instanceof CachedFile) ? ((CachedFile) file).standardListFiles(): file.listFiles();
      if (files == null) return null;
      for (int i = 0; i < files.length; i++) {
        files[i] = new CachedFile(files[i]);
      }
      return filter(files, filter);
    }
  }

  /**
   * An unfiltered CachedFile array is returned as the same instance. Otherwise accepted elements
   * are copied into a new array, so each of them must be a CachedFile.
   */
  public static CachedFile[] filter(File[] allFiles, FileFilter filter) {
    
    if (allFiles == null) return null;
    if (filter == null && allFiles instanceof CachedFile[]) {
      return (CachedFile[])allFiles;
    }
    ArrayList<File> files = new ArrayList<File>();
    for (File f : allFiles) {
      if (filter == null || filter.accept(f)) {
        files.add(f);
      }
    }
    return files.toArray(new CachedFile[files.size()]);
  }
}
