package se.dradedex.milenix.event;

import java.util.EventObject;

/**
 * Progress of a transfer: the folder and message being processed and a processed/total count
 * (files or bytes, see the subclasses). A listener asks the sender to stop through abortProcessing;
 * the sender checks isAborted between files.
 */
public class ProgressEvent extends EventObject {
	public volatile String directory;
	public volatile String msg;
	public volatile long processed;
	public volatile long total;
	private volatile boolean aborted = false;

	public ProgressEvent(Object source, String directory, String msg, long processed, long total) {
		super(source);
		this.directory = directory;
		this.msg = msg;
		this.processed = processed;
		this.total = total;
	}

	public void abortProcessing() {
		aborted = true;
	}

	public boolean isAborted() {
		return aborted;
	}
}
