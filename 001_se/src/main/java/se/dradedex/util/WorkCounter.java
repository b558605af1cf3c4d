package se.dradedex.util;

/**
 * A simple class for controlling the number of started threads.
 * Very crude class.
 * 
 */
public class WorkCounter {

	private int count = 0;

	/**
	 * Wait until count is 0, then increase it.
	 */
	public synchronized void waitForIdle() {
		// An interrupt ends the wait, and count is still increased afterwards.
		if (count > 0) {
			try {
				while (count != 0)
					wait();
			} catch (InterruptedException ex) {
			}
		}
		workStarted();
	}

	/**
	 * Increase work count
	 */
	public void workStarted() {
		// Called from waitForIdle while holding the lock.
		count++;
		printState();
	}

	/**
	 * Decrease the work counter
	 */
	public synchronized void workDone() {
		count--;
		// Wakes one waiter, which increases count again, so the rest keep waiting.
		notify();
		printState();
	}

	private void printState() {
	}
}
