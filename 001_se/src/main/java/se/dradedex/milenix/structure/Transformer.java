package se.dradedex.milenix.structure;

import se.dradedex.milenix.AlbumObject;

/**
 * Turns the folder structure of a project into the structure the album is made from (by date,
 * by initial, flattened, ...). Transformers are kept in the root folder's properties (XML
 * encoded), so they are JavaBeans and equal when they give the same structure.
 */
public interface Transformer {

    /**
     * @param tree the root folder of the project
     * @return the root of the structure to make the album from
     */
    AlbumObject transform(AlbumObject tree);
}
