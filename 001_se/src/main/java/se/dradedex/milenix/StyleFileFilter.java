package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the style sheets of a skin's styles folder (*.css, any case), not the style hints
 * (*.jap) nor the style's images.
 */
public class StyleFileFilter implements FileFilter {

    @Override
    public boolean accept(File f) {
        return f.isFile() && f.getName().toLowerCase().endsWith(".css");
    }
}
