package se.dradedex.milenix;

/**
 * Told whenever the edit panel switches to another album object (null when editing ends).
 */
public interface EditListener {

    void setAlbumObject(AlbumObject ao);
}
