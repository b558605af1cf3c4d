package se.dradedex.milenix.structure;

import java.text.SimpleDateFormat;
import java.util.Date;

import se.dradedex.milenix.Msg;

/**
 * Choices for the month level (and below) of date folders, as SimpleDateFormat patterns.
 */
public enum MonthOptions {
    TWO_DIGIT_MONTH("MM"),
    MONTH_NAME("MMMM"),
    NUMBER_AND_MONTH_NAME("MM MMMM"),
    YEAR_AND_MONTH("yyyy-MM"),
    YEAR_MONTH_AND_DAY("yyyy-MM-dd"),
    NONE("");

    private final String pattern;

    MonthOptions(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }

    /**
     * The option with the given pattern, or null.
     */
    public static MonthOptions forPattern(String pattern) {
        for (MonthOptions o : values()) {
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
