package se.dradedex.component;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A button for JCleanToolBar: not focusable, rollover border, and either icon and text or the
 * icon alone with the action's name as tooltip.
 */
public class JToolBarButton extends JButton {

  public JToolBarButton(Action a) {
    this(a, true);
  }

  public JToolBarButton(Action a, boolean showText) {
    super(a);
    setFocusable(false);
    setRolloverEnabled(true);
    putClientProperty("JButton.buttonType", "textured");
    if (!showText && a.getValue(Action.SMALL_ICON) != null) {
      setHideActionText(true);
      if (getToolTipText() == null) {
        Object name = a.getValue(Action.NAME);
        setToolTipText(name != null ? name.toString() : null);
      }
    }
  }

  /**
   * Position in a group of joined buttons: "first", "middle", "last" or "only" (the Mac
   * segmented style; other looks ignore it).
   */
  void setSegmentPosition(String position) {
    putClientProperty("JButton.buttonType", "segmentedTextured");
    putClientProperty("JButton.segmentPosition", position);
  }

}
