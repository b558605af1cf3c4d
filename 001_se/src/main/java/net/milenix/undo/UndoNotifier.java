package net.milenix.undo;

import javax.swing.undo.UndoableEdit;

import net.milenix.util.Task;

/**
 * Receiver of the undoable edits that album objects make.
 */
public interface UndoNotifier {

  /**
   * An edit has been done by source and may be undone later.
   */
  void undoableEditHappened(Object source, UndoableEdit edit);

  /**
   * An edit named name has been done by source: onUndo reverts it and onRedo does it again.
   */
  void undoableEditHappened(Object source, String name, Task onUndo, Task onRedo);
}
