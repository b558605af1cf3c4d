package info.cqs.remotefs;

/**
 * Told the running byte count of the file being transferred.
 */
public interface RemoteFSProgressMonitor {
	void bytesTransferred(long bytes);
}
