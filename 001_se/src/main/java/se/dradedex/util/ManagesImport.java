package se.dradedex.util;

import java.util.Map;

/**
 * A JComponentHolder that wants to see the settings before PropertyBinder puts them into its
 * components, e.g. to build the components that some of them need.
 */
public interface ManagesImport {

    void importVariables(Map<String, Object> variables);
}
