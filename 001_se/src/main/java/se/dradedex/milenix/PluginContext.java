package se.dradedex.milenix;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Action;

/**
 * What the program offers a plug-in: the program's context, edit mode's panel for custom tabs and
 * edit listeners, and the list of import actions shown in the explorer's Add menus.
 */
public class PluginContext {

    private final MileNixContext context;
    private final List<Action> importActions = new CopyOnWriteArrayList<Action>();

    PluginContext(MileNixContext context) {
        this.context = context;
    }

    public MileNixContext getMileNixContext() {
        return context;
    }

    /** Edit mode's panel, or null in command-line mode. */
    public EditPanel getEditPanel() {
        return context.getExplorer() != null ? context.getExplorer().editor : null;
    }

    /** Adds an action to the Add menus, e.g. importing pictures from elsewhere. */
    public void addImportAction(Action action) {
        if (!importActions.contains(action)) {
            importActions.add(action);
        }
    }

    public List<Action> getImportActions() {
        return importActions;
    }
}
