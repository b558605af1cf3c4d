package se.dradedex.milenix;

import java.io.File;

import se.dradedex.util.IO;

/**
 * Index pages are named after the engine's index page name, the second and later pages
 * numbered: index.html, index2.html, ... Slide pages take the base name of the file they show:
 * slides/sunset.html.
 */
public class StandardPageNamer implements PageNamer {

    private final AlbumBean engine;

    public StandardPageNamer(AlbumBean engine) {
        this.engine = engine;
    }

    @Override
    public String getIndexName(File imageDir, int indexNum) {
        return engine.getIndexPageName() + (indexNum > 0 ? Integer.toString(indexNum + 1) : "") + engine.getPageExtension();
    }

    @Override
    public String getSlideName(File file) {
        // The same base name the slide's image gets, so links and files agree
        return IO.baseName(engine.getTargetName(file.getName())) + engine.getPageExtension();
    }
}
