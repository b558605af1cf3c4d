package se.dradedex.explorer;

import java.io.IOException;

import javax.swing.JTextArea;

import se.dradedex.milenix.Msg;
import se.dradedex.milenix.Tracer;

/**
 * Inline album object caption editor.
 */
class CaptionEditor extends AbstractEditor {

    /**
     * Constructor for the CaptionEditor object
     *
     * @param jao  The object whose caption is edited
     */
    public CaptionEditor(MileNixObject jao) {
        super(jao);
    }

    /**
     * Gets the editArea attribute of the CaptionEditor object
     *
     * @return  The editArea value
     */
    protected JTextArea getEditArea() {
        // Runs only when the area is first created. The setting lasts as long as that area is
        // reused.
        if (editArea == null) {
            super.getEditArea();
            // We need HTML editing, so fix this.
            editArea.setAllowHTMLEditing(true);
        }

        return editArea;
    }

    /**
     * Get the text that should be edited. Subclasses should implement this to
     * read the current value from the album object.
     */
    @Override
    public String readText() {
        // The caption is stored as the object's comment.
        return ao.getComment();
    }

    /**
     * Set a new value. Subclasses should implement this to write a new value to
     * the album object.
     */
    @Override
    public void writeText(String newValue) throws IOException {
        ao.setComment(newValue);
        // Traced only after setComment returned without an exception.
        Tracer.getInstance().trace("caption edited", "location:explorer");
    }

    /**
     * Get the prompt that should appear when the mouse hovers to indicate that
     * the caption can be added.
     */
    @Override
    public String getPromptText() {
        return Msg.get("ui.addCaption");
    }
}
