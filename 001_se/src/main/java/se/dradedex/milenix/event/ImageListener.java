package se.dradedex.milenix.event;

import java.awt.image.BufferedImage;
import java.util.EventListener;

/**
 * Told whenever the image shown in the edit panel changes (new object, edits, effects).
 */
public interface ImageListener extends EventListener {

    void imageUpdated(BufferedImage image);
}
