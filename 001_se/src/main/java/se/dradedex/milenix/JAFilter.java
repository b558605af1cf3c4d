package se.dradedex.milenix;

import java.awt.image.BufferedImage;
import java.util.Map;

/**
 * An image filter the album engine applies while making images (skins and plug-ins add them
 * with AlbumBean.addFilter). The variables hold the object's variables plus "stage" (1 before
 * scaling, 2 after scaling, 3 the saved closeup only, 4 before and 5 after thumbnail scaling) and
 * "engine".
 */
public interface JAFilter {

    /**
     * @return the filtered image, which may be the given image changed in place
     */
    BufferedImage filter(BufferedImage image, Map vars);
}
