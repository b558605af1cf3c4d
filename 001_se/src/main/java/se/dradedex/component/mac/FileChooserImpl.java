/*
 * Serves the FileChooser calls with one reused, ownerless AWT FileDialog, so the directory, file,
 * title and filter persist between shows. Setters either go straight to the dialog or are kept in
 * fields that show() reads. show() picks LOAD or SAVE and sets the directory property only while
 * the modal panel is open. It then reports cancel, or tells the single listener and approves.
 * Getters read the dialog's last result.
 */
package se.dradedex.component.mac;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

import se.dradedex.component.FileChooser;

/**
 * The native Mac open/save panel for one or several files, through an ownerless AWT FileDialog
 * in multiple mode. Directory selection mode turns it into the folder panel.
 */
public class FileChooserImpl implements FileChooser {
  private final FileDialog dialog = new FileDialog((Frame) null);
  /**
   * Only one listener is kept, and a later call replaces it.
   */
  private ActionListener listener;
  private boolean directories;
  private int dialogType = JFileChooser.OPEN_DIALOG;

  @Override
  public void setCurrentDirectory(File dir) {
    if (dir != null) {
      dialog.setDirectory(dir.getAbsolutePath());
    }
  }

  @Override
  public File getCurrentDirectory() {
    return dialog.getDirectory() != null ? new File(dialog.getDirectory()) : null;
  }

  @Override
  public void setSelectedFile(File file) {
    if (file != null) {
      setCurrentDirectory(file.getParentFile());
    }
    // A null file clears the suggested name.
    dialog.setFile(file != null ? file.getName() : null);
  }

  @Override
  public File getSelectedFile() {
    File[] files = dialog.getFiles();
    // When nothing was chosen, getFiles returns an empty array, so this returns null.
    return files.length > 0 ? files[0] : null;
  }

  @Override
  public File[] getSelectedFiles() {
    return dialog.getFiles();
  }

  @Override
  public void setDialogTitle(String title) {
    dialog.setTitle(title);
  }

  @Override
  public void setDialogType(int dialogType) {
    this.dialogType = dialogType;
  }

  @Override
  public void setMultiSelectionEnabled(boolean b) {
    dialog.setMultipleMode(b);
  }

  @Override
  public void setFileSelectionMode(int mode) {
    // Any mode other than DIRECTORIES_ONLY, FILES_AND_DIRECTORIES included, shows the file panel.
    directories = mode == JFileChooser.DIRECTORIES_ONLY;
  }

  @Override
  public void addActionListener(ActionListener l) {
    listener = l;
  }

  /**
   * The native panel draws the system's own icons; a Swing FileView has no say in it.
   */
  @Override
  public void setFileView(FileView fileView) {
  }

  @Override
  public void setFileFilter(final FileFilter filter) {
    dialog.setFilenameFilter(filter == null ? null : (dir, name) -> filter.accept(new File(dir, name)));
  }

  @Override
  public int showOpenDialog(Component parent) {
    dialogType = JFileChooser.OPEN_DIALOG;
    return show();
  }

  @Override
  public int showSaveDialog(Component parent) {
    dialogType = JFileChooser.SAVE_DIALOG;
    return show();
  }

  @Override
  public int showDialog(Component parent, String approveButtonText) {
    // Uses the type last given by setDialogType or by an earlier show.
    return show();
  }

  private int show() {
    // Any type other than SAVE_DIALOG opens the load panel.
    dialog.setMode(dialogType == JFileChooser.SAVE_DIALOG ? FileDialog.SAVE : FileDialog.LOAD);
    System.setProperty("apple.awt.fileDialogForDirectories", String.valueOf(directories));
    try {
      // The dialog is modal, so this blocks until the panel closes.
      dialog.setVisible(true);
    } finally {
      // Cleared in finally so that later FileDialogs pick files even if showing fails.
      System.clearProperty("apple.awt.fileDialogForDirectories");
    }
    // A null file means the user cancelled, and the listener is not told.
    if (dialog.getFile() == null) {
      return JFileChooser.CANCEL_OPTION;
    }
    if (listener != null) {
      listener.actionPerformed(new ActionEvent(this, 0, JFileChooser.APPROVE_SELECTION));
    }
    return JFileChooser.APPROVE_OPTION;
  }

}
