package se.dradedex.explorer;

import java.awt.BorderLayout;

/**
 * File name editor that stands in for a thumbnail's label editor during one rename, when the
 * labels show something other than file names. When the rename ends the previous editor returns.
 */
class TemporaryFileNameEditor extends FileNameEditor {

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
        setSelected(jao.isSelected());
        jao.validate();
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
