package se.dradedex.milenix.structure;

import se.dradedex.milenix.AlbumObject;

/**
 * The album mirrors the folder structure of the project as it is. This is what a project without
 * a stored transformer gets.
 */
public class MirrorTransformer implements Transformer {

    /**
     * Typed as Transformer, so it can stand as the default of any stored transformer.
     */
    public static final Transformer instance = new MirrorTransformer();

    @Override
    public AlbumObject transform(AlbumObject tree) {
        return tree;
    }

    @Override
    public int hashCode() {
        return 1;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == MirrorTransformer.class;
    }
}
