package se.dradedex.milenix;

import java.awt.event.ActionEvent;
import java.util.EventListener;

/**
 * Told when a file of a JFileListMenu is chosen; the event's source is its JFileMenuItem.
 */
public interface FileListMenuListener extends EventListener {
    void fileSelected(ActionEvent e);
}
