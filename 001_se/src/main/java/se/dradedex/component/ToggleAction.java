package se.dradedex.component;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * An action with a selected state (Action.SELECTED_KEY), shown by toggle buttons and check box
 * menu items made from it.
 */
public abstract class ToggleAction extends AbstractAction {

  public boolean isSelected() {
    return Boolean.TRUE.equals(getValue(Action.SELECTED_KEY));
  }

  public void setSelected(boolean selected) {
    putValue(Action.SELECTED_KEY, selected);
  }

}
