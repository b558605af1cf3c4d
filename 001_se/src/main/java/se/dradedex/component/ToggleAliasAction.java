package se.dradedex.component;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

/**
 * A toggle action that stands for another action: performing it performs the target, and it is
 * enabled whenever the target is. Its own name and icon may differ from the target's; the
 * target's are used until it gets its own.
 */
public class ToggleAliasAction extends ToggleAction {

  private final Action target;

  public ToggleAliasAction(Action target) {
    this.target = target;
    super.setEnabled(target.isEnabled());
    target.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        if ("enabled".equals(evt.getPropertyName())) {
          ToggleAliasAction.super.setEnabled(target.isEnabled());
        } else {
          firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
        }
      }
    });
  }

  @Override
  public Object getValue(String key) {
    Object value = super.getValue(key);
    if (value == null && !Action.SELECTED_KEY.equals(key)) {
      value = target.getValue(key);
    }
    return value;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    target.actionPerformed(e);
  }

}
