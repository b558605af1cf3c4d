package net.milenix.undo;

import javax.swing.undo.AbstractUndoableEdit;

/**
 * An undoable edit shown under a given name. Subclasses do the work in doUndo and doRedo; their
 * failures become UndoRedoExceptions.
 */
public abstract class UndoableNamedEdit extends AbstractUndoableEdit {

  private final String name;

  public UndoableNamedEdit(String name) {
    this.name = name;
  }

  public abstract void doUndo() throws Exception;

  public abstract void doRedo() throws Exception;

  @Override
  public void undo() {
    super.undo();
    try {
      doUndo();
    } catch (UndoRedoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new UndoRedoException(ex);
    }
  }

  @Override
  public void redo() {
    super.redo();
    try {
      doRedo();
    } catch (UndoRedoException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new UndoRedoException(ex);
    }
  }

  @Override
  public String getPresentationName() {
    return name;
  }
}
