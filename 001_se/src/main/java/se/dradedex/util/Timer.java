package se.dradedex.util;

/**
 * A java.util.Timer whose thread is a daemon, so a pending task never keeps the program from
 * exiting.
 */
public class Timer extends java.util.Timer {

    public Timer() {
        super(true);
    }
}
