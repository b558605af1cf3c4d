package se.dradedex.milenix;

/**
 * Edit listener that keeps state of its own and is asked to save it before the edit panel leaves
 * the current object.
 */
public interface EditListener2 extends EditListener {

    void saveState();
}
