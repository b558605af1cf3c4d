package se.dradedex.explorer;

import java.io.IOException;

import se.dradedex.milenix.Msg;
import se.dradedex.milenix.Tracer;

/**
 * Inline album object title editor.
 */
class TitleEditor extends AbstractEditor {

    public TitleEditor(MileNixObject jao) {
        super(jao);
    }

    @Override
    public String readText() {
        String title = ao.getTitle();
        return title != null ? title : "";
    }

    @Override
    public void writeText(String newValue) throws IOException {
        // A title the object refuses leaves the stored value, which refresh then shows.
        if (ao.setTitle(newValue))
            Tracer.getInstance().trace("title edited", "location:explorer");
    }

    @Override
    public String getPromptText() {
        return Msg.get("ui.addTitle");
    }
}
