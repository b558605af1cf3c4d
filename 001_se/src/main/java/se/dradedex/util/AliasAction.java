package se.dradedex.util;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * Another face of an action: it performs the target action and follows its enabled state, name,
 * tool tip and icon, except for values given to the alias itself (such as its own icon). The
 * target can be swapped, e.g. between attach and detach.
 */
public class AliasAction extends AbstractAction {

    private Action target;
    private final PropertyChangeListener follower = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent e) {
            if ("enabled".equals(e.getPropertyName())) {
                setEnabled(target.isEnabled());
            } else if (AliasAction.super.getValue(e.getPropertyName()) == null) {
                firePropertyChange(e.getPropertyName(), e.getOldValue(), e.getNewValue());
            }
        }
    };

    public AliasAction(Action target) {
        this.target = target;
        target.addPropertyChangeListener(follower);
        super.setEnabled(target.isEnabled());
    }

    /** An alias with an icon of its own. */
    public AliasAction(Action target, Icon icon) {
        this(target);
        putValue(SMALL_ICON, icon);
    }

    /** Makes the alias stand for another action. */
    public void setAction(Action newTarget) {
        Action old = target;
        old.removePropertyChangeListener(follower);
        target = newTarget;
        newTarget.addPropertyChangeListener(follower);
        for (String key : new String[] { NAME, SHORT_DESCRIPTION, SMALL_ICON, LARGE_ICON_KEY, ACCELERATOR_KEY }) {
            if (super.getValue(key) == null) {
                firePropertyChange(key, old.getValue(key), newTarget.getValue(key));
            }
        }
        setEnabled(newTarget.isEnabled());
    }

    @Override
    public Object getValue(String key) {
        Object v = super.getValue(key);
        return v != null ? v : target.getValue(key);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        target.actionPerformed(e);
    }
}
