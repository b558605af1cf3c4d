package se.dradedex.milenix;

import java.io.File;

import se.dradedex.io.RenamedFile;

/**
 * Album object factory for albums whose addresses are not URL encoded: every object of a folder
 * appears under a web safe name (unique within the folder), so pages, folders and copied
 * originals can be linked without encoding. The files themselves are not renamed.
 */
public class WebSafeAlbumObjectFactory extends AlbumObjectFactory {

    private final FileNamer namer;

    public WebSafeAlbumObjectFactory(AlbumBean engine) {
        this(engine, new StandardFileNamer());
    }

    WebSafeAlbumObjectFactory(AlbumBean engine, FileNamer namer) {
        super(engine);
        this.namer = namer;
    }

    @Override
    public AlbumObject createInstance(File file, FileNamerContext context) {
        String name = namer.getName(file, context);
        if (!name.equals(file.getName())) {
            file = new RenamedFile(file, name);
        }
        return createInstance(file, context.getFolder());
    }
}
