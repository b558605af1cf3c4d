package net.milenix.undo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import javax.swing.Action;

import org.junit.jupiter.api.Test;

import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectFactory;

public class UndoHandlerTest {

    @Test
    void editsOfAlbumObjectsUndoAndRedo() throws Exception {
        File dir = Files.createTempDirectory("undo").toFile();
        for (String n : new String[] { "a.jpg", "b.jpg" })
            Files.write(new File(dir, n).toPath(), new byte[] { 1 });
        new File(dir, "sub").mkdir();
        AlbumBean engine = new AlbumBean();
        engine.setDirectory(dir.getAbsolutePath());
        AlbumObjectFactory factory = new AlbumObjectFactory(engine);
        UndoHandler undo = UndoHandler.getInstance();
        factory.setUndoNotifier(undo);
        Action undoAction = undo.getUndoAction(), redoAction = undo.getRedoAction();
        AlbumObject root = factory.createInstance(dir);
        AlbumObject a = root.getChild("a.jpg"), b = root.getChild("b.jpg"), sub = root.getChild("sub");
        undo.discardAllEdits();
        assertFalse(undoAction.isEnabled());

        // A move is undone on disk and in the model, and redone again
        a.moveTo(sub);
        assertTrue(new File(dir, "sub/a.jpg").exists());
        assertTrue(undoAction.isEnabled());
        undoAction.actionPerformed(null);
        assertTrue(new File(dir, "a.jpg").exists());
        assertFalse(new File(dir, "sub/a.jpg").exists());
        assertSame(a, root.getChild("a.jpg"));
        assertTrue(redoAction.isEnabled());
        redoAction.actionPerformed(null);
        assertTrue(new File(dir, "sub/a.jpg").exists());
        assertFalse(redoAction.isEnabled());

        // Edits between a group edit's registration and its end() undo as one step; edits made
        // while undoing are not recorded
        UndoableGroupEdit group = new UndoableGroupEdit("Organize");
        undo.undoableEditHappened(this, group);
        b.setIncluded(false);
        b.moveTo(sub);
        group.end();
        undo.update();
        assertEquals("Organize", group.getPresentationName());
        undoAction.actionPerformed(null);
        assertTrue(new File(dir, "b.jpg").exists());
        assertTrue(root.getChild("b.jpg").isIncluded());
        assertTrue(new File(dir, "sub/a.jpg").exists(), "only the group was undone");
        redoAction.actionPerformed(null);
        assertFalse(sub.getChild("b.jpg").isIncluded());

        // Deleting an empty folder is undoable; adding objects is undone but never redone
        AlbumObject empty = root.createFolder("empty");
        empty.delete();
        assertFalse(new File(dir, "empty").exists());
        undoAction.actionPerformed(null);
        assertTrue(new File(dir, "empty").isDirectory());
        assertNotNull(root.getChild("empty"));
        File c = new File(dir, "c.jpg");
        Files.write(c.toPath(), new byte[] { 1 });
        root.add(Set.of(factory.createInstance(c, root)));
        assertNotNull(root.getChild("c.jpg"));
        undoAction.actionPerformed(null);
        assertFalse(c.exists());
        assertNull(root.getChild("c.jpg"));
        assertFalse(redoAction.isEnabled());

        // A failing step surfaces as UndoRedoException
        UndoableMoveEdit fromNowhere = new UndoableMoveEdit(root, sub, "x", -1);
        assertThrows(UndoRedoException.class, fromNowhere::undo);
    }
}
