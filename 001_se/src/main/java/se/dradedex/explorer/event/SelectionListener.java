package se.dradedex.explorer.event;

import java.util.EventListener;

import se.dradedex.explorer.ExplorerSelectionModel;

/**
 * Told when the selection of the explorer's thumbnails changes.
 */
public interface SelectionListener extends EventListener {

    void selectionChange(ExplorerSelectionModel model);
}
