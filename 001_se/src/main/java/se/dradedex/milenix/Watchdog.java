package se.dradedex.milenix;

import java.awt.EventQueue;

/**
 * Watches the event dispatch thread. When it has not answered for STALL_MILLIS, the stall is
 * logged and the threads are dumped to a file in the configuration folder (MileNix.dumpThreads),
 * once a stall, so a hanging window can be reported. Switched on and off in the preferences.
 */
public class Watchdog {

    static final long CHECK_MILLIS = 2000;
    static final long STALL_MILLIS = 20000;

    private static Watchdog instance;

    private volatile Thread thread;
    private volatile long lastAnswer;

    private Watchdog() {
    }

    public static synchronized Watchdog getInstance() {
        if (instance == null) {
            instance = new Watchdog();
        }
        return instance;
    }

    /** Starts watching on a daemon thread of its own and returns at once. */
    public synchronized void run() {
        if (isRunning()) {
            return;
        }
        lastAnswer = System.currentTimeMillis();
        Thread t = new Thread("Watchdog") {
            @Override
            public void run() {
                boolean reported = false;
                while (thread == this) {
                    EventQueue.invokeLater(() -> lastAnswer = System.currentTimeMillis());
                    try {
                        Thread.sleep(CHECK_MILLIS);
                    } catch (InterruptedException ex) {
                        return;
                    }
                    long silence = System.currentTimeMillis() - lastAnswer;
                    if (silence > STALL_MILLIS && !reported) {
                        reported = true;
                        MileNix.logger.severe("The event dispatch thread has not answered for " + silence / 1000 + " s; dumping threads");
                        MileNix.dumpThreads();
                    } else if (silence <= CHECK_MILLIS + 1000) {
                        reported = false;
                    }
                }
            }
        };
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    public boolean isRunning() {
        return thread != null && thread.isAlive();
    }

    public synchronized void stop() {
        Thread t = thread;
        thread = null;
        if (t != null) {
            t.interrupt();
        }
    }
}
