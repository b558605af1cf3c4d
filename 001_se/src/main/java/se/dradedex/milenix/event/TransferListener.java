/*
 * Callbacks for the start, progress and end of processing, each given a ProgressEvent, plus errors
 * reported with their File.
 */
package se.dradedex.milenix.event;

import java.io.File;
import java.util.EventListener;

/**
 * Receives the progress of uploads and downloads.
 */
public interface TransferListener extends EventListener {
	void fileProcessingStarted(ProgressEvent e);

	void fileProcessingProgress(ProgressEvent e);

	void fileProcessingFinished(ProgressEvent e);

	void errorOccured(Throwable t, File f);
}
