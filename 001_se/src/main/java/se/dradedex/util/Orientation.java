package se.dradedex.util;

/**
 * How a picture must be turned to be shown upright, with the value of the EXIF orientation tag
 * that means it.
 */
public enum Orientation {
    /** Upright as stored (EXIF 1). */
    normal(1),
    /** Must be turned half a turn (EXIF 3). */
    upsideDown(3),
    /** Must be turned a quarter turn clockwise (EXIF 6). */
    right(6),
    /** Must be turned a quarter turn counter-clockwise (EXIF 8). */
    left(8);

    private final int value;

    Orientation(int value) {
        this.value = value;
    }

    /** The EXIF orientation tag value. */
    public int getValue() {
        return value;
    }

    /** The orientation after turning the picture a quarter turn counter-clockwise (rotate left). */
    public Orientation next() {
        switch (this) {
        case normal:
            return left;
        case left:
            return upsideDown;
        case upsideDown:
            return right;
        default:
            return normal;
        }
    }

    /** The orientation after turning the picture a quarter turn clockwise (rotate right). */
    public Orientation previous() {
        switch (this) {
        case normal:
            return right;
        case right:
            return upsideDown;
        case upsideDown:
            return left;
        default:
            return normal;
        }
    }

    /** The orientation for an EXIF tag value, or null for the mirrored and unknown values. */
    public static Orientation fromValue(int value) {
        for (Orientation o : values()) {
            if (o.value == value) {
                return o;
            }
        }
        return null;
    }
}
