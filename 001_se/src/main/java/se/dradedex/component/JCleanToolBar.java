package se.dradedex.component;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JToolBar;

/**
 * A toolbar without the look's border or grip, that cannot be dragged off, and that joins
 * buttons into groups (segmented on Mac).
 */
public class JCleanToolBar extends JToolBar {

  public JCleanToolBar() {
    setFloatable(false);
    setRollover(true);
    setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
    setOpaque(false);
  }

  /**
   * Adds a button for each action, joined into one group.
   */
  public void addGroup(Action... actions) {
    for (int i = 0; i < actions.length; i++) {
      JToolBarButton b = new JToolBarButton(actions[i], false);
      b.setSegmentPosition(actions.length == 1 ? "only" : i == 0 ? "first" : i == actions.length - 1 ? "last" : "middle");
      add(b);
    }
  }

  /** Adds the first button of a group. */
  public Component addFirst(JToolBarButton button) {
    button.setSegmentPosition("first");
    return add(button);
  }

  /** Adds a button inside a group. */
  public Component addMiddle(JToolBarButton button) {
    button.setSegmentPosition("middle");
    return add(button);
  }

  /** Adds the last button of a group. */
  public Component addLast(JToolBarButton button) {
    button.setSegmentPosition("last");
    return add(button);
  }

}
