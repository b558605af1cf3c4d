package se.dradedex.milenix.event;

import java.util.EventObject;

/**
 * Event about the main window's state: skin, style, skin settings page, album creation.
 */
public class MileNixEvent extends EventObject {

    public MileNixEvent(Object source) {
        super(source);
    }
}
