package se.dradedex.milenix.structure;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A bounded work queue for a thread pool that makes the submitting thread wait while the queue is
 * full, instead of rejecting the task. A walk over many files thus never gets far ahead of the
 * threads reading them.
 */
public class LimitedQueue<E> extends LinkedBlockingQueue<E> {

    public LimitedQueue(int capacity) {
        super(capacity);
    }

    @Override
    public boolean offer(E e) {
        try {
            put(e);
            return true;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
