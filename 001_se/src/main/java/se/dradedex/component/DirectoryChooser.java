package se.dradedex.component;

/**
 * A chooser that selects a directory. The chosen directory is returned by getSelectedFile().
 * Made by ChooserFactory.createDirectoryChooser.
 */
public interface DirectoryChooser extends PathChooser {
}
