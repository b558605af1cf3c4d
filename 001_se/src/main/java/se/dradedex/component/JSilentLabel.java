package se.dradedex.component;

import java.awt.Container;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * A label that lets mouse events through to its parent (clicks and drags on a thumbnail's status
 * icons act on the thumbnail), while still showing its tooltip.
 */
public class JSilentLabel extends JLabel {

  public JSilentLabel(Icon icon) {
    super(icon);
  }

  @Override
  protected void processMouseEvent(MouseEvent e) {
    super.processMouseEvent(e);
    passOn(e);
  }

  @Override
  protected void processMouseMotionEvent(MouseEvent e) {
    super.processMouseMotionEvent(e);
    passOn(e);
  }

  private void passOn(MouseEvent e) {
    Container parent = getParent();
    // Entering and leaving the label is still inside the parent, so those are kept back.
    if (parent != null && e.getID() != MouseEvent.MOUSE_ENTERED && e.getID() != MouseEvent.MOUSE_EXITED) {
      parent.dispatchEvent(SwingUtilities.convertMouseEvent(this, e, parent));
    }
  }

}
