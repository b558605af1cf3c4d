package se.dradedex.explorer.event;

import java.util.EventListener;

/**
 * Told when objects of the explorer have been added, removed or moved.
 */
public interface StructureListener extends EventListener {

    void structureChanged(StructureEvent e);
}
