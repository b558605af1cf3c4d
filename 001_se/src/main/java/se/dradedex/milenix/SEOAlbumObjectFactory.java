package se.dradedex.milenix;

/**
 * Album object factory for search engine friendly albums: objects appear under names made from
 * their titles (see SEOFileNamer).
 */
public class SEOAlbumObjectFactory extends WebSafeAlbumObjectFactory {

    public SEOAlbumObjectFactory(AlbumBean engine) {
        super(engine, new SEOFileNamer());
    }
}
