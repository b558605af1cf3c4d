package se.dradedex.util;

/**
 * A component whose chosen value the binders store and restore as a string.
 */
public interface PersistentChoice {

    String getChoice();

    void setChoice(String choice);
}
