package se.dradedex.component;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * A Swing chooser for directories. Approving with nothing selected chooses the directory being
 * shown.
 */
public class JDirectoryChooser extends JFileChooser implements DirectoryChooser {

  public JDirectoryChooser() {
    setFileSelectionMode(DIRECTORIES_ONLY);
    setAcceptAllFileFilterUsed(false);
  }

  @Override
  public void approveSelection() {
    File f = getSelectedFile();
    if (f == null || f.getPath().isEmpty()) {
      setSelectedFile(getCurrentDirectory());
    }
    super.approveSelection();
  }

}
