/*
 * Central undo/redo service: a lazily created singleton that owns one UndoManager subclass and the
 * Undo and Redo Swing actions. Every edit report, whether an event, a bare UndoableEdit or a pair
 * of tasks, is turned into an UndoableEditEvent and handled by one method. That method drops the
 * edit if an undo or redo is running, otherwise adds it to the manager and refreshes both actions.
 * The actions call the manager and then refresh themselves, so their enabled state and names
 * always follow the manager. DummyNotifier takes reports that should not be recorded.
 */
package net.milenix.undo;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import net.milenix.util.Task;

import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

/**
 * Use this as a central place for undo handling.
 *
 */
public class UndoHandler implements UndoNotifier {

  private static UndoHandler theInstance;

  private final MyUndoManager undoManager = new MyUndoManager();

  /**
   * Its name starts out null and is set only by update(), so the menu text appears after the first
   * update, discardAllEdits or recorded edit.
   */
  private final UpdateableAction undoAction = new UpdateableAction(null, Icons.small("undo")) {
    {
      this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    }
    

    @Override
    public void actionPerformed(ActionEvent e) {
      try {
        undoManager.undo();
      } catch (UndoRedoException ex) {
        Debug.showErrorDialog(MileNixContext.getInstance().getFrame(), ex);
      } finally {
        // Both actions are refreshed even after a failure, because undoing one edit can make redo
        // possible and can empty the undo list.
        undoAction.update();
        redoAction.update();
      }
    }
  
    @Override
    public void update() {
      setEnabled(undoManager.canUndo());
      // When enabled, the manager's presentation name is shown (Undo followed by the edit's name);
      // otherwise a fixed localized label.
      putValue(Action.NAME, isEnabled() ? undoManager.getUndoPresentationName() : Msg.get("edit.undo"));
    }
  };

  private final UpdateableAction redoAction = new UpdateableAction(null, Icons.small("redo")) {
    {
      this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()|InputEvent.SHIFT_MASK));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      try {
        undoManager.redo();
      } catch (UndoRedoException ex) {
        Debug.showErrorDialog(MileNixContext.getInstance().getFrame(), ex);
      } finally {
        undoAction.update();
        redoAction.update();
      }
    }
  
    @Override
    public void update() {
      setEnabled(undoManager.canRedo());
      putValue(Action.NAME, isEnabled() ? undoManager.getRedoPresentationName() : Msg.get("edit.redo"));
    }
  };

  private static DummyNotifier dummyNotifier;

  private UndoHandler() {
  }

  public static UndoHandler getInstance() {
    if (theInstance == null) {
      theInstance = new UndoHandler();
    }
    return theInstance;
  }

  // Returns a dummy undoNotifier, in case you don't have one available.
  public static UndoNotifier getDummyNotifier() {
    if (dummyNotifier == null) {
      dummyNotifier = new DummyNotifier();
    }
    return dummyNotifier;
  }

  public Action getUndoAction() {
    return undoAction;
  }

  public Action getRedoAction() {
    return redoAction;
  }

  public void discardAllEdits() {
    undoManager.discardAllEdits();
    undoAction.update();
    redoAction.update();
  }

  public void update() {
    undoAction.update();
    redoAction.update();
  }

  // Do some sniffing to see if we're in the process of
  // undoing or redoing. If we are, then ignore the events.

  public void undoableEditHappened(UndoableEditEvent e) {
    // Dropping these keeps a replayed edit from being recorded again, which would clear the redo
    // list in the UndoManager.
    if (isUndoing() || isRedoing()) {
      return;
    }
    undoManager.undoableEditHappened(e);
    undoAction.update();
    redoAction.update();
  }

  @Override
  public void undoableEditHappened(Object source, final UndoableEdit edit) {
    undoableEditHappened(new UndoableEditEvent(source, edit));
  }

  @Override
  public void undoableEditHappened(Object source, String name, final Task onUndo, final Task onRedo) {
    // Wraps the two tasks in a named edit so callers get undo support without writing an
    // UndoableEdit class; task exceptions leave through doUndo or doRedo.
    undoableEditHappened(source, new UndoableNamedEdit(name) {
      @Override
      public void doUndo() throws Exception {
        onUndo.call();
      }

      @Override
      public void doRedo() throws Exception {
        onRedo.call();
      }
    });

  }


  // Do some sniffing to see if we're in the process of
  // redoing.
  public boolean isRedoing() {
    // Matches by method name only: any frame called redo, from any class, on the current thread
    // counts, and the whole stack is captured for every reported edit.
    StackTraceElement callStack[] = Thread.currentThread().getStackTrace();
    for (StackTraceElement e : callStack) {
      if ("redo".equals(e.getMethodName())) {
        return true;
      }
    }
    return false;
  }

  public boolean isUndoing() {
    StackTraceElement callStack[] = Thread.currentThread().getStackTrace();
    for (StackTraceElement e : callStack) {
      if ("undo".equals(e.getMethodName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Action whose enabled state and name are recomputed on demand by update() rather than tracked
   * by listeners.
   */
  private static abstract class UpdateableAction extends AbstractAction {

    public UpdateableAction(String name, Icon icon) {
      super(name, icon);
    }

    public UpdateableAction() {
      update();
    }

    public abstract void update();
  }

  private static class MyUndoManager extends UndoManager {

    // Uses the protected lastEdit() to tell whether the last edit is a CompoundEdit.
    public boolean isLastEditGroup() {
      // lastEdit() is protected in CompoundEdit, so a subclass is needed to reach it; with no
      // edits it gives null, and the result is false.
      UndoableEdit lastEdit = super.lastEdit();
      return lastEdit instanceof CompoundEdit;
    }
  }

  /**
   * Every method is empty, so edits reported to it vanish; getDummyNotifier hands out one shared
   * instance.
   */
  private static class DummyNotifier implements UndoNotifier {

    public void undoableEditHappened(UndoableEditEvent e) {
    }

    @Override
    public void undoableEditHappened(Object source, UndoableEdit edit) {
    }

    @Override
    public void undoableEditHappened(Object source, String name, Task onUndo, Task onRedo) {
    }
  }


}
