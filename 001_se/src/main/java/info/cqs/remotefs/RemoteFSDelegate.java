package info.cqs.remotefs;

import java.io.IOException;

import se.dradedex.milenix.TransferProtocol;

/**
 * A RemoteFS for either protocol that reconnects and retries after a broken connection and tells
 * disk-space listeners when the stored content changed. Made by RemoteFSBean.createInstance.
 */
public interface RemoteFSDelegate extends RemoteFS {
	TransferProtocol getProtocol();

	void setProtocol(TransferProtocol protocol);

	/** Connects and disconnects, throwing when either fails */
	void testConnection(String server, String user, String password) throws IOException, RemoteFSException;

	/** Connects again with the last credentials and returns to the current directory */
	void reconnect() throws RemoteFSException, IOException;

	RemoteFile[] getFiles(RemoteFileFilter filter) throws IOException, RemoteFSException;

	RemoteFile[] getFiles(String dir, RemoteFileFilter filter) throws IOException, RemoteFSException;

	void addDiskSpaceListener(DiskSpaceListener listener);

	void removeDiskSpaceListener(DiskSpaceListener listener);
}
