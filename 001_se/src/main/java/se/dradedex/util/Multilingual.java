package se.dradedex.util;

/**
 * An object whose texts depend on the user interface language. Msg tells it when the language
 * has changed, so it can set its texts again.
 */
public interface Multilingual {

    void languageUpdated();
}
