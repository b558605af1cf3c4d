package se.dradedex.util;

/**
 * Marks a class whose non-private fields hold user interface components that BeanBinder and
 * PropertyBinder bind to bean properties or settings by field name. Fields of superclasses count
 * while those also implement this interface; a field holding another JComponentHolder is bound
 * in turn.
 */
public interface JComponentHolder {
}
