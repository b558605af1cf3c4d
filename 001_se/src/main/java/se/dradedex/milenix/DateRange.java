package se.dradedex.milenix;

/**
 * First and last camera date (milliseconds since the epoch) of the objects of a folder. 0 means
 * no date.
 */
public class DateRange {

    public final long first;
    public final long last;

    public DateRange(long first, long last) {
        this.first = first;
        this.last = last;
    }
}
