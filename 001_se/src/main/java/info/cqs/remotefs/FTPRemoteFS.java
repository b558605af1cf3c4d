/*
 * Adapts a commons-net FTPClient to the RemoteFS contract. connect builds and configures a fresh
 * client, publishes it in a volatile field so abortConnect on another thread can close it, and
 * records whether the server offers MLSD listings. Every other operation fetches the live client
 * through client(), which throws IOException when there is none, and turns a false result into a
 * RemoteFSException built from the server's last reply. Where a server's code for a missing file
 * varies, refusedOrMissing checks existence and reports 550 instead. Transfers pass running byte
 * totals to the progress monitor that was set before the call.
 */
package info.cqs.remotefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

/**
 * RemoteFS over FTP (commons-net). Binary transfers; passive or active data connections; with
 * forced UTF-8 the control connection and file names use UTF-8. Listings use MLSD where the
 * server offers it, for exact times, and LIST otherwise.
 */
class FTPRemoteFS implements RemoteFS {
	/**
	 * Volatile because abortConnect and isConnected may read it from a thread other than the one
	 * running connect; null while not connected.
	 */
	private volatile FTPClient client;
	private int port = 21;
	private boolean forceUTF8 = false;
	private boolean passiveMode = true;
	/**
	 * Recomputed on every connect; picks MLSD or LIST in getFiles and turns on the check for an
	 * empty MLSD listing and the skipping of self and parent entries.
	 */
	private boolean mlsd;
	/**
	 * Written by abortConnect on another thread and read by the failing connect, so it must be
	 * volatile; reset at the start of each connect.
	 */
	private volatile boolean aborted;
	private RemoteFSProgressMonitor monitor;

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public void setForceUTF8(boolean force) {
		this.forceUTF8 = force;
	}

	public boolean isForceUTF8() {
		return forceUTF8;
	}

	public void setPassiveMode(boolean mode) {
		this.passiveMode = mode;
		// Applied to a live client at once as well as to the next connect, which reads passiveMode
		// again.
		FTPClient c = client;
		if (c != null) {
			if (mode)
				c.enterLocalPassiveMode();
			else
				c.enterLocalActiveMode();
		}
	}

	public boolean isPassiveMode() {
		return passiveMode;
	}

	public void connect(String server, String user, String password) throws IOException, RemoteFSException {
		aborted = false;
		// Any previous client is closed first so its connection is not left open when the field is
		// replaced.
		FTPClient old = client;
		if (old != null)
			closeQuietly(old);
		FTPClient c = new FTPClient();
		if (forceUTF8) {
			// Must be set before connecting, as the control streams are made on connect.
			c.setControlEncoding("UTF-8");
		}
		// 30 s to open the control connection and 2 min of silence on a data connection before the
		// call fails with an IOException.
		c.setConnectTimeout(30000);
		c.setDataTimeout(Duration.ofMinutes(2));
		// Published before the blocking connect so abortConnect can close this very client while
		// it waits.
		client = c;
		try {
			c.connect(server, port);
			// Set after connect because it applies to the open socket: 120 s without a control
			// reply fails the call.
			c.setSoTimeout(120000);
			if (!FTPReply.isPositiveCompletion(c.getReplyCode())) {
				throw refused(c);
			}
			if (!c.login(user, password)) {
				throw refused(c);
			}
			if (forceUTF8) {
				// Servers that don't know the command keep their default, so the reply is not checked.
				c.sendCommand("OPTS UTF8 ON");
			}
			// Binary mode keeps the file bytes unchanged in transit, whereas ASCII mode may
			// rewrite line endings.
			if (!c.setFileType(FTP.BINARY_FILE_TYPE)) {
				throw refused(c);
			}
			if (passiveMode)
				c.enterLocalPassiveMode();
			else
				c.enterLocalActiveMode();
			mlsd = c.hasFeature("MLST");
		} catch (IOException ex) {
			closeQuietly(c);
			// Closing the client from abortConnect makes connect or login fail with an
			// IOException, which is reported here as an abort.
			if (aborted) {
				throw new InterruptedIOException("Aborted");
			}
			// A server that can't be reached is a refusal the caller must see, not a broken
			// connection to retry.
			throw new RemoteFSException(ex.getMessage() != null ? ex.getMessage() : ex.toString());
		} catch (RemoteFSException ex) {
			// A refused greeting, login or type command still leaves an open socket, so it is
			// closed before rethrowing.
			closeQuietly(c);
			throw ex;
		}
	}

