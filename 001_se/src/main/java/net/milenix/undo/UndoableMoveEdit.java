package net.milenix.undo;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Msg;

/**
 * The move (or rename) of an album object. It is made before the move, so it records where the
 * object was: undo moves it back there under its old name, redo moves it again.
 */
public class UndoableMoveEdit extends UndoableNamedEdit {

  private final AlbumObject ao;
  private final AlbumObject oldParent, newParent;
  private final String oldName, newName;
  private final int oldPosition, newPosition;

  public UndoableMoveEdit(AlbumObject ao, AlbumObject newParent, String newName, int position) {
    super(Msg.get("edit.move"));
    this.ao = ao;
    this.oldParent = ao.getParent();
    this.oldName = ao.getName();
    this.oldPosition = oldParent != null ? oldParent.getChildren().indexOf(ao) : -1;
    this.newParent = newParent;
    this.newName = newName;
    this.newPosition = position;
  }

  @Override
  public void doUndo() throws Exception {
    if (oldParent == null)
      throw new IllegalStateException(Msg.get("edit.cantUndo"));
    ao.moveTo(oldParent, oldName, oldPosition);
  }

  @Override
  public void doRedo() throws Exception {
    ao.moveTo(newParent, newName, newPosition);
  }
}
