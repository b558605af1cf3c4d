package se.dradedex.milenix;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

import se.dradedex.component.DirectoryChooser;
import se.dradedex.component.FileChooser;

/**
 * A Swing chooser that is only built when it is first used. Building a JFileChooser reads the
 * file system and is slow, and the windows make their choosers at start whether or not they are
 * ever opened. The chooser class (JFileChooser or a subclass with a public no-argument
 * constructor) is given here.
 */
public class DeferredChooser implements FileChooser, DirectoryChooser {

  private final Class<? extends JFileChooser> chooserClass;
  private JFileChooser chooser;

  public DeferredChooser(Class<? extends JFileChooser> chooserClass) {
    this.chooserClass = chooserClass;
  }

  private JFileChooser chooser() {
    if (chooser == null) {
      try {
        chooser = chooserClass.getConstructor().newInstance();
      } catch (ReflectiveOperationException ex) {
        throw new IllegalStateException("Cannot create " + chooserClass.getName(), ex);
      }
    }
    return chooser;
  }

  @Override
  public void setCurrentDirectory(File dir) {
    chooser().setCurrentDirectory(dir);
  }

  @Override
  public File getCurrentDirectory() {
    return chooser().getCurrentDirectory();
  }

  @Override
  public void setSelectedFile(File file) {
    chooser().setSelectedFile(file);
  }

  @Override
  public File getSelectedFile() {
    // An unbuilt chooser has no selection.
    return chooser != null ? chooser.getSelectedFile() : null;
  }

  @Override
  public File[] getSelectedFiles() {
    return chooser != null ? chooser.getSelectedFiles() : new File[0];
  }

  @Override
  public void setDialogTitle(String title) {
    chooser().setDialogTitle(title);
  }

  @Override
  public int showOpenDialog(Component parent) throws HeadlessException {
    return chooser().showOpenDialog(parent);
  }

  @Override
  public int showSaveDialog(Component parent) throws HeadlessException {
    return chooser().showSaveDialog(parent);
  }

  @Override
  public int showDialog(Component parent, String approveButtonText) throws HeadlessException {
    return chooser().showDialog(parent, approveButtonText);
  }

  @Override
  public void setDialogType(int dialogType) {
    chooser().setDialogType(dialogType);
  }

  @Override
  public void setMultiSelectionEnabled(boolean b) {
    chooser().setMultiSelectionEnabled(b);
  }

  @Override
  public void setFileSelectionMode(int mode) {
    chooser().setFileSelectionMode(mode);
  }

  @Override
  public void addActionListener(ActionListener l) {
    chooser().addActionListener(l);
  }

  @Override
  public void setFileView(FileView fileView) {
    chooser().setFileView(fileView);
  }

  @Override
  public void setFileFilter(FileFilter filter) {
    chooser().setFileFilter(filter);
  }

}
