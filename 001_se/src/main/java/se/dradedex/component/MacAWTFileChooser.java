/*
 * Presents an AWT FileDialog through the FileChooser interface. The dialog holds the chosen path
 * as a directory string and a file name, which the getters and setters split and join. Showing the
 * dialog blocks until it closes. Both the result and the notice to the single action listener
 * depend on whether a file name was chosen. Multiple selection goes through reflection to
 * FileDialog methods.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

class MacAWTFileChooser implements FileChooser {
  private FileDialog dialog;
  private ActionListener listener;

  public MacAWTFileChooser(Window parent) {
    // A FileDialog can only be owned by a Frame or a Dialog, so any other window is rejected.
    if (parent instanceof Frame) {
      dialog = new FileDialog((Frame) parent);
    } else if (parent instanceof Dialog) {
      dialog = new FileDialog((Dialog) parent);
    } else {
      throw new IllegalArgumentException("Parent not instance of Frame or Dialog");
    }
  }

  @Override
  public void setCurrentDirectory(File dir) {
    if (dir != null) {
      dialog.setDirectory(dir.getAbsolutePath());
    }
  }

  @Override
  public File getCurrentDirectory() {
    // null while no directory was set or chosen
    return dialog.getDirectory() != null ? new File(dialog.getDirectory()) : null;
  }

  @Override
  public void setSelectedFile(File file) {
    if (file != null) {
      // The parent directory is set first and the name second; a file with no parent leaves the
      // directory unchanged, because null is skipped.
      setCurrentDirectory(file.getParentFile());
      dialog.setFile(file.getName());
    } else {
      dialog.setFile(null);
    }
  }

  @Override
  public File getSelectedFile() {
    if (dialog.getFile() == null) {
      return null;
    }
    return new File(dialog.getDirectory(), dialog.getFile());
  }

  @Override
  public void setDialogTitle(String title) {
    dialog.setTitle(title);
  }

  private int showDialog(Component parent) {
    // Blocks until the modal dialog closes; a null file afterwards means the user cancelled.
    dialog.setVisible(true);
    if (dialog.getFile() != null && listener != null) {
      listener.actionPerformed(new ActionEvent(this, 0, "ApproveSelection"));
    }
    return dialog.getFile() != null ? JFileChooser.APPROVE_OPTION : JFileChooser.CANCEL_OPTION;
  }

  @Override
  public int showOpenDialog(Component parent) {
    dialog.setMode(FileDialog.LOAD);
    return showDialog(parent);
  }

  @Override
  public int showSaveDialog(Component parent) {
    dialog.setMode(FileDialog.SAVE);
    return showDialog(parent);
  }

  @Override
  public void setDialogType(int dialogType) {
    // Open and custom map to LOAD and save maps to SAVE; any other value leaves the mode as it
    // was.
    switch (dialogType) {
      case JFileChooser.OPEN_DIALOG:
      case JFileChooser.CUSTOM_DIALOG:
        dialog.setMode(FileDialog.LOAD);
        break;
        
      case JFileChooser.SAVE_DIALOG:
        dialog.setMode(FileDialog.SAVE);
        break;
        
      default:
        break;
    }
    
  }

  @Override
  public void setMultiSelectionEnabled(boolean b) {
    try {
      // Any reflective failure is printed to standard error and not thrown.
      FileDialog.class.getMethod("setMultipleMode", Boolean.TYPE).invoke(dialog, b);
      throw new UnsupportedOperationException("Not supported yet.");
    } catch (Exception ex) {
      System.err.println(ex);
    }
  }

  @Override
  public void setFileSelectionMode(int mode) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void addActionListener(ActionListener l) {
    // Only one listener is kept; a second call replaces the first.
    listener = l;
  }

  @Override
  public void setFileView(FileView fileView) {
  }

  @Override
  public void setFileFilter(final FileFilter filter) {
    dialog.setFilenameFilter(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        // Adapts the Swing filter by building a File from the directory and name that AWT passes
        // in.
        return filter.accept(new File(dir, name));
      }
    });
  }

  @Override
  public int showDialog(Component parent, String approveButtonText) throws HeadlessException {
    return showDialog(parent);
  }

  @Override
  public File[] getSelectedFiles() {
    try {
      return (File[]) FileDialog.class.getMethod("getFiles").invoke(dialog);
    } catch (Exception ex) {
      // If getFiles cannot be called, this falls back to a one-element array, which holds null
      // when no file was chosen.
      return new File[] { getSelectedFile() };
    }
  }
}
