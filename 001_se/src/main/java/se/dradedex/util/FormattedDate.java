package se.dradedex.util;

import java.text.DateFormat;
import java.util.Date;

/**
 * A date that prints itself in a given format, so templates can both show it (${fileDate}) and
 * use it as a date.
 */
public class FormattedDate extends Date {

    private final DateFormat format;

    public FormattedDate(Date date, DateFormat format) {
        this(date.getTime(), format);
    }

    public FormattedDate(long time, DateFormat format) {
        super(time);
        this.format = format;
    }

    @Override
    public String toString() {
        // DateFormat instances are not thread safe and may be shared.
        synchronized (format) {
            return format.format(this);
        }
    }
}
