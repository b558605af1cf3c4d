package se.dradedex.component;

import javax.swing.JFileChooser;

/**
 * The Swing file chooser as a FileChooser: JFileChooser already has every member of the
 * interface.
 */
class JSwingFileChooser extends JFileChooser implements FileChooser {
}
