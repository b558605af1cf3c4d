package se.dradedex.io;

import java.io.File;
import java.io.IOException;

import se.dradedex.milenix.AlbumObjectMetadata;
import se.dradedex.milenix.AlbumObjectProperties;

/**
 * <p>This File-object always bases pointers to directories, leafs and modification-date on absolute paths.
 * That means that even when a relative file (LinkFile) is encountered, going down the tree
 * will still be counted as starting from the absolute path.</p>
 * <p>This class will also cache modification dates, which will save some time when used at places
 * where the same file is inspected for modification time very often.</p>
 */
public class FastFile extends File {
  
  private boolean directory;
  private boolean isDirectoryAsked;
  private long modificationDate = 0;
  private File originalFile;
  private AlbumObjectMetadata meta;
  private AlbumObjectProperties properties;
  
  /**
   * The path is the absolute path of a LinkFile's target, while dates, metadata and properties are
   * still read through the wrapped file.
   */
  public FastFile(File f) {
    
    super(f instanceof LinkFile ? ((LinkFile)f).getLink().getAbsolutePath() : f.getAbsolutePath());
    originalFile = f;
  }
  
  @Override
  public final boolean isDirectory() {
    
    if (!isDirectoryAsked) {
      directory = super.isDirectory();
      isDirectoryAsked = true;
    }
    return directory;
  }
  
  @Override
  public final long lastModified() {
    
    // Zero means "not yet read", so a file reporting 0, such as a missing one, is queried again on
    // every call.
    if (modificationDate == 0) {
      modificationDate = originalFile.lastModified();
    }
    return modificationDate;
  }
  
  @Override
  public final boolean setLastModified(long modificationDate) {

    boolean ok = originalFile.setLastModified(modificationDate);
    if (ok) {
      this.modificationDate = modificationDate;
    }
    return ok;
  }
  
  public long getCameraDate() {
    
    // Loaded once on first use. An IOException is rethrown unchecked, so callers need no throws
    // clause.
    if (meta == null) {
      try {
        meta = AlbumObjectMetadata.getInstance(originalFile);
      } catch (IOException ex) {
        throw new RuntimeException(ex);
      }
    }
    return meta.getCameraDate();
  }
  
  public AlbumObjectProperties getProperties() {
    
    if (properties == null) {
      properties = new AlbumObjectProperties(originalFile);
    }
    return properties;
  }
  
  public final File unWrap() {
    
    return originalFile;
  }
}
