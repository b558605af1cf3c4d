package se.dradedex.component;

import javax.swing.JFileChooser;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * The file chooser used on Windows: a JFileChooser that always takes its UI from the system look
 * and feel, so it looks like the Explorer dialog whatever look the program uses, and browses
 * through the Windows shell folders.
 */
class JXFileChooser extends JFileChooser implements FileChooser {

  public JXFileChooser() {
    putClientProperty("FileChooser.useShellFolder", Boolean.TRUE);
  }

  @Override
  public void updateUI() {
    LookAndFeel current = UIManager.getLookAndFeel();
    String system = UIManager.getSystemLookAndFeelClassName();
    if (current == null || current.getClass().getName().equals(system)) {
      super.updateUI();
      return;
    }
    try {
      UIManager.setLookAndFeel(system);
      super.updateUI();
    } catch (Exception ex) {
      super.updateUI();
    } finally {
      try {
        UIManager.setLookAndFeel(current);
      } catch (Exception ex) {
        System.err.println(ex);
      }
    }
  }

}