	public void abortConnect() {
		aborted = true;
		FTPClient c = client;
		if (c != null) {
			closeQuietly(c);
		}
	}

	public void disconnect() throws IOException {
		FTPClient c = client;
		// Cleared before logging out so client() and isConnected already report no connection,
		// even if logout or disconnect throws.
		client = null;
		if (c == null)
			return;
		try {
			if (c.isConnected())
				c.logout();
		} catch (IOException ignore) {
			// The connection is closed below in any case
		} finally {
			c.disconnect();
		}
	}

	public boolean isConnected() {
		FTPClient c = client;
		// Besides the connected flag, asks whether the socket can still be used, so a dropped
		// connection reads as not connected.
		return c != null && c.isConnected() && c.isAvailable();
	}

	public String getDirectory() throws IOException, RemoteFSException {
		FTPClient c = client();
		String dir = c.printWorkingDirectory();
		if (dir == null)
			throw refused(c);
		return dir;
	}

	public void setDirectory(String directory) throws IOException, RemoteFSException {
		FTPClient c = client();
		if (!c.changeWorkingDirectory(directory))
			throw refused(c);
	}

	public void toParentDirectory() throws IOException, RemoteFSException {
		FTPClient c = client();
		if (!c.changeToParentDirectory())
			throw refused(c);
	}

	public void createDirectory(String name) throws IOException, RemoteFSException {
		FTPClient c = client();
		if (!c.makeDirectory(name))
			throw refused(c);
	}

	public void removeDirectory(String name) throws IOException, RemoteFSException {
		FTPClient c = client();
		if (!c.removeDirectory(name))
			throw refused(c);
	}

	public RemoteFile[] getFiles() throws IOException, RemoteFSException {
		return getFiles("");
	}

	public RemoteFile[] getFiles(String dir) throws IOException, RemoteFSException {
		FTPClient c = client();
		// An empty dir lists the current directory; null also tells the missing-folder check below
		// to skip itself.
		String path = dir.length() > 0 ? dir : null;
		FTPFile[] files = mlsd ? c.mlistDir(path) : c.listFiles(path);
		// Some servers answer MLSD of a missing folder with an empty listing instead of a refusal
		if (!FTPReply.isPositiveCompletion(c.getReplyCode())
				|| mlsd && files.length == 0 && path != null && !existsDirectory(path))
			throw refusedOrMissing(c, dir);
		// Only after the reply check, so a refusal never yields a partial listing.
		List<RemoteFile> list = new ArrayList<RemoteFile>(files.length);
		for (FTPFile f : files) {
			if (f == null || f.getName() == null)
				continue;
			// MLSD also lists the folder itself and its parent as types cdir and pdir
			if (mlsd && isSelfOrParent(f))
				continue;
			String name = f.getName();
			// Keeps the last path segment: "a/b/c" becomes "c"; a name ending in a slash, such as
			// "dir/", is left as it is.
			int slash = name.lastIndexOf('/');
			if (slash != -1 && slash < name.length() - 1)
				name = name.substring(slash + 1);
			Calendar ts = f.getTimestamp();
			// A negative size, which the parser gives when the size is unknown, becomes 0, and a
			// missing timestamp becomes 0 ms, the epoch.
			list.add(new RemoteFileEntry(name, f.getSize() < 0 ? 0 : f.getSize(), f.isDirectory(),
					ts != null ? ts.getTimeInMillis() : 0));
		}
		return list.toArray(new RemoteFile[list.size()]);
	}

	public void putFile(File file) throws IOException, RemoteFSException {
		putFile(file, file.getName());
	}

	public void putFile(File file, String path) throws IOException, RemoteFSException {
		put(new FileInputStream(file), path);
	}

	public void put(InputStream in, String path) throws IOException, RemoteFSException {
		try {
			FTPClient c = client();
			// Set on every upload; a null listener clears one left by an earlier call.
			c.setCopyStreamListener(listener());
			if (!c.storeFile(path, in))
				throw refused(c);
		} finally {
			// The stream is closed whether the store succeeds, is refused or throws, so putFile's
			// FileInputStream is never left open.
			in.close();
		}
	}

	public void get(String path, OutputStream out) throws IOException, RemoteFSException {
		retrieve(path, out, listener());
	}

