/*
 * Adapts a JSch session and its sftp channel to the RemoteFS contract. connect closes any earlier
 * session, makes sure a known_hosts file exists, and opens a password session and then the
 * channel; it publishes the session early so abortConnect on another thread can close it, and
 * publishes the channel only once it is open. Every operation goes through channel(), which throws
 * IOException when no open channel exists. fail turns each SftpException into an IOException for a
 * lost connection or into a RemoteFSException with an FTP-style code, so both protocols report
 * errors alike. Each transfer counts its own bytes and reports the running total.
 */
package info.cqs.remotefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UserInfo;

/**
 * RemoteFS over SFTP (JSch), with password login. A host seen for the first time is added to
 * ~/.ssh/known_hosts; a host whose key has changed since is refused. Passive mode means nothing
 * here; file names are UTF-8.
 */
class SFTPRemoteFS implements RemoteFS {
	/**
	 * Volatile because abortConnect and isConnected read them from other threads; channel stays
	 * null until connect completes.
	 */
	private volatile Session session;
	private volatile ChannelSftp channel;
	private int port = 22;
	private boolean forceUTF8 = false;
	/**
	 * Only stored and returned; no SFTP call reads it.
	 */
	private boolean passiveMode = true;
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
	}

	public boolean isPassiveMode() {
		return passiveMode;
	}

	public void connect(String server, String user, final String password) throws IOException, RemoteFSException {
		aborted = false;
		// Closes a channel and session left from an earlier connect before any new one is made.
		disconnect();
		Session s = null;
		try {
			JSch jsch = new JSch();
			File knownHosts = new File(System.getProperty("user.home"), ".ssh/known_hosts");
			// The known-hosts file and its folder are created when missing, so JSch has a file to
			// read and to add new hosts to.
			knownHosts.getParentFile().mkdirs();
			knownHosts.createNewFile();
			jsch.setKnownHosts(knownHosts.getPath());
			s = jsch.getSession(user, server, port);
			// Published before the blocking connect so abortConnect can close this session while
			// it waits.
			session = s;
			s.setPassword(password);
			// "ask" makes JSch call TrustNewHostsOnly.promptYesNo for an unknown or changed host
			// key.
			s.setConfig("StrictHostKeyChecking", "ask");
			s.setConfig("PreferredAuthentications", "password,keyboard-interactive");
			s.setUserInfo(new TrustNewHostsOnly());
			// A keep-alive every 60 s stops idle connections from being dropped; both connects
			// give up after 30 s.
			s.setServerAliveInterval(60000);
			s.connect(30000);
			ChannelSftp ch = (ChannelSftp) s.openChannel("sftp");
			ch.connect(30000);
			if (forceUTF8) {
				ch.setFilenameEncoding(StandardCharsets.UTF_8);
			}
			// Assigned last, so isConnected and channel() see no connection until both session and
			// channel are open.
			channel = ch;
		} catch (JSchException ex) {
			// Only JSch failures are turned into refusals here; an IOException from the
			// known-hosts file propagates unchanged.
			close(s);
			if (aborted)
				throw new InterruptedIOException("Aborted");
			// "Auth fail ..." is the login being refused, as FTP's 530
			String msg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
			// A message such as "Auth fail" maps to 530, FTP's failed-login code; any other
			// failure gets code 0.
			throw new RemoteFSException(msg, msg.startsWith("Auth ") ? 530 : 0);
		}
	}

	public void abortConnect() {
		aborted = true;
		close(session);
	}

	public void disconnect() {
		ChannelSftp ch = channel;
		// The channel field is cleared before closing so channel() fails at once for other
		// callers.
		channel = null;
		if (ch != null)
			ch.disconnect();
		close(session);
		session = null;
	}

	public boolean isConnected() {
		ChannelSftp ch = channel;
		Session s = session;
		return ch != null && s != null && s.isConnected() && ch.isConnected();
	}

	public String getDirectory() throws IOException, RemoteFSException {
		try {
			return channel().pwd();
		} catch (SftpException ex) {
			throw fail(ex);
		}
	}

	public void setDirectory(String directory) throws IOException, RemoteFSException {
		try {
			channel().cd(directory);
		} catch (SftpException ex) {
			throw fail(ex);
		}
	}

	public void toParentDirectory() throws IOException, RemoteFSException {
		setDirectory("..");
	}

	public void createDirectory(String name) throws IOException, RemoteFSException {
		try {
			channel().mkdir(name);
		} catch (SftpException ex) {
			throw fail(ex);
		}
	}

	public void removeDirectory(String name) throws IOException, RemoteFSException {
		try {
			channel().rmdir(name);
		} catch (SftpException ex) {
			throw fail(ex);
		}
	}

	public RemoteFile[] getFiles() throws IOException, RemoteFSException {
		return getFiles("");
	}

	public RemoteFile[] getFiles(String dir) throws IOException, RemoteFSException {
		try {
			// An empty dir lists ".", the current directory.
			Vector<ChannelSftp.LsEntry> entries = channel().ls(dir.length() > 0 ? dir : ".");
			List<RemoteFile> list = new ArrayList<RemoteFile>(entries.size());
			for (ChannelSftp.LsEntry e : entries) {
				SftpATTRS a = e.getAttrs();
				// SFTP times are in seconds; multiplying by 1000L widens to long before the
				// product, so 2,000,000 s becomes 2,000,000,000 ms without int overflow.
				list.add(new RemoteFileEntry(e.getFilename(), a.getSize(), a.isDir(), a.getMTime() * 1000L));
			}
			return list.toArray(new RemoteFile[list.size()]);
		} catch (SftpException ex) {
			throw fail(ex);
		}
	}

	public void putFile(File file) throws IOException, RemoteFSException {
		putFile(file, file.getName());
	}

	public void putFile(File file, String path) throws IOException, RemoteFSException {
		put(new FileInputStream(file), path);
	}

	public void put(InputStream in, String path) throws IOException, RemoteFSException {
		try {
			// The monitor is read once here; a null monitor means the transfer runs without
			// progress reports.
			channel().put(in, path, progress(monitor));
		} catch (SftpException ex) {
			throw fail(ex);
		} finally {
			// Closed in every outcome, so putFile's FileInputStream is never left open.
			in.close();
		}
	}

	public void get(String path, OutputStream out) throws IOException, RemoteFSException {
		try {
			channel().get(path, out, progress(monitor));
		} catch (SftpException ex) {
			throw fail(ex);
		}
	}

	public void getUnmonitored(String path, OutputStream out) throws IOException, RemoteFSException {
		try {
			channel().get(path, out);
		} catch (SftpException ex) {
			throw fail(ex);
		}
	}

	public void removeFile(String filename) throws IOException, RemoteFSException {
		try {
			channel().rm(filename);
		} catch (SftpException ex) {
			throw fail(ex);
		}
	}

	public void setProgressMonitor(RemoteFSProgressMonitor monitor) {
		this.monitor = monitor;
	}

	public void rename(String from, String to) throws IOException, RemoteFSException {
		try {
			channel().rename(from, to);
		} catch (SftpException ex) {
			throw fail(ex);
		}
	}

	public boolean exists(String path) throws IOException, RemoteFSException {
		return stat(path) != null;
	}

	public boolean existsDirectory(String path) throws IOException, RemoteFSException {
		SftpATTRS a = stat(path);
		return a != null && a.isDir();
	}

	public void noop() throws IOException {
		// Checks the channel first so a dropped connection fails as "Not connected" before the
		// keep-alive is tried.
		channel();
		try {
			session.sendKeepAliveMsg();
		} catch (Exception ex) {
			// Any keep-alive failure is treated as a broken connection, an IOException.
			throw new IOException(ex);
		}
	}

	private SftpATTRS stat(String path) throws IOException, RemoteFSException {
		try {
			return channel().stat(path);
		} catch (SftpException ex) {
			// A missing path answers null, so exists and existsDirectory return false instead of
			// throwing; every other error goes through fail.
			if (ex.id == ChannelSftp.SSH_FX_NO_SUCH_FILE)
				return null;
			throw fail(ex);
		}
	}

	private ChannelSftp channel() throws IOException {
		ChannelSftp ch = channel;
		if (ch == null || !ch.isConnected())
			throw new IOException("Not connected");
		return ch;
	}

	/**
	 * A lost connection becomes an IOException so the caller may reconnect; a refusal becomes a
	 * RemoteFSException with the FTP code of the same meaning (550 for no such file).
	 */
	private Exception failure(SftpException ex) {
		// Any error while the connection is gone counts as lost, even with a refusal id, so the
		// caller reconnects rather than reporting a refusal.
		if (ex.id == ChannelSftp.SSH_FX_CONNECTION_LOST || ex.id == ChannelSftp.SSH_FX_NO_CONNECTION
				|| ex.getCause() instanceof IOException || !isConnected()) {
			return new IOException(ex.getMessage(), ex);
		}
		int code;
		switch (ex.id) {
		case ChannelSftp.SSH_FX_NO_SUCH_FILE:
			code = RemoteFSException.FILE_UNAVAILABLE;
			break;
		case ChannelSftp.SSH_FX_PERMISSION_DENIED:
			// Permission denied maps to 553 and every other refusal to 451, FTP's codes for not
			// allowed and for a local processing error.
			code = 553;
			break;
		default:
			code = 451;
		}
		return new RemoteFSException(ex.getMessage(), code, ex);
	}

	/**
	 * Throws IOException itself but returns a RemoteFSException, so callers write "throw fail(ex)"
	 * and the compiler sees every path end in a throw.
	 */
	private RemoteFSException fail(SftpException ex) throws IOException {
		Exception e = failure(ex);
		if (e instanceof IOException)
			throw (IOException) e;
		return (RemoteFSException) e;
	}

	private SftpProgressMonitor progress(final RemoteFSProgressMonitor m) {
		if (m == null)
			return null;
		// A new monitor per transfer, so the running count is never shared between transfers.
		return new SftpProgressMonitor() {
			long count;

			public void init(int op, String src, String dest, long max) {
				// Reset at the start of the transfer, so the totals start at 0.
				count = 0;
			}

			public boolean count(long bytes) {
				count += bytes;
				// Reports the sum so far: blocks of 32768 and 1000 bytes report 32768 and then
				// 33768.
				m.bytesTransferred(count);
				// True lets the transfer go on; the monitor never cancels one.
				return true;
			}

			public void end() {
			}
		};
	}

	private static void close(Session s) {
		if (s != null)
			s.disconnect();
	}

	/**
	 * Answers JSch's questions: yes to adding a host not seen before, no to anything else, such
	 * as a host key that has changed.
	 */
	private static class TrustNewHostsOnly implements UserInfo {
		public String getPassphrase() {
			// Password login uses the password given to the session, so these prompts supply
			// nothing and decline.
			return null;
		}

		public String getPassword() {
			return null;
		}

		public boolean promptPassword(String message) {
			return false;
		}

		public boolean promptPassphrase(String message) {
			return false;
		}

		public boolean promptYesNo(String message) {
			// Says yes only when the message reports that the host's authenticity can't be
			// established, the case of a host not yet known; a changed key gets no.
			return message.contains("can't be established");
		}

		public void showMessage(String message) {
		}
	}
}
