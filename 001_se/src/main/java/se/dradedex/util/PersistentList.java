package se.dradedex.util;

import java.util.List;

/**
 * A component holding a list of strings that the binders store and restore as one setting.
 */
public interface PersistentList {

    List<String> getContent();

    void setContent(List<String> content);
}
