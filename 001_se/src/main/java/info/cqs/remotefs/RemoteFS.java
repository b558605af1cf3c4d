package info.cqs.remotefs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection to a remote file system. Relative paths are resolved against the current
 * directory. A request the server refuses throws RemoteFSException; a broken connection throws
 * IOException.
 */
public interface RemoteFS {
	void setPort(int port) throws RemoteFSException;

	int getPort() throws RemoteFSException;

	/** Makes the next connect use UTF-8 for file names (FTP) */
	void setForceUTF8(boolean force) throws RemoteFSException;

	boolean isForceUTF8() throws RemoteFSException;

	/** Passive data connections (FTP) */
	void setPassiveMode(boolean mode) throws RemoteFSException;

	boolean isPassiveMode() throws RemoteFSException;

	void connect(String server, String user, String password) throws IOException, RemoteFSException;

	/** Called from another thread to break off a connect under way */
	void abortConnect() throws RemoteFSException, IOException;

	void disconnect() throws IOException, RemoteFSException;

	boolean isConnected() throws RemoteFSException;

	String getDirectory() throws IOException, RemoteFSException;

	void setDirectory(String directory) throws IOException, RemoteFSException;

	void toParentDirectory() throws RemoteFSException, IOException;

	void createDirectory(String name) throws IOException, RemoteFSException;

	void removeDirectory(String name) throws IOException, RemoteFSException;

	/** Lists the current directory */
	RemoteFile[] getFiles() throws IOException, RemoteFSException;

	/** Lists the given directory, or the current one when dir is empty */
	RemoteFile[] getFiles(String dir) throws IOException, RemoteFSException;

	/** Uploads the file under its own name into the current directory */
	void putFile(File file) throws IOException, RemoteFSException;

	void putFile(File file, String path) throws IOException, RemoteFSException;

	/** Uploads everything the stream gives, then closes it */
	void put(InputStream in, String path) throws IOException, RemoteFSException;

	/** Downloads the file into out, telling the progress monitor */
	void get(String path, OutputStream out) throws IOException, RemoteFSException;

	/** Downloads the file into out without telling the progress monitor */
	void getUnmonitored(String path, OutputStream out) throws IOException, RemoteFSException;

	void removeFile(String filename) throws IOException, RemoteFSException;

	void setProgressMonitor(RemoteFSProgressMonitor monitor);

	void rename(String from, String to) throws IOException, RemoteFSException;

	boolean exists(String path) throws IOException, RemoteFSException;

	boolean existsDirectory(String path) throws IOException, RemoteFSException;

	/** Keeps the connection alive */
	void noop() throws IOException, RemoteFSException;
}
