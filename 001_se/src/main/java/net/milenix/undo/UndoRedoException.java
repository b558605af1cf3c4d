package net.milenix.undo;

/**
 * An undo or redo that failed, carrying the cause. Unchecked, so it passes through
 * UndoManager.undo() and redo().
 */
public class UndoRedoException extends RuntimeException {

  public UndoRedoException(Throwable cause) {
    super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
  }
}
