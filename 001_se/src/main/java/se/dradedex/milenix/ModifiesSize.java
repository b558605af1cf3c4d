package se.dradedex.milenix;

import java.awt.Dimension;
import java.util.Map;

/**
 * Implemented by image filters that change the size of the image they filter (frames, crops,
 * borders), so the engine can predict the size of the images it makes.
 */
public interface ModifiesSize {

    /**
     * @param size size of the image given to the filter
     * @param vars variables of the object being processed, null when unknown
     * @return size of the filtered image
     */
    Dimension getModifiedSize(Dimension size, Map<String, Object> vars);
}
