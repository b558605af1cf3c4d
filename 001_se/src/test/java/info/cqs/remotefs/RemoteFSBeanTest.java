/*
 * Runs the remote file system client and UploadBean against loopback FTP and SFTP servers that
 * start once for the class and stop after all tests. The servers are rooted at home/ftp and
 * home/sftp inside the shared temporary folder, so tests check what a server wrote by reading
 * those local folders. port(p) picks the right server port for a protocol, and most tests loop
 * over every TransferProtocol value so each rule holds for both.
 */
package info.cqs.remotefs;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.ftpserver.FtpServer;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.milenix.AccountProfile;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.milenix.TransferProtocol;
import se.dradedex.milenix.UploadBean;
import se.dradedex.milenix.event.ProgressEvent;
import se.dradedex.milenix.event.TransferListener;

/**
 * The remote file systems' rules: reply codes for missing files and refused logins, the automatic
 * reconnect of @RecoverFromIOException methods, and UploadBean's recursive upload, delete and
 * abort.
 */
class RemoteFSBeanTest {
	@TempDir
	static File home;
	static FtpServer ftp;
	static SshServer sftp;

	@BeforeAll
	static void start() throws Exception {
		// The 2-second idle timeout lets the reconnect test get the connection dropped by sleeping
		// 3.5 seconds.
		ftp = LoopbackServers.ftp(new File(home, "ftp"), 2);
		sftp = LoopbackServers.sftp(new File(home, "sftp"));
		// The FTP root is made here, before any client logs in; the sftp method creates its own
		// folder.
		new File(home, "ftp").mkdirs();
	}

	@AfterAll
	static void stop() throws Exception {
		ftp.stop();
		sftp.stop();
	}

	private static int port(TransferProtocol p) {
		// Any protocol other than ftp is taken to be served by the SFTP server.
		return p == TransferProtocol.ftp ? LoopbackServers.port(ftp) : sftp.getPort();
	}

	@Test
	void refusalsCarryFtpReplyCodes() throws Exception {
		for (TransferProtocol p : TransferProtocol.values()) {
			RemoteFSException login = assertThrows(RemoteFSException.class,
					() -> LoopbackServers.connect(p, port(p), "wrong"), p.name());
			// 530 is the FTP reply for a refused login, and the SFTP client must report a refused
			// login with the same code.
			assertEquals(530, login.getCode(), p + ": " + login.getMessage());

			RemoteFSDelegate fs = LoopbackServers.connect(p, port(p), LoopbackServers.PASSWORD);
			assertTrue(fs.isConnected());
			RemoteFSException get = assertThrows(RemoteFSException.class,
					() -> fs.get("nothing.jpg", new ByteArrayOutputStream()));
			assertEquals(RemoteFSException.FILE_UNAVAILABLE, get.getCode(), p + " get");
			RemoteFSException rm = assertThrows(RemoteFSException.class, () -> fs.removeFile("nothing.jpg"));
			assertEquals(RemoteFSException.FILE_UNAVAILABLE, rm.getCode(), p + " remove");
			RemoteFSException list = assertThrows(RemoteFSException.class, () -> fs.getFiles("nothing"));
			assertEquals(RemoteFSException.FILE_UNAVAILABLE, list.getCode(), p + " list");
			// exists and existsDirectory answer false for missing paths instead of throwing as
			// get, removeFile and getFiles do.
			assertFalse(fs.exists("nothing.jpg"));
			assertFalse(fs.existsDirectory("nothing"));
			fs.disconnect();
			assertFalse(fs.isConnected());
		}
	}

