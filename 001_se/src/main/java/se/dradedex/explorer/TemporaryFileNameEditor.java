package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.io.IOException;

import se.dradedex.milenix.Msg;
import se.dradedex.util.IO;

/**
 * Stands in for a thumbnail's label editor during one rename, when the labels show something
 * other than file names. The name is edited without its extension, which the file keeps. When the
 * rename ends the previous editor returns.
 */
class TemporaryFileNameEditor extends AbstractEditor {

    private MileNixObject.LabelEditor previous;

    public TemporaryFileNameEditor(MileNixObject jao) {
        super(jao);
    }

    /**
     * Put this editor in place of the thumbnail's current one.
     */
    void install() {
        previous = jao.editor;
        jao.remove(previous);
        jao.editor = this;
        jao.add(this, BorderLayout.CENTER);
        refresh();
        setSelected(jao.isSelected());
        jao.validate();
    }

    @Override
    public String readText() {
        return ao.isFolder() ? ao.getName() : IO.baseName(ao.getName());
    }

    @Override
    public void writeText(String newValue) throws IOException {
        String name = newValue.trim();
        String ext = ao.isFolder() ? "" : IO.extensionOf(ao.getName());
        // A typed extension that is the file's own is not doubled.
        if (ext.length() > 0 && !IO.extensionOf(name).equalsIgnoreCase(ext))
            name = name + "." + ext;
        if (newValue.trim().length() == 0 || !ao.setName(name))
            throw new IOException(Msg.get("edit.renameError", ao.getName(), name));
    }

    @Override
    public String getPromptText() {
        return Msg.get("ui.fileName");
    }

    @Override
    void setEditing(boolean editing) {
        super.setEditing(editing);
        if (!editing && previous != null && jao.editor == this) {
            jao.remove(this);
            jao.editor = previous;
            jao.add(previous, BorderLayout.CENTER);
            previous.refresh();
            previous.setSelected(jao.isSelected());
            previous = null;
            jao.validate();
            jao.repaint();
        }
    }
}
