package se.dradedex.util;

/**
 * A component whose state PropertyBinder stores as one attribute list string, e.g.
 * item1="a" item2="b".
 */
public interface Attributizer {

    String getAttributes();
}