	@Test
	void ftpListingsGiveExactTimes() throws Exception {
		File f = new File(home, "ftp/exact/a.txt");
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), "a");
		long time = 1577882096000L; // 2020-01-01 12:34:56 UTC: LIST shows only the day of a file this old
		assertTrue(f.setLastModified(time));
		RemoteFSDelegate fs = LoopbackServers.connect(TransferProtocol.ftp, port(TransferProtocol.ftp), LoopbackServers.PASSWORD);
		RemoteFile[] files = fs.getFiles("exact");
		assertEquals(1, files.length);
		// The time is exact to the second, which LIST's day-only form for old files cannot give,
		// so the listing must carry the full modification time.
		assertEquals(time, files[0].getModificationDate().getTime());
		fs.disconnect();
	}

	@Test
	void brokenFtpConnectionIsRebuiltInTheSameFolder() throws Exception {
		new File(home, "ftp/sub").mkdirs();
		Files.writeString(new File(home, "ftp/sub/a.txt").toPath(), "a");
		RemoteFSDelegate fs = LoopbackServers.connect(TransferProtocol.ftp, port(TransferProtocol.ftp), LoopbackServers.PASSWORD);
		fs.setDirectory("sub");
		Thread.sleep(3500); // the server drops the idle connection
		// The connection is already gone, so this call must reconnect, return to sub and list it;
		// the directory check then confirms the folder was restored.
		RemoteFile[] files = fs.getFiles(RemoteFSBean.noDotDotDotFileFilter);
		assertEquals(1, files.length);
		assertEquals("a.txt", files[0].getName());
		assertTrue(fs.getDirectory().endsWith("/sub"), fs.getDirectory());
		// The connection is dropped a second time so that put meets a dead connection.
		Thread.sleep(3500);
		// put has no reconnect and retry
		assertThrows(IOException.class, () -> fs.put(new ByteArrayInputStream(new byte[1]), "b.txt"));
		fs.disconnect();
	}

	@Test
	void uploadBeanUploadsAndDeletesTreesAndStopsWhenAborted() throws Exception {
		File local = new File(home, "tree");
		new File(local, "slides/thumbs").mkdirs();
		Files.writeString(new File(local, "index.html").toPath(), "<html></html>");
		Files.writeString(new File(local, "slides/a.html").toPath(), "a");
		// A 5000-byte file two folders deep checks that nested folders are created and the full
		// length is transferred.
		Files.write(new File(local, "slides/thumbs/a.jpg").toPath(), new byte[5000]);
		for (TransferProtocol p : TransferProtocol.values()) {
			// The server's copy is read locally under home/<protocol name>/tree, which relies on
			// each protocol's name matching its server folder.
			File remote = new File(home, p.name() + "/tree");
			UploadBean ub = new UploadBean();
			AccountProfile ap = new AccountProfile("test");
			ap.setProtocol(p);
			ap.setFtpServer("127.0.0.1");
			ap.setFtpPort(port(p));
			ap.setFtpUser(LoopbackServers.USER);
			ap.setFtpPassword(LoopbackServers.PASSWORD);
			ub.setAccountProperties(ap);
			ub.connect();
			// The local folder is uploaded into the account's root as "tree".
			ub.uploadFiles(new File[] { local }, "");
			assertEquals(5000, new File(remote, "slides/thumbs/a.jpg").length(), p.name());
			assertEquals("a", Files.readString(new File(remote, "slides/a.html").toPath()));

			ub.deleteDirectory("tree");
			assertFalse(remote.exists(), p + ": tree left on the server");

			// The listener aborts as soon as the first file starts. Because the tree was deleted
			// just before, no file of it may appear on the server after the expected
			// OperationAbortedException.
			ub.addTransferListener(new TransferListener() {
				public void fileProcessingStarted(ProgressEvent e) {
					e.abortProcessing();
				}

				public void fileProcessingProgress(ProgressEvent e) {
				}

				public void fileProcessingFinished(ProgressEvent e) {
				}

				public void errorOccured(Throwable t, File f) {
				}
			});
			assertThrows(OperationAbortedException.class, () -> ub.uploadFiles(new File[] { local }, ""));
			assertFalse(new File(remote, "index.html").exists(), p + ": uploaded after abort");
			// The listener stays on this UploadBean only, and the next protocol gets a fresh one.
			ub.disconnect();
		}
	}
}
