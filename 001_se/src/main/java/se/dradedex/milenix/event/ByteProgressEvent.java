package se.dradedex.milenix.event;

/**
 * Progress counted in bytes. One instance follows a whole transfer: update moves it to the next
 * file.
 */
public class ByteProgressEvent extends ProgressEvent {

	public ByteProgressEvent(Object source, long total) {
		this(source, "", "", 0, total);
	}

	public ByteProgressEvent(Object source, String directory, String msg, long processed, long total) {
		super(source, directory, msg, processed, total);
	}

	public void update(String directory, String msg, long processed) {
		this.directory = directory;
		this.msg = msg;
		this.processed = processed;
	}
}
