package se.dradedex.milenix.event;

/**
 * Progress counted in files: processed is the number of the current file, total the file count.
 */
public class FileProgressEvent extends ProgressEvent {

	public FileProgressEvent(Object source, String directory, String msg, int processed, int total) {
		super(source, directory, msg, processed, total);
	}
}
