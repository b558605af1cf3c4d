package se.dradedex.io;

/**
 * A file that can keep what it has learnt about the file system (existence, size, date) instead of
 * asking again. Switching caching off makes it ask every time, for listings that must stay live.
 */
public interface Cached {

    void setCacheing(boolean cacheing);
}
