package se.dradedex.component;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

/**
 * A chooser that selects one or more files, with the members of JFileChooser that the program
 * uses, so a JFileChooser subclass fits it as it is. Made by ChooserFactory.
 */
public interface FileChooser extends PathChooser {

  public File getCurrentDirectory();

  public int showSaveDialog(Component parent) throws HeadlessException;

  public int showDialog(Component parent, String approveButtonText) throws HeadlessException;

  /** JFileChooser.OPEN_DIALOG, SAVE_DIALOG or CUSTOM_DIALOG. */
  public void setDialogType(int dialogType);

  public void setMultiSelectionEnabled(boolean b);

  /** JFileChooser.FILES_ONLY, DIRECTORIES_ONLY or FILES_AND_DIRECTORIES. */
  public void setFileSelectionMode(int mode);

  /** Notified with the "ApproveSelection" command when the user approves a selection. */
  public void addActionListener(ActionListener l);

  public void setFileView(FileView fileView);

  public void setFileFilter(FileFilter filter);

  public File[] getSelectedFiles();

}
