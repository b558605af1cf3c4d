package se.dradedex.milenix;

/**
 * Decides which album objects are shown, e.g. by rating, flag or keywords.
 */
public interface AlbumObjectFilter {

    boolean accept(AlbumObject ao);
}
