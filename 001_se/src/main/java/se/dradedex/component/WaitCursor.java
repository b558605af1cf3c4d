package se.dradedex.component;

import java.awt.Cursor;
import java.awt.Window;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import se.dradedex.util.NamedThreadFactory;

/**
 * Switch to Wait cursor after waiting delay milliseconds if there is some work to be done.
 * Wait cursor stays active until all work is done.
 * Number of workers is tracked, so that the same WaitCursor can be used for many components that can request 
 * wait cursor independently from each other.
 */
public class WaitCursor {
    
    private final Window parent;
    private long delay = 200;
 
    /**
     * Not synchronized, so workStarted and workDone must be called from a single thread.
     */
    private int nWorkers = 0;

    private final ScheduledExecutorService delayedService = Executors.newScheduledThreadPool(1,
            new NamedThreadFactory("Wait cursor"));
    
    private ScheduledFuture pendingWaitCursor; 
    
    public WaitCursor(Window parent) {
        this.parent = parent;
    }

    public WaitCursor(Window parent, long delay) {
        this.parent = parent;
        this.delay = delay;
    }
    
    /**
     * Each call must be matched by one workDone. Only one delayed switch is pending at a time; a
     * new one is scheduled only after the previous one ran or was cancelled.
     */
    public void workStarted() {
        nWorkers++;
        
        //Activate work cursor after delay
        if (pendingWaitCursor == null || pendingWaitCursor.isDone() || pendingWaitCursor.isCancelled()) {
            pendingWaitCursor = delayedService.schedule(new Runnable() {
                @Override
                public void run() {
                    parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                }
            }, delay, TimeUnit.MILLISECONDS);
        }
    }
    
    public void workDone() {
        nWorkers--;
        if (nWorkers < 0) {
            nWorkers = 0; //Not clean but safe
        }
        
        // The default cursor comes back only when the last worker finishes. cancel(false) does not
        // interrupt a task that is already running.
        if (nWorkers == 0) {
            if (pendingWaitCursor != null && !pendingWaitCursor.cancel(false)) {
                try {
                    pendingWaitCursor.get(); // let a running switch finish before restoring
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    // nothing to wait for
                } catch (CancellationException e) {
                    // nothing to wait for
                }
            }
            parent.setCursor(Cursor.getDefaultCursor());
        }
    }
    
}
