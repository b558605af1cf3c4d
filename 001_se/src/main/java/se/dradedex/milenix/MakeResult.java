package se.dradedex.milenix;

/**
 * Outcome of making an album.
 */
public class MakeResult {

    private final boolean dirty;

    public MakeResult(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * True when images were only appended although the image settings changed, so existing
     * images are out of date and a smart make is needed to complete the album.
     */
    public boolean isDirty() {
        return dirty;
    }
}
