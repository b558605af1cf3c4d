package se.dradedex.explorer;

import java.io.IOException;

import se.dradedex.milenix.Msg;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.StringUtil;

/**
 * Inline album object keywords editor. New keywords are made known to the explorer, so the
 * filter bar can complete them.
 */
class KeywordsEditor extends AbstractEditor {

    public KeywordsEditor(MileNixObject jao) {
        super(jao);
    }

    @Override
    public String readText() {
        String keywords = ao.getKeywords();
        return keywords != null ? keywords : "";
    }

    @Override
    public void writeText(String newValue) throws IOException {
        ao.setKeywords(newValue);
        jao.context.context.knownKeywords.addAll(StringUtil.stringToSet(newValue));
        Tracer.getInstance().trace("keywords edited", "location:explorer");
    }

    @Override
    public String getPromptText() {
        return Msg.get("ui.addKeywords");
    }
}
