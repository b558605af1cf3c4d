package net.milenix.undo;

import javax.swing.UIManager;
import javax.swing.undo.CompoundEdit;

/**
 * Several edits undone and redone as one. Once registered with the undo handler, the edits that
 * happen until end() is called join this group. Its name, or the one a subclass gives in
 * getPresentationName, labels the undo and redo menu items.
 */
public class UndoableGroupEdit extends CompoundEdit {

  private final String name;

  public UndoableGroupEdit() {
    this(null);
  }

  public UndoableGroupEdit(String name) {
    this.name = name;
  }

  @Override
  public String getPresentationName() {
    return name != null ? name : super.getPresentationName();
  }

  @Override
  public String getUndoPresentationName() {
    return UIManager.getString("AbstractUndoableEdit.undoText") + " " + getPresentationName();
  }

  @Override
  public String getRedoPresentationName() {
    return UIManager.getString("AbstractUndoableEdit.redoText") + " " + getPresentationName();
  }
}
