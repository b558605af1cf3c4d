/*
 * Checks the shared UndoHandler against album objects built on a temporary folder holding a.jpg
 * and b.jpg. The factory reports edits to the handler, whose undo and redo actions the test
 * invokes directly and whose enabled states it checks. The test covers grouped edits, folder
 * deletion and addition, and a failing undo, in that order.
 */
package net.milenix.undo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import javax.swing.Action;

import org.junit.jupiter.api.Test;

import se.dradedex.milenix.*;

public class UndoHandlerTest {

    @Test
    void groupsFolderEditsAdditionsAndFailures() throws Exception {
        File dir = Files.createTempDirectory("undo").toFile();
        for (String n : new String[] { "a.jpg", "b.jpg" })
            Files.write(new File(dir, n).toPath(), new byte[] { 1 });
        AlbumBean engine = new AlbumBean();
        engine.setDirectory(dir.getAbsolutePath());
        AlbumObjectFactory factory = new AlbumObjectFactory(engine);
        UndoHandler undo = UndoHandler.getInstance();
        factory.setUndoNotifier(undo);
        Action undoAction = undo.getUndoAction(), redoAction = undo.getRedoAction();
        AlbumObject root = factory.createInstance(dir), b = root.getChild("b.jpg");
        // Clears edits the shared handler may still hold, for example from building the root, so
        // undo starts disabled.
        undo.discardAllEdits();
        assertFalse(undoAction.isEnabled());

        // Edits between a group's registration and its end() undo as one step
        AlbumObject sub = root.createFolder("sub");
        UndoableGroupEdit group = new UndoableGroupEdit("Organize");
        // The group is registered before its edits so that the include change and the move go into
        // it until end(); update then refreshes the actions.
        undo.undoableEditHappened(this, group);
        b.setIncluded(false);
        b.moveTo(sub);
        group.end();
        undo.update();
        undoAction.actionPerformed(null);
        assertTrue(new File(dir, "b.jpg").exists());
        assertTrue(root.getChild("b.jpg").isIncluded());
        // The folder was created before the group was registered, so it is a separate edit and
        // survives this undo.
        assertNotNull(root.getChild("sub"), "only the group was undone");
        redoAction.actionPerformed(null);
        assertFalse(sub.getChild("b.jpg").isIncluded());
        assertFalse(redoAction.isEnabled());

        // Deleting an empty folder is undone; adding objects is undone but never redone
        AlbumObject empty = root.createFolder("empty");
        empty.delete();
        undoAction.actionPerformed(null);
        assertTrue(new File(dir, "empty").isDirectory());
        assertNotNull(root.getChild("empty"));
        File c = new File(dir, "c.jpg");
        Files.write(c.toPath(), new byte[] { 1 });
        root.add(Set.of(factory.createInstance(c, root)));
        undoAction.actionPerformed(null);
        // Undoing an addition removes the file from disk as well as the child from the folder.
        assertFalse(c.exists());
        assertNull(root.getChild("c.jpg"));
        assertFalse(redoAction.isEnabled());

        // A failing step surfaces as UndoRedoException
        assertThrows(UndoRedoException.class, new UndoableMoveEdit(root, sub, "x", -1)::undo);
    }
}
