package se.dradedex.milenix.event;

/**
 * Marks a main window listener that stays registered when the skin changes (others are removed,
 * as they usually belong to the skin's own user interface).
 */
public interface IsPersistent {
}
