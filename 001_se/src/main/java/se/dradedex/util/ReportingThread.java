package se.dradedex.util;

/**
 * A thread that reports what its work throws instead of losing it: the work goes into
 * runWithTry, and anything thrown there is logged with its stack trace. finishedNormally tells
 * afterwards whether the work completed.
 */
public class ReportingThread extends Thread {

    private volatile boolean finishedNormally = false;

    public ReportingThread(String name) {
        super(name);
    }

    @Override
    public void run() {
        try {
            runWithTry();
            finishedNormally = true;
        } catch (Throwable t) {
            Debug.logErr(getName() + " failed: " + t);
            t.printStackTrace(System.err);
        }
    }

    /** The thread's work; by default the Runnable target, as Thread.run runs it. */
    protected void runWithTry() throws Throwable {
        super.run();
    }

    /** True once runWithTry has returned without throwing. */
    public boolean finishedNormally() {
        return finishedNormally;
    }
}
