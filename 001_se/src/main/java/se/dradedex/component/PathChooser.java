package se.dradedex.component;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;

/**
 * What file and directory choosers have in common: a start directory, a selection, a title and
 * an open dialog that returns JFileChooser.APPROVE_OPTION or CANCEL_OPTION.
 */
public interface PathChooser {

  public void setCurrentDirectory(File dir);

  public void setSelectedFile(File file);

  public File getSelectedFile();

  public void setDialogTitle(String title);

  public int showOpenDialog(Component parent) throws HeadlessException;

}
