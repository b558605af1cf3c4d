package se.dradedex.milenix;

import org.json.simple.JSONAware;

/**
 * The kinds of album objects. The constant names are used as they are by skins and in the
 * album's JSON data, so they must not change.
 */
public enum Category implements JSONAware {
    folder,
    image,
    video,
    audio,
    /** A page template (.htt) that is turned into a page of the album */
    webPage,
    /** A link to an address on the web */
    webLocation,
    other;

    /**
     * The category's name in the user's language.
     */
    public String getPrintableName() {
        return Msg.get("category." + name());
    }

    /**
     * The name as a JSON string, for objects' variables written to the album's JSON data.
     */
    @Override
    public String toJSONString() {
        return '"' + name() + '"';
    }
}
