package se.dradedex.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named after their pool ("Icon loader 1", "Icon loader 2", …), so thread
 * dumps tell the pools apart and idle pools never keep the program from exiting.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, name + ' ' + count.incrementAndGet());
        t.setDaemon(true);
        return t;
    }
}