	public void getUnmonitored(String path, OutputStream out) throws IOException, RemoteFSException {
		retrieve(path, out, null);
	}

	private void retrieve(String path, OutputStream out, CopyStreamListener listener) throws IOException, RemoteFSException {
		FTPClient c = client();
		// Always set, so getUnmonitored clears a listener left by an earlier monitored transfer
		// instead of reporting through it.
		c.setCopyStreamListener(listener);
		if (!c.retrieveFile(path, out))
			throw refusedOrMissing(c, path);
	}

	public void removeFile(String filename) throws IOException, RemoteFSException {
		FTPClient c = client();
		if (!c.deleteFile(filename))
			throw refusedOrMissing(c, filename);
	}

	public void setProgressMonitor(RemoteFSProgressMonitor monitor) {
		this.monitor = monitor;
	}

	public void rename(String from, String to) throws IOException, RemoteFSException {
		FTPClient c = client();
		if (!c.rename(from, to))
			throw refused(c);
	}

	public boolean exists(String path) throws IOException, RemoteFSException {
		// A directory counts as existing; otherwise a name listing with at least one entry means a
		// file is there.
		if (existsDirectory(path))
			return true;
		String[] names = client().listNames(path);
		return names != null && names.length > 0;
	}

	public boolean existsDirectory(String path) throws IOException, RemoteFSException {
		FTPClient c = client();
		// The working directory is read first so the probe, which works by changing into path, can
		// move back afterwards.
		String current = c.printWorkingDirectory();
		if (!c.changeWorkingDirectory(path))
			return false;
		if (current != null)
			c.changeWorkingDirectory(current);
		return true;
	}

	public void noop() throws IOException, RemoteFSException {
		FTPClient c = client();
		if (!c.sendNoOp())
			throw refused(c);
	}

	private FTPClient client() throws IOException {
		FTPClient c = client;
		// A broken or absent connection is an IOException, the kind the RemoteFS contract uses for
		// a connection to reconnect.
		if (c == null || !c.isConnected())
			throw new IOException("Not connected");
		return c;
	}

	/**
	 * The server's last reply as an exception, e.g. code 550 for a file that isn't there.
	 */
	private static RemoteFSException refused(FTPClient c) {
		// The reply string carries the code and text, e.g. "550 No such file"; it is trimmed of
		// the trailing line break.
		String reply = c.getReplyString();
		return new RemoteFSException(reply != null ? reply.trim() : "No reply", c.getReplyCode());
	}

	/**
	 * As refused, but with code 550 whenever the file isn't there, as some servers answer 450 for
	 * that.
	 */
	private RemoteFSException refusedOrMissing(FTPClient c, String path) throws IOException, RemoteFSException {
		// The last reply must be read before exists runs, since exists sends commands that replace
		// it; for a 450 on a path that exists(path) reports missing, the result has the same
		// message and code 550.
		RemoteFSException ex = refused(c);
		if (ex.getCode() != RemoteFSException.FILE_UNAVAILABLE && !exists(path))
			return new RemoteFSException(ex.getMessage(), RemoteFSException.FILE_UNAVAILABLE);
		return ex;
	}

	private CopyStreamListener listener() {
		// The monitor is captured when the transfer starts, so changing it mid-transfer does not
		// affect this transfer.
		final RemoteFSProgressMonitor m = monitor;
		if (m == null)
			return null;
		return new CopyStreamListener() {
			public void bytesTransferred(CopyStreamEvent event) {
				// Both callbacks report the running total, not the size of the last block.
				m.bytesTransferred(event.getTotalBytesTransferred());
			}

			public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
				m.bytesTransferred(totalBytesTransferred);
			}
		};
	}

	private static boolean isSelfOrParent(FTPFile f) {
		String raw = f.getRawListing();
		if (raw == null)
			return false;
		int space = raw.indexOf(' ');
		// For "type=cdir;size=0; ." the facts before the first space become ";type=cdir;size=0;";
		// the leading semicolon lets a first fact match as well as a later one.
		String facts = ";" + (space >= 0 ? raw.substring(0, space) : raw).toLowerCase(Locale.ROOT);
		return facts.contains(";type=cdir;") || facts.contains(";type=pdir;");
	}

	private static void closeQuietly(FTPClient c) {
		try {
			// Errors while closing are dropped because callers are already failing or aborting.
			c.disconnect();
		} catch (IOException ignore) {
		}
	}
}
