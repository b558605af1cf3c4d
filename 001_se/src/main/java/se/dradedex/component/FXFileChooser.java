package se.dradedex.component;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.stage.FileChooser.ExtensionFilter;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileView;

/**
 * The system's own file and folder dialogs through JavaFX (FileChooser and DirectoryChooser).
 * The dialog runs on the FX application thread while the calling Swing thread waits, the event
 * thread in a secondary loop so the windows behind keep painting.
 */
class FXFileChooser implements FileChooser, DirectoryChooser {

  /**
   * True when the JavaFX toolkit is present and runs (it does not on a headless machine).
   */
  public static final boolean FX_AVAILABLE = startFX();

  private boolean directories;
  private boolean multiSelection;
  private int dialogType = JFileChooser.OPEN_DIALOG;
  private String title;
  private File currentDirectory;
  private File[] selectedFiles = new File[0];
  private FileFilter fileFilter;
  private ActionListener listener;

  private FXFileChooser(boolean directories, boolean multiSelection) {
    this.directories = directories;
    this.multiSelection = multiSelection;
  }

  public static DirectoryChooser createDirectoryChooser() {
    return new FXFileChooser(true, false);
  }

  public static FileChooser createFileChooser() {
    return new FXFileChooser(false, false);
  }

  public static FileChooser createFilesChooser() {
    return new FXFileChooser(false, true);
  }

  private static boolean startFX() {
    try {
      Platform.startup(() -> {});
    } catch (IllegalStateException alreadyRunning) {
      // started before, e.g. by a JFXPanel
    } catch (Throwable t) {
      System.err.println("JavaFX not available: " + t);
      return false;
    }
    Platform.setImplicitExit(false);
    return true;
  }

  @Override
  public void setCurrentDirectory(File dir) {
    currentDirectory = dir;
  }

  @Override
  public File getCurrentDirectory() {
    return currentDirectory;
  }

  @Override
  public void setSelectedFile(File file) {
    selectedFiles = file != null ? new File[] { file } : new File[0];
    if (file != null && file.getParentFile() != null) {
      currentDirectory = file.getParentFile();
    }
  }

  @Override
  public File getSelectedFile() {
    return selectedFiles.length > 0 ? selectedFiles[0] : null;
  }

  @Override
  public File[] getSelectedFiles() {
    return selectedFiles.clone();
  }

  @Override
  public void setDialogTitle(String title) {
    this.title = title;
  }

  @Override
  public void setDialogType(int dialogType) {
    this.dialogType = dialogType;
  }

  @Override
  public void setMultiSelectionEnabled(boolean b) {
    multiSelection = b;
  }

  @Override
  public void setFileSelectionMode(int mode) {
    directories = mode == JFileChooser.DIRECTORIES_ONLY;
  }

  @Override
  public void addActionListener(ActionListener l) {
    listener = l;
  }

  /**
   * The system dialog draws its own icons; a Swing FileView has no say in it.
   */
  @Override
  public void setFileView(FileView fileView) {
  }

  /**
   * Only extension filters can be handed to the system dialog; other filters are applied to the
   * chosen files afterwards.
   */
  @Override
  public void setFileFilter(FileFilter filter) {
    fileFilter = filter;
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
    return show();
  }

  private int show() {
    final File[][] result = new File[1][];
    final Runnable dialog = () -> result[0] = showFX();
    if (EventQueue.isDispatchThread()) {
      final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
      Platform.runLater(() -> {
        try {
          dialog.run();
        } finally {
          // Posted to the event queue, so it runs inside the loop's own event pumping and never
          // before enter().
          EventQueue.invokeLater(loop::exit);
        }
      });
      loop.enter();
    } else {
      final CountDownLatch latch = new CountDownLatch(1);
      Platform.runLater(() -> {
        try {
          dialog.run();
        } finally {
          latch.countDown();
        }
      });
      try {
        latch.await();
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
      }
    }
    File[] files = result[0];
    if (files != null && fileFilter != null && !(fileFilter instanceof FileNameExtensionFilter)) {
      files = java.util.Arrays.stream(files).filter(fileFilter::accept).toArray(File[]::new);
    }
    if (files == null || files.length == 0) {
      return JFileChooser.CANCEL_OPTION;
    }
    selectedFiles = files;
    currentDirectory = files[0].getParentFile();
    if (listener != null) {
      listener.actionPerformed(new ActionEvent(this, 0, JFileChooser.APPROVE_SELECTION));
    }
    return JFileChooser.APPROVE_OPTION;
  }

  /**
   * Runs on the FX thread. Returns the chosen files, or null when cancelled.
   */
  private File[] showFX() {
    File initialDir = currentDirectory != null && currentDirectory.isDirectory() ? currentDirectory : null;
    if (directories) {
      javafx.stage.DirectoryChooser dc = new javafx.stage.DirectoryChooser();
      dc.setTitle(title);
      dc.setInitialDirectory(initialDir);
      File dir = dc.showDialog(null);
      return dir != null ? new File[] { dir } : null;
    }
    javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
    fc.setTitle(title);
    fc.setInitialDirectory(initialDir);
    if (getSelectedFile() != null) {
      fc.setInitialFileName(getSelectedFile().getName());
    }
    if (fileFilter instanceof FileNameExtensionFilter) {
      FileNameExtensionFilter ef = (FileNameExtensionFilter) fileFilter;
      String[] patterns = new String[ef.getExtensions().length];
      for (int i = 0; i < patterns.length; i++) {
        patterns[i] = "*." + ef.getExtensions()[i];
      }
      fc.getExtensionFilters().add(new ExtensionFilter(ef.getDescription(), patterns));
    }
    if (dialogType == JFileChooser.SAVE_DIALOG) {
      File f = fc.showSaveDialog(null);
      return f != null ? new File[] { f } : null;
    }
    if (multiSelection) {
      List<File> files = fc.showOpenMultipleDialog(null);
      return files != null ? files.toArray(new File[0]) : null;
    }
    File f = fc.showOpenDialog(null);
    return f != null ? new File[] { f } : null;
  }

}
