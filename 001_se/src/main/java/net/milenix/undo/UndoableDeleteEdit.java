package net.milenix.undo;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Msg;

/**
 * The deletion of an empty folder. It is made before the deletion, so it records the folder's
 * place: undo makes the folder again there, redo deletes it again.
 */
public class UndoableDeleteEdit extends UndoableNamedEdit {

  private final AlbumObject ao;
  private final AlbumObject parent;
  private final int position;

  public UndoableDeleteEdit(AlbumObject ao) {
    super(Msg.get("edit.delete"));
    this.ao = ao;
    this.parent = ao.getParent();
    this.position = parent != null ? parent.getChildren().indexOf(ao) : -1;
  }

  @Override
  public void doUndo() throws Exception {
    if (!ao.getFile().mkdir() && !ao.getFile().isDirectory())
      throw new IOException(Msg.get("edit.cantCreateFolder", ao.getFile()));
    if (parent != null) {
      Set<AlbumObject> toAdd = new LinkedHashSet<>();
      toAdd.add(ao);
      if (position >= 0 && position <= parent.getChildren().size())
        parent.add(position, toAdd);
      else
        parent.add(toAdd);
    }
  }

  @Override
  public void doRedo() throws Exception {
    ao.delete();
  }
}
