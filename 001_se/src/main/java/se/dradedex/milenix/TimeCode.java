package se.dradedex.milenix;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.Locale;

/**
 * A position or length in a video, with millisecond precision. Immutable; stored in album object
 * properties (XML encoded through the "millis" property).
 */
public class TimeCode implements Serializable {

    private final long millis;

    @ConstructorProperties({"millis"})
    public TimeCode(long millis) {
        this.millis = Math.max(0, millis);
    }

    public static TimeCode fromMillis(long millis) {
        return new TimeCode(millis);
    }

    public long getMillis() {
        return millis;
    }

    public long asMillis() {
        return millis;
    }

    /**
     * "HH:MM:SS.mmm", the form ffmpeg takes for -ss and -t.
     */
    public String toFfmpegString() {
        long s = millis / 1000;
        return String.format(Locale.ROOT, "%02d:%02d:%02d.%03d", s / 3600, s / 60 % 60, s % 60, millis % 1000);
    }

    /**
     * Whole seconds, e.g. "5", "1:05" or "1:01:05".
     */
    public String toShortString() {
        long s = millis / 1000;
        if (s >= 3600) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        if (s >= 60) {
            return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
        }
        return Long.toString(s);
    }

    /**
     * Like toShortString with tenths of a second, e.g. "5.0", "1:05.3".
     */
    @Override
    public String toString() {
        return toShortString() + "." + (millis % 1000) / 100;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TimeCode && ((TimeCode) obj).millis == millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }
}
