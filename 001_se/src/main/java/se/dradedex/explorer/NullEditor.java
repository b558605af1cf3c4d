package se.dradedex.explorer;

import java.awt.Dimension;

/**
 * Placeholder label of a thumbnail until its real editor is installed on the first paint. It
 * takes the room of one text line, so the layout doesn't jump when the editor arrives.
 */
class NullEditor extends MileNixObject.LabelEditor {

    public NullEditor(MileNixObject jao) {
        super(jao);
        setOpaque(false);
        setPreferredSize(new Dimension(jao.context.getIconBounds().width, getFontMetrics(getFont()).getHeight() + 3));
    }

    void refresh() {
        repaint();
    }

    void setEditing(boolean edit) {
        // The real editor is installed on the next paint, which then takes over the editing.
        if (edit)
            jao.repaint();
    }

    boolean isEditing() {
        return false;
    }

    void setSelected(boolean selected) {
        repaint();
    }
}
