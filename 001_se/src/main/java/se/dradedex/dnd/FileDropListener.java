package se.dradedex.dnd;

import java.util.EventListener;

/**
 * Told about files dropped on a JFileDropPanel.
 */
public interface FileDropListener extends EventListener {

    void filesDropped(FileDropEvent e);
}
