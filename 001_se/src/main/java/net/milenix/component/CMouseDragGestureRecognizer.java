package net.milenix.component;

import java.awt.Component;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.MouseDragGestureRecognizer;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/**
 * Recognizes a drag when the mouse moves past the drag threshold with the left button down.
 * Unlike the default recognizer it ignores a Control-click, which opens the context menu on Mac,
 * and it recognizes the gesture only once per press.
 */
public class CMouseDragGestureRecognizer extends MouseDragGestureRecognizer {

  private Point origin;
  private boolean recognized;

  public CMouseDragGestureRecognizer(DragSource ds, Component c, int actions, DragGestureListener dgl) {
    super(ds, c, actions, dgl);
  }

  @Override
  public void mousePressed(MouseEvent e) {
    resetRecognizer();
    recognized = false;
    origin = null;
    if (e.getButton() == MouseEvent.BUTTON1 && !e.isPopupTrigger() && !e.isControlDown()) {
      origin = e.getPoint();
      appendEvent(e);
    }
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    origin = null;
    resetRecognizer();
  }

  @Override
  public void mouseDragged(MouseEvent e) {
    if (origin == null || recognized || (e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == 0) {
      return;
    }
    int threshold = DragSource.getDragThreshold();
    if (Math.abs(e.getX() - origin.x) > threshold || Math.abs(e.getY() - origin.y) > threshold) {
      int action = e.isAltDown() && (getSourceActions() & DnDConstants.ACTION_COPY) != 0
              ? DnDConstants.ACTION_COPY : getSourceActions() & DnDConstants.ACTION_COPY_OR_MOVE;
      if (action == DnDConstants.ACTION_COPY_OR_MOVE) {
        action = DnDConstants.ACTION_MOVE;
      }
      if (action != DnDConstants.ACTION_NONE) {
        recognized = true;
        appendEvent(e);
        fireDragGestureRecognized(action, origin);
      }
    }
  }

}
