package se.dradedex.milenix;

import info.cqs.remotefs.RemoteFSBean;
import info.cqs.remotefs.RemoteFSDelegate;
import info.cqs.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import se.dradedex.util.IO;
import se.dradedex.util.NamedThreadFactory;

/**
 * The collaborative inbox of a project: a folder on the signed-in user's own server
 * ("inbox/<project>") into which others send pictures. Attaching records the inbox owner in the
 * project's root properties; fetching moves what has arrived into the project's image folder.
 * Polling checks the attached inboxes of the open projects now and then and flags the projects
 * that have something new.
 */
public class CollaborationBean {
	static final String INBOX_USER_NAME = "inboxUserName";
	static final String INBOX_FOLDER = "inboxFolder";
	private static final String INBOX_ROOT = "inbox";
	private static final long POLL_MINUTES = 5;

	private static ScheduledExecutorService poller;
	private static ScheduledFuture<?> pollFuture;

	private RemoteFSDelegate remoteFS;
	private String inboxFolder;

	public CollaborationBean() {
	}

	/**
	 * Creates the project's inbox folder on the account's server and records it in the project.
	 */
	public void attachInbox(AlbumObject root, AccountProfile ap) throws IOException, RemoteFSException {
		if (ap == null)
			throw new IllegalStateException(Msg.get("ui.notSignedIn"));
		String folder = IO.combinePaths(INBOX_ROOT, IO.webSafe(root.getName()));
		connect(ap);
		try {
			createIfMissing(INBOX_ROOT);
			createIfMissing(folder);
		} finally {
			disconnect();
		}
		AlbumObjectProperties props = root.getProperties();
		props.put(INBOX_USER_NAME, ap.getFtpUser());
		props.put(INBOX_FOLDER, folder);
		props.save();
	}

	/**
	 * Forgets the project's inbox. Its folder is removed from the server if it is empty.
	 */
	public void detachInbox(AlbumObject root, AccountProfile ap) throws IOException, RemoteFSException {
		AlbumObjectProperties props = root.getProperties();
		String folder = (String) props.get(INBOX_FOLDER);
		if (ap != null && folder != null) {
			connect(ap);
			try {
				remoteFS.removeDirectory(folder);
			} catch (RemoteFSException ex) {
				// Not empty or already gone: left as it is
			} finally {
				disconnect();
			}
		}
		props.remove(INBOX_USER_NAME);
		props.remove(INBOX_FOLDER);
		props.save();
	}

	public void connect(AccountProfile ap) throws IOException, RemoteFSException {
		if (ap == null)
			throw new IllegalStateException(Msg.get("ui.notSignedIn"));
		remoteFS = RemoteFSBean.createInstance();
		remoteFS.setProtocol(ap.getProtocol());
		remoteFS.setForceUTF8(ap.isFtpForceUTF8());
		remoteFS.setPassiveMode(ap.isPassiveMode());
		remoteFS.setPort(ap.getFtpPort());
		remoteFS.connect(ap.getFtpServer(), ap.getFtpUser(), ap.getFtpPassword());
		if (!remoteFS.isConnected())
			throw new IOException("Can't connect to " + ap.getFtpServer());
	}

	public void disconnect() {
		if (remoteFS != null) {
			try {
				remoteFS.disconnect();
			} catch (Exception ignore) {
			}
			remoteFS = null;
		}
	}

	/**
	 * The files waiting in the project's inbox. Connects first when not connected.
	 */
	public List<RemoteFile> listNewObjects(AccountProfile ap, AlbumObject root) throws IOException, RemoteFSException {
		if (remoteFS == null || !remoteFS.isConnected())
			connect(ap);
		List<RemoteFile> list = new ArrayList<RemoteFile>();
		inboxFolder = (String) root.getProperties().get(INBOX_FOLDER);
		if (inboxFolder == null)
			return list;
		try {
			for (RemoteFile rf : remoteFS.getFiles(inboxFolder, RemoteFSBean.noDotDotDotFileFilter)) {
				if (!rf.isDirectory() && !rf.getName().startsWith("."))
					list.add(rf);
			}
		} catch (RemoteFSException ex) {
			if (ex.getCode() != RemoteFSException.FILE_UNAVAILABLE)
				throw ex;
			// The inbox folder is gone: nothing new
		}
		return list;
	}

	/**
	 * Moves the listed files from the inbox into the project's image folder, under a free name.
	 */
	public void fetchNewObjects(List<RemoteFile> newObjects, AlbumObject root) throws IOException, RemoteFSException {
		File dir = root.getFile();
		for (RemoteFile rf : newObjects) {
			String path = IO.combinePaths(inboxFolder, rf.getName());
			File dest = IO.ensureUnique(dir, rf.getName());
			OutputStream out = new BufferedOutputStream(new FileOutputStream(dest));
			try {
				remoteFS.get(path, out);
			} catch (RemoteFSException | IOException ex) {
				out.close();
				dest.delete();
				throw ex;
			}
			out.close();
			dest.setLastModified(rf.getModificationDate().getTime());
			remoteFS.removeFile(path);
		}
		root.invalidate();
	}

	private void createIfMissing(String folder) throws IOException, RemoteFSException {
		if (!remoteFS.existsDirectory(folder))
			remoteFS.createDirectory(folder);
	}

	/**
	 * Checks the inboxes of the given projects now and every few minutes, until disablePolling.
	 * The list is read anew each time, so projects opened later are included.
	 */
	public static synchronized void enablePolling(final Collection<AlbumProject> projects) {
		disablePolling();
		if (poller == null)
			poller = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("Inbox poller"));
		pollFuture = poller.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				List<AlbumProject> copy;
				synchronized (projects) {
					copy = new ArrayList<AlbumProject>(projects);
				}
				for (AlbumProject project : copy)
					poll(project);
			}
		}, 0, POLL_MINUTES, TimeUnit.MINUTES);
	}

	public static synchronized void disablePolling() {
		if (pollFuture != null) {
			pollFuture.cancel(true);
			pollFuture = null;
		}
	}

	private static void poll(AlbumProject project) {
		AlbumObject root = project.getRootFolder();
		if (root == null)
			return;
		String userName = (String) root.getProperties().get(INBOX_USER_NAME);
		AccountProfile ap = userName != null ? accountFor(userName) : null;
		if (ap == null)
			return;
		CollaborationBean cb = new CollaborationBean();
		try {
			project.newObjectsProperty.set(!cb.listNewObjects(ap, root).isEmpty());
		} catch (Exception ex) {
			MileNix.logger.fine("Inbox check of " + project.getName() + " failed: " + ex);
		} finally {
			cb.disconnect();
		}
	}

	/**
	 * The saved account of the inbox owner, or one for the signed-in user when that is the owner
	 */
	private static AccountProfile accountFor(String inboxUserName) {
		AccountProfile ap = AccountManager.getInstance().findMileNixAccountByUserName(inboxUserName);
		SignInManager smgr = SignInManager.getInstance();
		if (ap == null && smgr.isSignedIn() && inboxUserName.equals(smgr.getUserName())) {
			ap = new AccountProfile();
			ap.setProtocol(TransferProtocol.sftp);
			ap.setFtpServer(smgr.getUserName() + ".milenix.net");
			ap.setFtpPort(22);
			ap.setFtpUser(smgr.getUserName());
			ap.setFtpPassword(smgr.getPassword());
		}
		return ap;
	}
}
