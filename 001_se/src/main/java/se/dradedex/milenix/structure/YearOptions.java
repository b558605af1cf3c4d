package se.dradedex.milenix.structure;

import java.text.SimpleDateFormat;
import java.util.Date;

import se.dradedex.milenix.Msg;

/**
 * Choices for the year level of date folders, as SimpleDateFormat patterns.
 */
public enum YearOptions {
    FOUR_DIGIT_YEAR("yyyy"),
    TWO_DIGIT_YEAR("yy"),
    NONE("");

    private final String pattern;

    YearOptions(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }

    /**
     * The option with the given pattern, or null.
     */
    public static YearOptions forPattern(String pattern) {
        for (YearOptions o : values()) {
            if (o.pattern.equals(pattern)) {
                return o;
            }
        }
        return null;
    }

    /**
     * Shown as today's date in the option's form.
     */
    @Override
    public String toString() {
        return pattern.length() > 0 ? new SimpleDateFormat(pattern).format(new Date()) : Msg.get("ui.none");
    }
}
