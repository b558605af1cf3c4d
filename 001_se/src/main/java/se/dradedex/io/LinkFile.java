package se.dradedex.io;

import java.io.File;

import se.dradedex.util.IO;

/**
 * A Java version of a link file. This class can reorganize a directory structure by
 * presenting different files with the same name if they are "merged" under the
 * same directory.
 * 
 */

public class LinkFile extends File {
  
  /**
   * Path of link. This is the path in the base directory.
   * target is the path of the actual target file on the file system.
   * File (super) simply reflects the target file's path.
   * link.getName() and target.getName may or may not be the same name string.
   */
  protected File link, target;

  /**
   * The File path is the real target location. An absolute target is used directly; a relative one
   * is resolved against the link's parent. Name and parent queries report the link side instead.
   */
  public LinkFile(File parent, String name, File target) {
    
    super(
        target.isAbsolute() ?
            targetOf(target).getParentFile() :
            IO.resolvePath(parent, targetOf(target).getParent()),
            targetOf(target).getName()
    );
    this.link = new File(parent, name);
    this.target = targetOf(target);
  }
  
  /**
   * Collapses a link to a link, so target is never itself a LinkFile.
   */
  private static File targetOf(File f) {
    
    if (f instanceof LinkFile) {
      f = ((LinkFile)f).getTarget();
    }
    return f;
  }

  @Override
  public String getName() {
    return link.getName();
  }

  @Override
  public File getParentFile() {
    return link.getParentFile();
  }

  @Override
  public String getParent() {
    return link.getParent();
  }

  public String getTargetName() {
    return super.getName();
  }

  @Override
  public boolean isAbsolute() {
    return target.isAbsolute();
  }

  /**
   * Ordering and identity follow the link path, not the target, so two links to one target are
   * distinct. A plain File is compared with this link's path.
   */
  @Override
  public int compareTo(File other) {
    File f = other;
    if (other instanceof LinkFile) {
      f = ((LinkFile)other).getLink();
    }
    return link.compareTo(f);
  }

  @Override
  public int hashCode() {
    return link.hashCode();
  }

  /**
   * Returns true if and only if the arguments compares equal by compareTo.
   * 
   * @return True iff the objects are the same; false otherwise
   */
  @Override
  public boolean equals(Object obj) {
    // Only another LinkFile can be equal, even though compareTo also accepts plain files.
    if (obj instanceof LinkFile) {
      return (compareTo((File)obj) == 0);
    }
    return false;
  }

  @Override
  public boolean renameTo(File dest) {
    // Does not rename the link
    return true; // Pretend success!
  }
  
  /**
   * Moves the actual target file; the link path stays as it was.
   */
  public boolean renameTargetTo(File dest) {
    return super.renameTo(dest);
  }

  /**
   * Returns the path of the link
   */
  public File getLink() {
    return link;
  }

  /**
   * Returns the path of the target file
   */
  public File getTarget() {
    return target;
  }
  
  @Override
  public String toString() {

    return link.toString() + " -> " + super.toString();
  }

}
