package info.cqs.remotefs;

import java.util.Date;

/**
 * A file or folder on a server. Remote files are ordered and compared by their full path.
 */
public interface RemoteFile extends Comparable<RemoteFile> {
	/** The last segment of the path */
	String getName();

	/** The path as listed or as given, relative to the folder it was read from */
	String getFullPath();

	long size();

	boolean isDirectory();

	Date getModificationDate();
}
