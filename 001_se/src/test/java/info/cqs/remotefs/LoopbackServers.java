package info.cqs.remotefs;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Test servers on 127.0.0.1 and a free port: Apache FtpServer and Apache SSHD (SFTP), each with
 * one user "tester"/"secret" whose home is the given folder. Uploads (STOR) seen by the FTP server
 * are recorded in {@link #stored}.
 */
public class LoopbackServers {
	public static final String USER = "tester", PASSWORD = "secret";
	/**
	 * Static and shared by every FTP server and test, and never cleared here. It is a
	 * CopyOnWriteArrayList because the ftplet adds from server threads while tests read.
	 */
	public static final List<String> stored = new java.util.concurrent.CopyOnWriteArrayList<String>();

	public static FtpServer ftp(File home, int idleSeconds) throws Exception {
		return ftp(home, idleSeconds, 0);
	}

	/** With an upload rate limit in bytes a second (0: none), as a hosting plan's */
	public static FtpServer ftp(File home, int idleSeconds, int maxUploadRate) throws Exception {
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		// Port 0 asks the operating system for a free port; the real one is read back with
		// port(server) after start.
		lf.setPort(0);
		// The idle timeout is set both on the listener and on the user, so a test can make the
		// server drop a connection by idling longer than idleSeconds.
		lf.setIdleTimeout(idleSeconds);
		sf.addListener("default", lf.createListener());
		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(PASSWORD);
		user.setHomeDirectory(home.getAbsolutePath());
		user.setMaxIdleTime(idleSeconds);
		// TransferRatePermission takes the download limit first and the upload limit second, so
		// only uploads are limited here.
		user.setAuthorities(List.<Authority>of(new WritePermission(), new TransferRatePermission(0, maxUploadRate)));
		org.apache.ftpserver.ftplet.UserManager um = new PropertiesUserManagerFactory().createUserManager();
		um.save(user);
		sf.setUserManager(um);
		sf.getFtplets().put("record", new DefaultFtplet() {
			@Override
			public FtpletResult onUploadStart(FtpSession session, FtpRequest request) {
				// The argument of STOR is the file name as the client sent it, so entries may be
				// relative paths.
				stored.add(request.getArgument());
				return FtpletResult.DEFAULT;
			}
		});
		FtpServer server = sf.createServer();
		server.start();
		return server;
	}

	public static int port(FtpServer server) {
		// The FtpServer interface gives no access to listeners, hence the cast; the name must
		// match the "default" listener added in ftp.
		return ((org.apache.ftpserver.impl.DefaultFtpServer) server).getListener("default").getPort();
	}

	public static SshServer sftp(File home) throws Exception {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		// The host key is kept in the user's home folder and reused by later runs, so the key
		// stays the same.
		File key = new File(System.getProperty("user.home"), "loopback-hostkey.ser");
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(key.toPath()));
		sshd.setPasswordAuthenticator((u, p, s) -> USER.equals(u) && PASSWORD.equals(p));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// The home folder is created before the virtual file system is rooted there.
		Files.createDirectories(home.toPath());
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
		sshd.start();
		return sshd;
	}

	/** A fresh RemoteFSBean (proxy) connected as the program connects, to the given server */
	public static RemoteFSDelegate connect(se.dradedex.milenix.TransferProtocol protocol, int port, String password)
			throws Exception {
		// A new proxy is made for each call, and protocol and port must be set before connect,
		// which takes only host, user and password.
		RemoteFSDelegate fs = RemoteFSBean.createInstance();
		fs.setProtocol(protocol);
		fs.setPort(port);
		fs.connect("127.0.0.1", USER, password);
		return fs;
	}
}
