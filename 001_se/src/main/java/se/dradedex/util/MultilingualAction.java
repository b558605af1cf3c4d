package se.dradedex.util;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * An action that Msg tells about language changes. Subclasses that build their name from the
 * texts set it again in languageUpdated; by default the action announces its name and tool tip
 * anew, so the buttons and menu items showing it lay themselves out for the new texts.
 */
public abstract class MultilingualAction extends AbstractAction implements Multilingual {

    public MultilingualAction() {
    }

    public MultilingualAction(String name) {
        super(name);
    }

    @Override
    public void languageUpdated() {
        firePropertyChange(Action.NAME, null, getValue(Action.NAME));
        firePropertyChange(Action.SHORT_DESCRIPTION, null, getValue(Action.SHORT_DESCRIPTION));
    }
}
