/*
 * Wraps an AWT FileDialog as a folder chooser. The constructor builds the dialog on its parent,
 * and the setters pass directory, file and title straight to it. showOpenDialog sets the folder
 * property only while the dialog shows, then reads the choice back from the dialog.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * The native Mac folder dialog: an AWT FileDialog that the "apple.awt.fileDialogForDirectories"
 * property turns into a folder chooser while it is shown.
 */
class MacAWTDirectoryChooser implements DirectoryChooser {
  private FileDialog dialog;

  /**
   * Any other parent, null included, throws IllegalArgumentException, since a FileDialog needs a
   * Frame or Dialog owner.
   */
  public MacAWTDirectoryChooser(Window parent) {
    if (parent instanceof Frame) {
      dialog = new FileDialog((Frame) parent);
    } else if (parent instanceof Dialog) {
      dialog = new FileDialog((Dialog) parent);
    } else {
      throw new IllegalArgumentException("Parent not instance of Frame or Dialog");
    }
    dialog.setMode(FileDialog.LOAD);
  }

  @Override
  public void setCurrentDirectory(File dir) {
    if (dir != null) {
      dialog.setDirectory(dir.getAbsolutePath());
    }
  }

  @Override
  public void setSelectedFile(File file) {
    if (file != null) {
      // A file with no parent gives null here, which setCurrentDirectory ignores.
      setCurrentDirectory(file.getParentFile());
      dialog.setFile(file.getName());
    } else {
      dialog.setFile(null);
    }
  }

  @Override
  public File getSelectedFile() {
    // The dialog's file is null after a cancel, so null means nothing was chosen.
    if (dialog.getFile() == null) {
      return null;
    }
    return new File(dialog.getDirectory(), dialog.getFile());
  }

  @Override
  public void setDialogTitle(String title) {
    dialog.setTitle(title);
  }

  @Override
  public int showOpenDialog(Component parent) {
    // old is null when the property was unset; the finally block then clears it, because
    // System.setProperty rejects null.
    String old = System.setProperty("apple.awt.fileDialogForDirectories", "true");
    try {
      dialog.setVisible(true);
    } finally {
      if (old == null) {
        System.clearProperty("apple.awt.fileDialogForDirectories");
      } else {
        System.setProperty("apple.awt.fileDialogForDirectories", old);
      }
    }
    return dialog.getFile() != null ? JFileChooser.APPROVE_OPTION : JFileChooser.CANCEL_OPTION;
  }

}
