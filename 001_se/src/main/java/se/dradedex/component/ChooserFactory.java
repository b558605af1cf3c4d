package se.dradedex.component;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.JFileChooser;

import se.dradedex.component.mac.FileChooserImpl;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.DeferredChooser;
import se.dradedex.util.Platform;

/**
 * Helper class to instantiate the current chooser of the platform we're running on.
 *
 * Client will receive a FileChooser or DirectoryChooser, and can use the interfaces
 * accordingly.
 * 
 */
public class ChooserFactory {

  public static DirectoryChooser createDirectoryChooser(Window parent) {
    // Directory choosing prefers the JavaFX chooser even on Mac, while createFileChooser checks
    // Mac first.
    if (Config.getConfig().isUseNativeFileDialogs() && FXFileChooser.FX_AVAILABLE) {
      return FXFileChooser.createDirectoryChooser();
    } else if (Platform.isMac()) {
      return new MacAWTDirectoryChooser(parent);
    } else {
      return new DeferredChooser(JDirectoryChooser.class);
    }
  }

  public static FileChooser createFileChooser(Window parent) {
    if (Platform.isMac()) {
      return new MacAWTFileChooser(parent);
    } else if (Config.getConfig().isUseNativeFileDialogs() && FXFileChooser.FX_AVAILABLE) {
      return FXFileChooser.createFileChooser();
    } else {
      return new DeferredChooser(JFileChooser.class);
    }
  }

  public static FileChooser createFilesChooser(Frame parent) {
    return createFilesChooser((Window) parent);
  }

  /**
   * Create a FileChooser which can handle selection of multiple files. Use
   * FileChooser.getSelectedFiles() to fetch selected files.
   */
  public static FileChooser createFilesChooser(Window parent) {
    FileChooser chooser;
    // On Mac with native dialogs, FileChooserImpl is tried first. Any Throwable, including linkage
    // errors, is printed, and the choice below is used instead.
    if (Platform.isMac() && Config.getConfig().isUseNativeFileDialogs()) {
      try {
        chooser = new FileChooserImpl();
        chooser.setMultiSelectionEnabled(true);
        return chooser;
      } catch (Throwable t) {
        System.err.println(t);
      }
    } 
    // Windows always gets JXFileChooser, whatever the native-dialog setting.
    chooser = Platform.isWindows() ? new JXFileChooser() : 
            Config.getConfig().isUseNativeFileDialogs() && FXFileChooser.FX_AVAILABLE ? FXFileChooser.createFilesChooser() : new JSwingFileChooser();      
    chooser.setMultiSelectionEnabled(true);
    return chooser;
  }

}
