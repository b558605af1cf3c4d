package se.dradedex.milenix;

import info.cqs.remotefs.DiskSpaceEvent;
import info.cqs.remotefs.DiskSpaceListener;
import info.cqs.remotefs.RemoteFS;
import info.cqs.remotefs.RemoteFSBean;
import info.cqs.remotefs.RemoteFSDelegate;
import info.cqs.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFSProgressMonitor;
import info.cqs.remotefs.RemoteFile;

import java.awt.Component;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

import se.dradedex.io.CachedFile;
import se.dradedex.milenix.event.ByteProgressEvent;
import se.dradedex.milenix.event.FileProgressEvent;
import se.dradedex.milenix.event.ProgressEvent;
import se.dradedex.milenix.event.TransferListener;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.Replacer;
import se.dradedex.util.ReportingThread;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.URLChecker;

/**
 * Upload functionality for uploading the album
 * 
 */
public class UploadBean implements RemoteFSProgressMonitor {

	// The name of the hi-res folder
	private static final String HI_RES_NAME = "hi-res"; //$NON-NLS-1$
	private static final String TIME_DIFF_TEST_NAME = "timedifftester"; //$NON-NLS-1$
	private static final String AUTOUNZIP_EXTENSION = "zipstream"; //$NON-NLS-1$
	private static final String ZIPPED_ALBUM_NAME = "album." + AUTOUNZIP_EXTENSION; //$NON-NLS-1$
	private static final String ZIPPED_TEST_NAME = "test." + AUTOUNZIP_EXTENSION; //$NON-NLS-1$
	private static final String FILETREE_NAME = ":filetree"; //$NON-NLS-1$
	static final String LIFEBOAT_NAME = "lifeboat.zip";
	private transient Vector uploadListeners;
	private transient Vector albumBeanListeners;
	private RemoteFSDelegate remoteFSBean = RemoteFSBean.createInstance();
	private String baseDirectory = ""; // The ftp base directory //$NON-NLS-1$
	private String ftpServer = ""; //$NON-NLS-1$
	private String initialPath = ""; //$NON-NLS-1$
	private String ftpUser = ""; //$NON-NLS-1$
	private String ftpPassword = ""; //$NON-NLS-1$
	private boolean myjalbum;

	long processedBytes;
	private long totalBytes;
	private int processedFiles;
	private int totalFiles;
	private Long spaceLeft;

	private ProgressEvent eventObject;

	private boolean ftpForceUTF8 = false;

	// Stores if we are in passive mode or not
	private TransferProtocol protocol = TransferProtocol.ftp;
	private boolean passiveMode = true;;

	private int ftpPort = 21;

	//Keeps information about the engine being published
	private AlbumBean engine;

	private boolean fireProgressEvents = true;
	private long timeDifference = 0;
	String remoteAlbumPath;

	private AccountProfile account;

	private String absoluteURL = null;

	/**
	 * @return the absoluteURL
	 */
	public String getAbsoluteURL() {
		return absoluteURL;
	}

	/**
	 * @param absoluteURL the absoluteURL to set
	 */
	public void setAbsoluteURL(String absoluteURL) {
		this.absoluteURL = absoluteURL;
	}

	/**
	 * Constructor of this class. Sets up a disk space listener.
	 */
	public UploadBean() {
		remoteFSBean.addDiskSpaceListener(new DiskSpaceListener() {
			@Override
			public void diskSpaceAffected(DiskSpaceEvent e) {
				try {
					// Only events for the server of the signed-in user's account refresh the
					// account status panel. RuntimeExceptions are swallowed, so a failing refresh
					// never reaches the transfer that raised the event.
					if (SignInManager.getInstance().isSignedIn()) {
						String userName = SignInManager.getInstance().getUserName();
						AccountProfile account = AccountManager.getInstance().findMileNixAccountByUserName(userName);

						if (account != null && account.getFtpServer().equals(e.serverName)) {
		                	MileNixContext.getInstance().getFrame().accountStatusPanel.updateAction.actionPerformed(null);
		                }
					}
				} catch (RuntimeException ignore) {
				}
			}
		});
	}
	
	/**
	 * Shows an error dialog with a message and information about the exception
	 * @param owner the parent for the dialog
	 * @param ex the exception to display information about
	 * @param messagePrefix a message prefix to put in front of the exceptionmessage in the dialog
	 * @param title the title of the dialog
	 */
	public static void showErrorDialog(Component owner, RemoteFSException ex, String messagePrefix, String title) {
		String message = messagePrefix != null ? messagePrefix + ": " : ""; //$NON-NLS-1$ //$NON-NLS-2$
    	// The cause's message replaces the exception's own message when a cause exists.
    	message += ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage(); 
    	JOptionPane.showMessageDialog(owner, message, title, JOptionPane.ERROR_MESSAGE);
	}

	@Override
	protected void finalize() throws Throwable {
		if (remoteFSBean.isConnected()) {
			remoteFSBean.disconnect();
		}
	}

	/**
	 * Gives you back the remote FS bean
	 * @return the bean
	 */
	public RemoteFSDelegate getRemoteFS() {
		return remoteFSBean;
	}

	/**
	 * Deletes a directory
	 *
	 * @param remotePath
	 *          the absolute path to delete files from
	 */
	private void doDeleteDirectory(final String remotePath) throws RemoteFSException, IOException {
		// One worker pool serves the whole tree and is shut down even when deletion fails.
		RemoteFSWorkers<RemoteFile, Void> workers = new RemoteFSWorkers<RemoteFile, Void>(
				this, Config.getConfig().getMaxSimultaneousTransfers());
		try {
			doDeleteDirectory(remotePath, workers);
		} finally {
			workers.shutdown();
		}
	}

	/**
	 * Deletes a directory
	 *
	 * @param remotePath
	 *          the absolute path to delete files from
	 */
	private void doDeleteDirectory(final String remotePath, RemoteFSWorkers workers)
	    throws RemoteFSException, IOException {

		remoteFSBean.setDirectory(remotePath);

		final String relativeRemotePath = toRelative(remotePath);
		// The listing is taken once up front, because the recursion below changes the current
		// directory.
		RemoteFile[] files = remoteFSBean.getFiles(RemoteFSBean.noDotDotDotFileFilter);

		for (final RemoteFile rf : files) {
			if (!rf.isDirectory()) {
				workers.addWork(new RemoteFSWorkers.RemoteWork<RemoteFile, Void>(rf) {
					@Override
					public Void call(RemoteFile rf, RemoteFS remoteFS)
					    throws Exception {

						AlbumBeanEvent eventObject = new AlbumBeanEvent(this,
						    relativeRemotePath, rf.getName(), 0, 1, 0, 1);
						fireImageProcessingStarted(eventObject);

						if (eventObject.isAborted()) {
							throw new OperationAbortedException();
						}

						// Workers use full paths and their own remoteFS, not the current directory
						// of remoteFSBean.
						String fullPath = IO.combinePaths(remotePath, rf.getName());
						MileNix.logger.fine("Deleting " + fullPath); //$NON-NLS-1$
						try {
							remoteFS.removeFile(fullPath);
						} catch (RemoteFSException ex) {
							if (ex.getCode() != RemoteFSException.FILE_UNAVAILABLE) {
						  		throw ex;
							}
						}
						fireImageProcessingFinished(eventObject);
						return null;
					}
				});
			}
		}
		// All files of this folder are deleted before its subfolders are visited. The folder
		// itself is removed last, from its parent, once it is empty.
		workers.executeWork();

		for (final RemoteFile rf : files) {
			if (rf.isDirectory()) {
				String fullPath = IO.combinePaths(remotePath, rf.getName());
				doDeleteDirectory(fullPath, workers);
			}
		}
		remoteFSBean.toParentDirectory();
		remoteFSBean.removeDirectory(remotePath);
	}

	/**
	 *
	 * @param root
	 *          the properties of the AlbumObject root contains information about
	 *          the upload directory as it has already been determined
	 * @param remoteDir
	 *          the upload directory from where the files will be uploaded
	 */
	public void deleteAlbum(AlbumObject root, String remoteDir)
			throws ParameterException, RemoteFSException, IOException {
		deleteDirectory(remoteDir);
		AlbumObjectProperties props = root.getProperties();
		// Publishing data is cleared only when remoteDir is the folder recorded in remotePath.
		// Deleting any other folder leaves the album properties as they are.
		if (remoteDir.equals(toAbsolute(props.get("remotePath", ""))) ) { //$NON-NLS-1$ //$NON-NLS-2$
			MileNix.logger.info("Deleting album " + props.get("remotePath", "")); //$NON-NLS-1$ //$NON-NLS-2$
			props.remove("accountProfileName"); //$NON-NLS-1$
			props.remove("remotePath"); //$NON-NLS-1$
			props.remove("albumURL");  //$NON-NLS-1$ //$NON-NLS-2$
			props.remove("albumId"); //$NON-NLS-1$
			props.remove("lastPublishedDate"); //$NON-NLS-1$
			props.save();
		}
	}

	/**
	 * Deletes a directory with all its files
	 *
	 * @param remoteDir
	 *          the path to the directory to delete
	 */
	public void deleteDirectory(String remoteDir) throws ParameterException,
	    RemoteFSException, IOException {

		// An empty path would resolve to the base directory itself, so it is rejected.
		if (remoteDir.length() == 0) {
			throw new ParameterException("Cannot delete ftp root (security)");
		}

		String remotePath = toAbsolute(remoteDir);

		// A single removeDirectory is tried first, and only if it fails is the tree emptied file
		// by file.
		try {
			remoteFSBean.removeDirectory(remotePath);
		} catch (RemoteFSException e) {
			doDeleteDirectory(remotePath);
		}
	}

	/**
	 * Sets the ftp server
	 *
	 * @param newFtpServer
	 *          the ftp server
	 */
	public void setFtpServer(String newFtpServer) {
		ftpServer = newFtpServer.trim();
		int colonIndex = ftpServer.indexOf("://"); //$NON-NLS-1$
		if (colonIndex != -1) {
			ftpServer = ftpServer.substring(colonIndex + 3);
		}
		int pathIndex = ftpServer.indexOf("/"); //$NON-NLS-1$
		if (pathIndex != -1) {
			initialPath = ftpServer.substring(pathIndex + 1);
			ftpServer = ftpServer.substring(0, pathIndex);
		} else {
			initialPath = ""; //$NON-NLS-1$
		}
	}

	/**
	 * Gets the ftp server
	 *
	 * @return the ftp server
	 */
	public String getFtpServer() {
		return ftpServer;
	}

	/**
	 * Gets the initial path for the ftp server.
	 *
	 * @return the path
	 */
	private String getInitialPath() {
		return initialPath;
	}

	/**
	 * Sets the ftp port
	 *
	 * @param newFtpPort
	 *          the ftp port
	 */
	public void setFtpPort(int newFtpPort) throws RemoteFSException {
		ftpPort = newFtpPort;
	}

	/**
	 * Gets the ftp port
	 *
	 * @return the ftp port
	 */
	public int getFtpPort() throws RemoteFSException {
		return ftpPort;
	}

	/**
	 * Sets the ftp user
	 *
	 * @param newFtpUser
	 *          the ftp user
	 */
	public void setFtpUser(String newFtpUser) {
		ftpUser = newFtpUser.trim();
	}

	/**
	 * Gets the ftp user
	 *
	 * @return the ftp user
	 */
	public String getFtpUser() {
		return ftpUser;
	}

	/**
	 * Sets the ftp password
	 *
	 * @param newFtpPassword
	 *          the ftp password
	 */
	public void setFtpPassword(String newFtpPassword) {
		ftpPassword = newFtpPassword.trim();
	}

	/**
	 * Gets the ftp password
	 *
	 * @return the ftp password
	 */
	public String getFtpPassword() {
		return ftpPassword;
	}
	
	/**
	 * Gets if this account is a myjalbum account
	 */
	public boolean isMyjalbum() {
		return myjalbum;
	}

	/**
	 * Sets if this account is a myjalbum account
	 */
	public void setMyjalbum(boolean myjalbum) {
		this.myjalbum = myjalbum;
	}

	/**
	 * Checks if ftp should use utf-8 encoding of filenames
	 *
	 * @return <code>true</code> if utf-8 encoding should be used
	 */
	public boolean isFtpForceUTF8() throws RemoteFSException {
		return ftpForceUTF8;
	}

	/**
	 * Sets if ftp should use UTF-8 encoding
	 *
	 * @param force
	 *          <code>true</code> if utf-8 encoding should be used
	 */
	public void setFtpForceUTF8(boolean force) throws RemoteFSException {
		ftpForceUTF8 = force;
	}

	public TransferProtocol getProtocol() {
		return protocol;
	}

	public void setProtocol(TransferProtocol protocol) {
		this.protocol = protocol;
	}

	/**
	 * Sets passive mode for ftp
	 *
	 * @param newPassiveMode
	 *          <code>true</code> if in passive mode, <code>false</code> if not
	 */
	public void setPassiveMode(boolean newPassiveMode) throws RemoteFSException {
		passiveMode = newPassiveMode;
	}

	/**
	 * Checks if ftp is in passive mode
	 *
	 * @return <code>true</code> if in passive mode, <code>false</code> if not
	 */
	public boolean isPassiveMode() throws RemoteFSException {
		return passiveMode;
	}

	/**
	 * Sets the account properties by copying all public properties from the input
	 * object.
	 *
	 * @param account
	 *          the object to copy properties from
	 */
	public void setAccountProperties(AccountProfile account) {

		Properties props;
		try {
			props = BeanBinder.getProperties(account);
		} catch (Exception ex) {
			//This should never happen
			throw new RuntimeException(ex);
		}
		BeanBinder.setProperties(this, props);
		this.account = account;
	}

	AccountProfile getAccountProperties() {
		return account;
	}

	/**
	 * Connects to the ftp server
	 */
	public void connect() throws RemoteFSException, IOException {

		// All settings are pushed to remoteFSBean before connect(), since this bean only stores
		// them.
		remoteFSBean.setProtocol(getProtocol());
		remoteFSBean.setProgressMonitor(this);
		remoteFSBean.setForceUTF8(isFtpForceUTF8());
		remoteFSBean.setPassiveMode(isPassiveMode());
		remoteFSBean.setPort(getFtpPort());
		
		remoteFSBean.connect(getFtpServer(), getFtpUser(), getFtpPassword());
		
		if (isConnected()) {
			if (initialPath.length() > 0) {
				remoteFSBean.setDirectory(initialPath);
			}
			// baseDirectory is read after moving to initialPath, so relative paths passed to
			// toAbsolute resolve under it.
			baseDirectory = remoteFSBean.getDirectory();
		} else {
			throw new IOException("Not connected"); //$NON-NLS-1$
		}
	}

	/**
	 * Disconnects from the ftp server
	 */
	public void disconnect() {
		try {
			// account and absoluteURL are cleared only if disconnect() does not throw.
			remoteFSBean.disconnect();
			account = null;
			absoluteURL = null;
		} catch (Exception ignore) {
		}
	}

	/**
	 * Checks if currently connected to the ftp server
	 */
	public boolean isConnected() {

		try {
			return remoteFSBean.isConnected();
		} catch (RemoteFSException ex) {
			return false;
		}
	}

	/**
	 * Tests the connection with the current server, user and password
	 * @param engine not used
	 */
	public void testConnection(AlbumBean engine)
			throws IOException, RemoteFSException {

		remoteFSBean.testConnection(getFtpServer(), getFtpUser(), getFtpPassword());
	}

	/**
	 * Returns the ftp base directory. At this location, there will be a new folder
	 * created for this album.
	 *
	 * @return the base directory
	 */
	public String getBaseDirectory() {
		return baseDirectory;
	}

	/**
	 * Deletes the given set of files from the server
	 *
	 * @param toDelete
	 *          the files to delete
	 * @param manifest
	 *          the manifest to remove the deleted files from
	 */
	private void deleteFiles(Set<RemoteFile> toDelete, AlbumManifest manifest) throws IOException, RemoteFSException {

		// Files are removed by full path. The current directory changes only when a file's
		// parent differs from the previous file's. Failures to change directory or to delete are
		// ignored, and the file leaves the manifest either way.
		String lastPath = ""; //$NON-NLS-1$
		int fileNum = 1;

		for (RemoteFile rf : toDelete) {
			String newPath = IO.combinePaths(remoteAlbumPath, rf.getFullPath());
			int slashIndex = newPath.lastIndexOf('/');
			if (slashIndex >= 0) {
				newPath = newPath.substring(0, slashIndex);
			}
			if (!newPath.equals(lastPath)) {
				try {
					remoteFSBean.setDirectory(newPath);
				} catch (RemoteFSException ignore) {
				}
				lastPath = newPath;
			}

			String path = rf.getFullPath();
			int i = path.lastIndexOf('/');
			if (i > 0) {
				path = path.substring(0, i);
			}
			FileProgressEvent eventObject = new FileProgressEvent(this,
			    path, Msg.get("upload.deletingUnusedFiles"), fileNum, toDelete.size()); //$NON-NLS-1$
			fireFileProcessingStarted(eventObject);

			if (eventObject.isAborted()) {
				throw new OperationAbortedException();
			}

			try {
				remoteFSBean.removeFile(IO.combinePaths(remoteAlbumPath, rf.getFullPath()));
			} catch (RemoteFSException ignore) {
			}
			manifest.removeFile(rf);

			fireFileProcessingFinished(eventObject);
			fileNum++;
		}
	}

	/**
	 * Rounds every file up to whole clusters and sums them. With clusterSize 4096 a 5000-byte file
	 * counts as 8192 and an empty file as 0. clusterSize 1 gives the plain byte total, and 0
	 * throws ArithmeticException.
	 */
	public static long getTotalSize(Set<RemoteFile> files, int clusterSize) {

		long total = 0;

		for (RemoteFile rf : files) {
			total += (rf.size() + clusterSize - 1) / clusterSize * clusterSize;
		}
		return total;

	}

	/**
	 * Fills in the absolute URL of the album in the rss file
	 */
	InputStream processRSSFile(File f) throws IOException {

		String content = IO.readTextFile(f);

		// Without absoluteURL the placeholder stays in the text. The result is UTF-8 in either
		// case.
		if (absoluteURL != null) {
			Replacer r = new Replacer();

			r.add("$absoluteURL", absoluteURL); //$NON-NLS-1$

			content = r.replace(content);
		}

		return new ByteArrayInputStream(content.getBytes("UTF-8")); //$NON-NLS-1$
	}

	/**
	 * Returns an absolute path corresponding to the given relative path. Paths
	 * starting with a slash are treated as absolute paths.
	 * @param path the relative path
	 * @return the absolute path
	 */
	private String toAbsolute(String path) {

		// With baseDirectory "/home/u", "album" gives "/home/u/album", while "/x" is kept as it
		// is.
		return path.startsWith("/") ? path : IO.combinePaths(baseDirectory, path); //$NON-NLS-1$
	}

	/**
	 * Returns a relative path corresponding to the given absolute path, relative
	 * to the base directory. If the path is outside the base directory, the same
	 * path will be returned. Paths not starting with a slash are returned
	 * unchanged.
	 * 
	 * @param path
	 *          the absolute path
	 * @return the relative path
	 */
	String toRelative(String path) {

		if (!path.startsWith("/")) { //$NON-NLS-1$
			return path;
		}

		String rel = IO.relativePath(path, baseDirectory);

		// A path outside baseDirectory yields "../..." here, and the input is returned unchanged
		// instead.
		if (rel.startsWith("..")) { //$NON-NLS-1$
			return path;
		}

		return rel;
	}

	/**
	 *
	 * @param engine
	 *          the album engine
	 * @param remoteDirectory
	 *          the upload directory from where the files will be uploaded
	 * @return the information about the files
	 */
	public Set<RemoteFile> getExistingAlbumFiles(AlbumBean engine, String remoteDirectory)
			throws IOException, RemoteFSException {

		// Sources are tried in this order. A missing or empty folder gives an empty set. A
		// manifest.jmf in the folder gives the manifest content. Otherwise the server file tree is
		// read, and if that fails the folders are walked one by one.
		remoteFSBean.setProgressMonitor(this);
		eventObject = new FileProgressEvent(this, "", Msg
		    .get("upload.comparingFilesInfo"), 0, 1); //$NON-NLS-1$

		String remoteDir = toAbsolute(remoteDirectory);

		Set<RemoteFile> existingFiles = new TreeSet<RemoteFile>();
		try {
			remoteFSBean.setDirectory(remoteDir);
			RemoteFile[] rFiles = remoteFSBean.getFiles(RemoteFSBean.noDotDotDotFileFilter);

			for(RemoteFile rf : rFiles){
				existingFiles.add(rf);
			}
			if(existingFiles.isEmpty()){
				return existingFiles;
			}
		} catch (RemoteFSException ex) {
			return existingFiles;
		}

		try {
			if (existingFiles.contains(new RemoteFileImpl("manifest.jmf")) ) { //$NON-NLS-1$
				AlbumManifest manifest = new AlbumManifest(remoteFSBean, remoteDir);
				return manifest.getContent();

			}
		} catch (RemoteFSException e) {
		} catch (IOException e) {
		}

		try {

			// timeDifference is set before the tree is read, because getFileTree and the fallback
			// walk both subtract it from remote times.
			timeDifference = calcTimeDifference(remoteDir);
			existingFiles = getFileTree(remoteDir);

			return existingFiles;

		} catch (ParseException ex) {
			ex.printStackTrace(System.err);
			//Fall back to walking the remote folders one by one
			return collectExistingFiles(remoteDir, engine.getInterpretedOutputDirectory());
		} catch (RemoteFSException ex) {
			//Fall back to walking the remote folders one by one
			return collectExistingFiles(remoteDir, engine.getInterpretedOutputDirectory());
		}
	}

	/**
	 * Reads the listing stored under FILETREE_NAME in remoteDir and returns only its files, with
	 * paths relative to remoteDir and times shifted to the local clock by timeDifference. Each
	 * line is whitespace-separated: rights, three ignored fields, the size, a yyyyMMddHHmmss
	 * stamp, two ignored fields, then the full path, which may contain spaces.
	 */
	private Set<RemoteFile> getFileTree(String remoteDir)
	    throws IOException, RemoteFSException, ParseException {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		remoteFSBean.getUnmonitored(IO.combinePaths(remoteDir, FILETREE_NAME), bos);
		bos.flush();
		bos.close();
		byte[] rawbytes = bos.toByteArray();
		String content = new String(rawbytes, "UTF-8"); //$NON-NLS-1$
		Set<RemoteFile> files = new TreeSet<RemoteFile>();

		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss"); //$NON-NLS-1$

		Scanner sc = new Scanner(content);

		// Skips remoteDir and the slash after it. For "/www/album" (10 chars) pathStart is 11, so
		// "/www/album/slides/a.jpg" becomes "slides/a.jpg".
		int pathStart = remoteDir.length() + 1;

		while (sc.hasNextLine()) {

			String rights = sc.next();

			// Skip directories
			if (rights.charAt(0) == 'd') {
				// A directory line is skipped whole once its rights field has been read.
				sc.nextLine();
				continue;
			}

			sc.next();
			sc.next();
			sc.next();

			long size = sc.nextLong();

			Date date = dateFormatter.parse(sc.next());

			sc.next();

			sc.next();

			// nextLine() returns the rest of the line, including the single separator before the
			// path, and substring(1) drops that separator.
			String pathFromRoot = sc.nextLine().substring(1);
			files.add(new RemoteFileImpl(pathFromRoot.substring(pathStart), size,
			    date.getTime() - timeDifference));

		}

		return files;
	}

	public AlbumManifest uploadAlbum(MileNixContext context, boolean fullUpdate) throws RemoteFSException, IOException {
		engine = context.getEngine();
		return uploadAlbum(context, fullUpdate, getExistingAlbumFiles(engine, engine.getRemoteDirectory()));
	}

	/**
	 * Uploads the album
	 *
	 * @param context
	 *          the MileNixContext containing all the information
	 * @param fullUpdate
	 *          <code>true</code> to upload all files, also unchanged ones
	 * @param existingFiles
	 *          the files already on the server
	 */
	public AlbumManifest uploadAlbum(MileNixContext context, boolean fullUpdate, Set<RemoteFile> existingFiles)
			throws RemoteFSException, IOException, OperationAbortedException {

			engine = context.getEngine();

			File dir = engine.getInterpretedOutputDirectory();

			if (!dir.isDirectory()) {
				throw new IOException(Msg.get("publish.invalidOutputDirectoryError")); //$NON-NLS-1$
			}

			this.processedBytes = 0;

			eventObject = new FileProgressEvent(this,
			    dir.getName(), Msg.get("upload.comparingFilesInfo"), 0, 1); //$NON-NLS-1$

			this.remoteAlbumPath = toAbsolute(engine.getRemoteDirectory());

			try {
				remoteFSBean.setDirectory(remoteAlbumPath);
			} catch (RemoteFSException ex) {
				// The directory doesn't exist, create it
				remoteFSBean.createDirectory(remoteAlbumPath);
				// go to created folder
				remoteFSBean.setDirectory(remoteAlbumPath);
			}

			Set<RemoteFile> localFiles = getAllLocalFiles(new File[] { dir }, dir);

			AlbumManifest manifest = new AlbumManifest(existingFiles);

			// toDelete is copied from existingFiles before the pruning below, so the pruning does
			// not change it. Remote files with no local counterpart stay on it. When hi-res images
			// are included, their hi-res paths are taken off.
			Set<RemoteFile> toDelete = new TreeSet<RemoteFile>();
			toDelete.addAll(existingFiles);

			toDelete.removeAll(localFiles);

			if (engine.isIncludeHiResImages()) {
				AlbumObject root = engine.getFactory().createInstance(new File(engine.getDirectory()));
				toDelete.removeAll(getVirtualHiresFiles(root));
			}

			Set<File> skipFiles = new TreeSet<File>();

			if (!fullUpdate) {

				// Remote entries with no local counterpart are dropped from existingFiles unless
				// they lie under hi-res/. A matching file is skipped when it has the same size, is
				// not album.rss, and its local time is not newer than the remote time.
				Iterator<RemoteFile> it = existingFiles.iterator();
				while (it.hasNext()) {
					RemoteFile rf = it.next();
					if (!localFiles.contains(rf)) {
						if (!rf.getFullPath().contains("hi-res/")) {
							it.remove();
						}
					} else {
						File local = new File(dir, rf.getFullPath());

						// Both times are cut to whole seconds, so millisecond differences never
						// count as a change. Local 12:00:00.750 and remote 12:00:00.000 both
						// become 12:00:00.
						if (local.lastModified() / 1000 * 1000 <= rf.getModificationDate().getTime() / 1000 * 1000) {

							// Changed files and the rss file are uploaded again
							if (local.length() != rf.size() || local.getName().equals("album.rss")) { //$NON-NLS-1$
							} else {
								skipFiles.add(local);
							}
						}
					}
				}
			}

			// Files are deleted only when the set came from the manifest. Listings from the file
			// tree or the folder walk never cause deletions.
			if (existingFiles instanceof AlbumManifest.ManifestBasedSet) {
				deleteFiles(toDelete, manifest);
			}
			// The manifest is written after the deletions and before any upload, and written again
			// if the upload fails.
			manifest.write(remoteFSBean, remoteAlbumPath);

			// Skipped files are left out of totalBytes, so progress is measured against the files
			// actually sent.
			totalBytes = getTotalFileSize(CachedFile.listFiles(dir, new UploadFileFilter()), skipFiles);

			remoteFSBean.setProgressMonitor(this);

			Stopwatch uploadWatch = new Stopwatch("Album upload");

			uploadWatch.start();
			try {
				if (Config.getConfig().isZipstreaming() && hasZipstreamingSupport()) {
					System.out.println("Zip stream support detected");
					uploadFilesZipped(
						toFileSet(CachedFile.listFiles(dir, new UploadFileFilter())), 
						dir, skipFiles, remoteAlbumPath, manifest);
				} else {
					uploadFiles(
							toFileNodeList(null, CachedFile.listFiles(dir, new UploadFileFilter()), skipFiles),
							remoteAlbumPath,
							manifest);
				}
				uploadWatch.print();
				return manifest;
			} catch (IOException ex) {
				// After an IOException the connection is rebuilt before the manifest is written.
				// After a RemoteFSException the same connection is used.
				if (remoteFSBean.isConnected()) {
					remoteFSBean.disconnect();
				}
				remoteFSBean.reconnect();
				//Send manifest, but without error handling
				manifest.write(remoteFSBean, remoteAlbumPath);
				throw ex;
			} catch (RemoteFSException ex) {
				manifest.write(remoteFSBean, remoteAlbumPath);
				throw ex;
			}
	}

	/**
	 * Uploads a single file, or a set of files and directories
	 *
	 * @param filesDirs
	 *          an array of the File objects to upload
	 * @param remotePath
	 *          where to upload the files to
	 */
	public void uploadFiles(File[] filesDirs, String remotePath)
			throws RemoteFSException, IOException, OperationAbortedException {

		processedBytes = 0;
		totalBytes = getTotalFileSize(filesDirs, null);
		remoteFSBean.setProgressMonitor(this);

		this.uploadFiles(toFileNodeList(null, filesDirs, null), toAbsolute(remotePath), null);
	}

	private Set<File> toFileSet(File[] files) {

		TreeSet<File> set = new TreeSet<File>();

		for (File f : files) {
			set.add(f);
		}

		return set;

	}

	private List<FileNode> toFileNodeList(FileNode parent, File[] files, Set<File> skipFiles) {

		ArrayList<FileNode> fileNodes = null;
		if (files != null) {

			fileNodes = new ArrayList<FileNode>();
			for (File f : files) {

				// A skipped file gets no node and marks its parent node processed. A null array,
				// as listFiles returns on an I/O error, gives null instead of a list.
				if (skipFiles != null && skipFiles.contains(f)) {
					if (parent != null) {
						parent.setProcessed(true);
					}
				} else {

					FileNode node = new FileNode(f);

					if (f.isDirectory()) {
						node.setChildren(toFileNodeList(node, f.listFiles(new UploadFileFilter()), skipFiles));
					}

					fileNodes.add(node);
				}
			}
		}

		return fileNodes;
	}

	/**
	 * Downloads a single file from the ftp server. The remote directory is set
	 * to the one of the node's parent before downloading.
	 *
	 * @param node
	 *          the node
	 * @param destination
	 *          a local File object of the destination
	 */
	public void downloadFile(RemoteFSNode node, File destination)
	    throws RemoteFSException, IOException, OperationAbortedException {

		processedBytes = 0;
		totalBytes = node.getSize();

		eventObject = new ByteProgressEvent(this, node.oldRemotePath(),
		    node.getRemoteName(), 0, totalBytes);

		remoteFSBean.setDirectory(((RemoteFSNode) node.getParent()).remotePath());
		BufferedOutputStream os = new BufferedOutputStream(
		    new FileOutputStream(destination));
		try {
			remoteFSBean.get(node.getRemoteName(), os);
		} finally {
			os.close();
		}

		// Progress jumps by the whole file size only after the download completes.
		processedBytes += node.getSize();

		fireFileProcessingFinished(eventObject);

	}

	public void downloadFiles(String remotePath, File destination)
			throws RemoteFSException, IOException, OperationAbortedException {

			Stopwatch stopwatch = new Stopwatch("Folder download");
			stopwatch.start();

			processedBytes = 0;
			Set<RemoteFile> existingFiles = collectExistingFiles(toAbsolute(remotePath), null);
			// clusterSize 1 makes this the plain byte total.
			totalBytes = getTotalSize(existingFiles, 1);
			eventObject = new ByteProgressEvent(this, totalBytes);

			DownloadWorkers workers = new DownloadWorkers(this,  (ByteProgressEvent)eventObject,
					existingFiles, toAbsolute(remotePath), Config.getConfig()
					.getMaxSimultaneousTransfers(), destination);

			try {
	            workers.downloadFiles();
	            stopwatch.print();
            } catch (InterruptedException ex) {
	            Logger.getLogger(UploadBean.class.getName()).log(Level.SEVERE, null, ex);
            }

	}

	void uploadLifeboat(MileNixContext context, AlbumObject root) throws IOException, RemoteFSException {
		engine = context.getEngine();
		remoteFSBean.setDirectory(toAbsolute(engine.getRemoteDirectory()));
		PipedOutputStream out = new PipedOutputStream();
		final PipedInputStream in = new PipedInputStream(out);
		final Throwable[] putError = new Throwable[1];

		Thread putterThread = new Thread("putter thread") { //$NON-NLS-1$
			@Override
			public void run() {
				try {
					// Progress events are off while the lifeboat streams, so bytes of this
					// transfer are not reported.
					fireProgressEvents = false;
					remoteFSBean.put(in, LIFEBOAT_NAME);
				} catch (IOException ex) {
					ex.printStackTrace(System.err);
					putError[0] = ex;
				} catch (RemoteFSException ex) {
					ex.printStackTrace(System.err);
					putError[0] = ex;
				} finally {
					fireProgressEvents = true;
				}
			}
		};
		putterThread.start();

		try {
			RecoveryTool.createLifeboat(context, root, out);
		} finally {
			try {
	            putterThread.join();
            } catch (InterruptedException ignore) {
            }
		}
		if (putError[0] instanceof IOException) {
			throw (IOException) putError[0];
		} else if (putError[0] instanceof RemoteFSException) {
			throw (RemoteFSException) putError[0];
		}
	}

	/**
	 * Create all directories in the given path.
	 *
	 * @param path
	 *          the path
	 */
	private void createDirectories(String path) throws IOException,
	    RemoteFSException {

		if (!path.endsWith("/")) { //$NON-NLS-1$
			path += '/';
		}

		// Creates each prefix of the path in turn, so "/a/b" yields "/a" and then "/a/b", and the
		// empty prefix before a leading slash is skipped. Once one level had to be created, deeper
		// levels are created without checking.
		int i = 0;
		boolean newPath = false;
		for (int fromIndex = 0; (i = path.indexOf('/', fromIndex)) != -1; fromIndex = i + 1) {
			String p = path.substring(0, i);
			if (p.length() != 0) {
				if (newPath || !remoteFSBean.existsDirectory(p)) {
					remoteFSBean.createDirectory(p);
					// No need to test when the previous directory didn't exist
					newPath = true;
				}
			}
		}
	}

	/**
	 * Returns the server clock minus the local clock in milliseconds, read from the stamp the
	 * server gives a freshly uploaded test file in the current remote directory. Example: a server
	 * stamp of 12:00:05 against a local 12:00:00 gives 5000, and a remote time of 12:10:05 then
	 * maps to 12:10:00 locally. Returns 0 when any step fails.
	 */
	private long calcTimeDifference(String remoteDir) {

		long diff = 0;

		try {
			String s = "The purpose of this file is to synchronize the clock of the server with mileNix. It can be safely removed"; //$NON-NLS-1$
			byte[] bytes = s.getBytes("ISO-8859-1"); //$NON-NLS-1$
			ByteArrayInputStream in = new ByteArrayInputStream(bytes);

			remoteFSBean.put(in, TIME_DIFF_TEST_NAME);
			in.close();
			Date localTime = new Date();

			// The listing is taken before the test file is removed, so the file is still in it.
			RemoteFile[] files = remoteFSBean.getFiles();

			remoteFSBean.removeFile(TIME_DIFF_TEST_NAME);

			for (int i = 0; i < files.length; i++) {
				if (files[i].getName().equals(TIME_DIFF_TEST_NAME)) {
					diff = files[i].getModificationDate().getTime() - localTime.getTime();
					return diff;
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace(System.err);
		} catch (RemoteFSException ex) {
			ex.printStackTrace(System.err);
		}

		return diff;

	}

	private void uploadFiles(List<FileNode> list, String remotePath, AlbumManifest manifest)
			throws RemoteFSException, IOException, OperationAbortedException {

			eventObject = new ByteProgressEvent(this, totalBytes);

			UploadWorkers workers = new UploadWorkers(this, (ByteProgressEvent)eventObject, manifest,
					Config.getConfig().getMaxSimultaneousTransfers());

			// hashCode before and after serves as a change check. The manifest is rewritten only
			// when the workers changed it, also after an interruption, which is logged and not
			// rethrown.
			int manifestHash = -1;
			if(manifest != null) {
				manifestHash = manifest.hashCode();
			}

			try {
	            workers.uploadFiles(list, remotePath);
            } catch (InterruptedException ex) {
	            Logger.getLogger(UploadBean.class.getName()).log(Level.SEVERE, null,
	                ex);
            } finally {
				if(manifest != null && manifest.hashCode() != manifestHash) {
					manifest.write(remoteFSBean, remoteAlbumPath);
				}
			}
	}

	/**
	 * Counts included displayable images whose hi-res copy in content is missing or older, at
	 * whole-second precision. Keys are the folder path plus "hi-res/" and the image name.
	 */
	private int countHiresImages(AlbumObject folder, Map<String, RemoteFile> content) {

		int counter = 0;

		for (AlbumObject ao : folder.getChildren()) {

			if (!ao.isIncluded()) {
				continue;
			}
			if (ao.isFolder()) {
				counter += countHiresImages(ao, content);
			} else {

				if (ao.isDisplayableImage()) {
					String path = IO.combinePaths(folder.getPathFromRoot(), HI_RES_NAME + '/' + ao.getName());
					RemoteFile test = content.get(path);
					if (test == null || 
							test.getModificationDate().getTime() / 1000 * 1000 < ao.getLastModified() / 1000 * 1000) {
						++counter;
					}
				}
			}
		}

		return counter;

	}

	/**
	 * Copies in into a new entry in 32 KiB chunks until end of stream. in is always closed, but
	 * the entry is closed only when copying succeeds. With fireEvents false, as for the manifest,
	 * nothing is added to progress.
	 */
	private void uploadZipEntry(String path, InputStream in, ZipOutputStream out, boolean fireEvents) throws IOException {

		ZipEntry ze = new ZipEntry(path);

		out.putNextEntry(ze);
		try {
			byte b[] = new byte[32 * 1024];
			int bytesRead = 0;
			eventObject.processed = processedBytes;

			while (bytesRead >= 0) {
				bytesRead = in.read(b);
				if (bytesRead > 0) {
					out.write(b, 0, bytesRead);
					if (fireEvents) {
						eventObject.processed += bytesRead;
						fireFileProcessingProgress(eventObject);
					}
				}
			}

			// Close the entry;
			out.closeEntry();
		} finally {
			in.close();
		}
	}

	/**
	 * @param filesDirs
	 *          the files and folders to add to the zip stream
	 * @param root
	 *          the local folder the entry paths are relative to
	 * @param skipFiles
	 *          files to leave out, or <code>null</code>
	 * @param out
	 *          the zip stream to write to
	 * @param manifest
	 *          the manifest to add the written files to, or <code>null</code>
	 */
	private void uploadFilesZipped(Set<File> filesDirs, File root, Set<File> skipFiles, ZipOutputStream out, AlbumManifest manifest)
			throws RemoteFSException, IOException {

		// Remove files that should be skipped from the set
		if (skipFiles != null) {
			// Removing skipFiles changes filesDirs itself; the callers pass sets built by
			// toFileSet or by the recursion below.
			filesDirs.removeAll(skipFiles);
		}

		for (File f : filesDirs) {

			if (f.isDirectory()) {
				
				Set<File> children =  toFileSet(f.listFiles(new UploadFileFilter()));
				if (skipFiles != null) {
					children.removeAll(skipFiles); 
				}
				//Create the folder under all circumstances (it may be empty on the local disc, but on the remote it may contain images that are to be deleted)
				out.putNextEntry(new ZipEntry(IO.relativePath(f, root) + '/'));
				//Only process non-empty folders
				if(children.size() > 0) {
					uploadFilesZipped(children, root, skipFiles, out, manifest);
				}
			} else {

				eventObject = new ByteProgressEvent(this, f.getParentFile().getName(),
				    f.getName(), processedBytes, totalBytes);

				fireFileProcessingStarted(eventObject);

				if (eventObject.isAborted()) {
					throw new OperationAbortedException();
				}

				String path = IO.relativePath(f, root);

				// The rss file is sent with absoluteURL filled in and is not recorded in the
				// manifest.
				if (f.getName().equals("album.rss") && account != null) { //$NON-NLS-1$
					uploadZipEntry(path, processRSSFile(f), out, true);
				} else {
					uploadZipEntry(path, new FileInputStream(f), out, true);
					if(manifest != null) {
						manifest.putFile(new RemoteFileImpl(IO.relativePath(f, root), f.length(), f.lastModified()));
					}
				}

				fireFileProcessingFinished(eventObject);

				if (eventObject.isAborted()) {
					throw new OperationAbortedException();
				}
				// Progress advances by the local file length, also for album.rss, whose sent
				// content may differ in size.
				processedBytes += f.length();

			}
		}

	}
   
	/**
	 * @param filesDirs
	 *          the files and folders to upload
	 * @param root
	 *          the local folder the entry paths are relative to
	 * @param skipFiles
	 *          files to leave out, or <code>null</code>
	 * @param remotePath
	 *          where to upload the files to
	 * @param manifest
	 *          the manifest to add the uploaded files to
	 */
	private void uploadFilesZipped(Set<File> filesDirs, File root, Set<File> skipFiles, String remotePath, AlbumManifest manifest)
			throws RemoteFSException, IOException, OperationAbortedException {

		remoteFSBean.setDirectory(remotePath);

		// The pipe needs a second thread. put() reads one end while this thread writes zip data
		// into the other, and a single thread would block once the pipe buffer fills.
		PipedOutputStream out = new PipedOutputStream();
		final PipedInputStream in = new PipedInputStream(out);
		final Throwable[] putError = new Throwable[1];

		Thread putterThread = new Thread("putter thread") { //$NON-NLS-1$
			@Override
			public void run() {
				try {
					// Don't fire progress events for actual bytes transfered
					// since we do that in uploadFilesZipped
					fireProgressEvents = false;
					remoteFSBean.put(in, ZIPPED_ALBUM_NAME);
				} catch (IOException ex) {
					ex.printStackTrace(System.err);
					putError[0] = ex;
				} catch (RemoteFSException ex) {
					ex.printStackTrace(System.err);
					putError[0] = ex;
				} finally {
					fireProgressEvents = true;
				}
			}
		};
		putterThread.start();

		ZipOutputStream zout = new ZipOutputStream(out);
		// Level 1 is the fastest deflate setting.
		zout.setLevel(1);

		// Comparing hashCode before and after serves as a change check. The manifest entry goes
		// into the stream only if files were added to it.
		int manifestHash = manifest.hashCode();

		try {
			uploadFilesZipped(filesDirs, root, skipFiles, zout, manifest);
		} finally {
			//Send the manifest within the zip stream, but with no error handling
			if(manifest.hashCode() != manifestHash) {
				uploadZipEntry("manifest.jmf", new ByteArrayInputStream(manifest.getBytes()), zout, false); //$NON-NLS-1$
			}

			// Closing the stream ends the input for put(), and join() keeps this method from
			// returning before the upload thread is done.
			zout.finish();
			zout.close();
			try {
				putterThread.join();
			} catch (InterruptedException ignore) {
			}
		}
		if (putError[0] instanceof IOException) {
			throw (IOException) putError[0];
		} else if (putError[0] instanceof RemoteFSException) {
			throw (RemoteFSException) putError[0];
		}
	}

	/**
	 * Detects whether the server unpacks uploaded .zipstream archives. It uploads test.zipstream
	 * holding one empty entry, then deletes that entry as a plain file; only a successful delete
	 * means the archive was unpacked. The entry is named after the current time in milliseconds,
	 * so it cannot match a leftover from an earlier test.
	 */
	private boolean hasZipstreamingSupport() throws IOException, RemoteFSException {
		String testFileName =  "" + new Date().getTime() + ".tmp"; //$NON-NLS-1$
		PipedOutputStream out = new PipedOutputStream();
		final PipedInputStream in = new PipedInputStream(out);

		ReportingThread putterThread = new ReportingThread("putter thread") { //$NON-NLS-1$
			@Override
			protected void runWithTry() throws Throwable {
				remoteFSBean.put(in, ZIPPED_TEST_NAME);
			}
		};
		putterThread.start();
		ZipOutputStream zout = new ZipOutputStream(out);
		zout.setLevel(1);

		try {
			zout.putNextEntry(new ZipEntry(testFileName));
			zout.closeEntry();
			zout.finish();
		} finally {
			zout.close();
			try {
				putterThread.join();
			} catch (InterruptedException ignore) {
			}
		}
		
		try {
			remoteFSBean.removeFile(testFileName);
		} catch (RemoteFSException ex) {
			// The zip stream wasn't unpacked, so zip streaming isn't supported.
			// Remove the uploaded test.zipstream file if the upload went through
			if (putterThread.finishedNormally()) {
				remoteFSBean.removeFile(ZIPPED_TEST_NAME);
			}
			return false;
		}
		
		return true;
	}

	/**
	 * Going through the remote folder determining which files exist
	 * @param remotePath the absolute remote path
	 * @param localDir the corresponding directory locally (null in case the remote folder is outside the local folder)
	 * @return tree structure of all existing files
	 */
	private Set<RemoteFile> collectExistingFiles(String remotePath, File localDir) throws RemoteFSException, IOException {
		return collectExistingFiles(remotePath, remotePath, localDir, new TreeSet<RemoteFile>());
	}

	/**
	 * Going through the remote folder determining which files exist
	 * @param root the absolute path to the root of the subtree we are interested in
	 * @param remotePath the absolute remote path of the folder we are at in the recursion
	 * @param localDir the corresponding directory locally (null in case the remote folder is outside the local folder)
	 * @param existing the set building up all existing files
	 * @return tree structure of all existing files
	 */
	private Set<RemoteFile> collectExistingFiles(String root, String remotePath, File localDir, Set<RemoteFile> existing) throws RemoteFSException, IOException {

		try {
			// A folder that cannot be entered contributes nothing.
			remoteFSBean.setDirectory(remotePath);
		} catch (RemoteFSException ex) {
			return existing;
		}

		RemoteFile[] rFiles = remoteFSBean.getFiles(RemoteFSBean.noDotDotDotFileFilter);
		for (RemoteFile remoteFile : rFiles) {
			String fullPath = IO.combinePaths(remotePath, remoteFile.getName());
			File f = localDir != null ? new File(localDir, remoteFile.getName()) : null;
			//Stop recursion if current local file is not a folder
			if (remoteFile.isDirectory() && (f == null || (f.exists() && f.isDirectory()))) {
				collectExistingFiles(root, fullPath, f, existing);
			} else {
				existing.add(new RemoteFileImpl(
				    IO.relativePath(fullPath, root), remoteFile.size(), remoteFile
				        .getModificationDate().getTime() - timeDifference));
			}
		}
		return existing;
	}

	private long getTotalFileSize(File[] filesDirs, Set<File> skipFiles) {

		long size = 0;

		if (filesDirs == null) {
			return 0;
		}

		for (File f : filesDirs) {
			if (f.isDirectory()) {
				size += getTotalFileSize(CachedFile.listFiles(f, new UploadFileFilter()), skipFiles);
			} else if (skipFiles == null || !skipFiles.contains(f)) {
				size += f.length();
			}
		}

		return size;
	}

	/**
	 * Lists the hi-res path of every included displayable image, whether or not a local copy
	 * exists.
	 */
	private Set<RemoteFile> getVirtualHiresFiles(AlbumObject root) {
		return getVirtualHiresFiles(root, new TreeSet<RemoteFile>());
	}

	private Set<RemoteFile> getVirtualHiresFiles(AlbumObject folder, TreeSet<RemoteFile> remoteFiles) {

		String pathFromRoot = folder.getPathFromRoot();
		List<AlbumObject> children = folder.getChildren();

		if (children != null) {
			for (AlbumObject ao : children) {

				if (!ao.isIncluded()) {
					continue;
				}

				if (ao.isFolder()) {
					getVirtualHiresFiles(ao, remoteFiles);
				} else {

					if (ao.isDisplayableImage()) {
						// All the non extracted hi-res images
						String fullPath = IO.combinePaths(pathFromRoot,
						    HI_RES_NAME + '/' + ao.getName());
						remoteFiles.add(new RemoteFileImpl(fullPath));
					}
				}
			}
		}

		return remoteFiles;
	}

	private Set<RemoteFile> getAllLocalFiles(File[] filesDirs, File root) {

		return getAllFiles(filesDirs, new TreeSet<RemoteFile>(), root);

	}

	private Set<RemoteFile> getAllFiles(File[] filesDirs, Set<RemoteFile> allFiles, File root) {

		if (filesDirs != null) {
			for (File f : filesDirs) {
				if (f.isDirectory()) {
					getAllFiles(CachedFile.listFiles(f, new UploadFileFilter()), allFiles, root);
				} else {
					allFiles.add(new RemoteFileImpl(f, root));
				}
			}
		}

		return allFiles;
	}

	/**
	 * Adds a transfer listener to the upload engine.
	 * 
	 * @param l
	 *          the listener to add
	 */
	public synchronized void addTransferListener(TransferListener l) {
		// Listener lists are copy-on-write. Changes build a new Vector and swap the reference, so
		// the fire methods iterate without locking, and an add or remove during dispatch does not
		// affect the round under way. Duplicates are ignored.
		Vector v = uploadListeners == null ? new Vector(2) : (Vector) uploadListeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			uploadListeners = v;
		}
	}

	/**
	 * Removes a progress listener from the upload engine.
	 * 
	 * @param l
	 *          the listener to remove
	 */
	public synchronized void removeTransferListener(TransferListener l) {
		if (uploadListeners != null && uploadListeners.contains(l)) {
			Vector v = (Vector) uploadListeners.clone();
			v.removeElement(l);
			uploadListeners = v;
		}
	}

	protected void fireFileProcessingStarted(ProgressEvent e) {
		if (uploadListeners != null) {
			Vector listeners = uploadListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++)
				((TransferListener) listeners.elementAt(i)).fileProcessingStarted(e);
		}
	}

	protected void fireFileProcessingProgress(ProgressEvent e) {
		if (uploadListeners != null) {
			Vector listeners = uploadListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++)
				((TransferListener) listeners.elementAt(i)).fileProcessingProgress(e);
		}
	}

	protected void fireFileProcessingFinished(ProgressEvent e) {
		if (uploadListeners != null) {
			Vector listeners = uploadListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++)
				((TransferListener) listeners.elementAt(i)).fileProcessingFinished(e);
		}
	}

	/**
	 * Adds a progress listener to the album maker engine.
	 * 
	 * @param l
	 *          the listener to add
	 */
	public synchronized void addAlbumBeanListener(AlbumBeanListener l) {
		Vector v = albumBeanListeners == null ? new Vector(2) : (Vector) albumBeanListeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			albumBeanListeners = v;
		}
	}

	/**
	 * Removes a progress listener from the album maker engine.
	 * 
	 * @param l
	 *          the listener to remove
	 */
	public synchronized void removeAlbumBeanListener(AlbumBeanListener l) {
		if (albumBeanListeners != null && albumBeanListeners.contains(l)) {
			Vector v = (Vector) albumBeanListeners.clone();
			v.removeElement(l);
			albumBeanListeners = v;
		}
	}

	protected void fireImageProcessingStarted(AlbumBeanEvent e) {
		if (albumBeanListeners != null) {
			Vector listeners = albumBeanListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((AlbumBeanListener) listeners.elementAt(i)).imageProcessingStarted(e);
			}
		}
	}

	protected void fireImageProcessingFinished(AlbumBeanEvent e) {
		if (albumBeanListeners != null) {
			Vector listeners = albumBeanListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((AlbumBeanListener) listeners.elementAt(i)).imageProcessingFinished(e);
			}
		}
	}

	protected void fireErrorOccured(Exception exception, File file) {
		if (uploadListeners != null) {
			Vector listeners = uploadListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((TransferListener) listeners.elementAt(i)).errorOccured(exception, file);
			}
		}
	}

	@Override
	public void bytesTransferred(long bytes) {
		// bytes is added to processedBytes, the total of files already finished, so it stands for
		// the count of the transfer under way. Nothing fires while fireProgressEvents is false or
		// before an event object exists.
		if (fireProgressEvents && eventObject != null) {
			eventObject.processed = processedBytes + bytes;
			fireFileProcessingProgress(eventObject);
		}
	}

	static class UploadFileFilter implements FileFilter {

		private Pattern pattern;

		public UploadFileFilter(String ignorePattern) {
			pattern = Pattern.compile(ignorePattern);
		}

		public UploadFileFilter() {
			// The empty pattern matches only an empty name, so the default filter excludes just
			// the fixed names below.
			pattern = pattern = Pattern.compile(""); //$NON-NLS-1$
		}

		@Override
		public boolean accept(File file) {
			String name = file.getName();
			Matcher m = pattern.matcher(name);
			// manifest.jmf is never taken from the local folder, since the upload writes the
			// manifest itself.
			return !m.matches() && !name.endsWith(".jap") && !name.equals(".DS_Store") && !name.equals(".milenix")  //$NON-NLS-1$ //$NON-NLS-2$
			&& !name.equals("manifest.jmf"); //$NON-NLS-1$
		}
	}
	
	public PathFinder getPathFinder(AccountProfile account, AlbumBean engine) throws IOException, RemoteFSException {
		return new PathFinder(account, engine);
	}

	public PathFinder getPathFinder(AlbumObject root, AlbumBean engine) throws IOException, RemoteFSException {
		// Use the stored location of an already published album
		if (root.getProperties().containsKey("albumURL")) { //$NON-NLS-1$
			return new PathFinder(root);
		}
		return new PathFinder(account, engine);
	}

	/**
	 * Resolves the remote directory and the URL of an album
	 */
	public class PathFinder {
		
		String resolvedWebRootDirectory;
		String resolvedRemoteDirectory;
		String resolvedAlbumURL;
		AccountProfile account;
		AlbumBean engine;
		
		private PathFinder(AccountProfile account, AlbumBean engine) throws IOException, RemoteFSException {
			this.account = account;
			this.engine = engine;
			
			if(!isConnected()) {
				throw new RuntimeException("Not connected");
			}
			
			resolveDirectories();
			resolveAlbumURL();
		}
		
		private PathFinder(AlbumObject root) {
			// Uses the stored URL and path of an already published album and needs no connection.
			// The other fields stay null.
			AlbumObjectProperties props = root.getProperties();
			resolvedAlbumURL = (String)props.get("albumURL");
			resolvedRemoteDirectory = (String)props.get("remotePath");
		}

		
		private void resolveDirectories() throws IOException, RemoteFSException {
			String webRootDirectory = account.getFtpWebRootDirectory();
			// "VALUE_UNSET" means no web root is configured. It is then taken from the folders
			// directly under the base directory, comparing names without case and using the first
			// match in listing order, or "" if none match.
			if(webRootDirectory.equals("VALUE_UNSET")) { //$NON-NLS-1$
				resolvedWebRootDirectory = "";
				
				//Determine webroot based on directories immediately under the base directory
				RemoteFile[] files = remoteFSBean.getFiles(toAbsolute(getBaseDirectory()));
				Set webRootNames = new HashSet();
				
				//Possible names for the web root
				webRootNames.add("public_html");
				webRootNames.add("htdocs");
				webRootNames.add("wwwroot");
				webRootNames.add("httpdocs");
				webRootNames.add("www");
				webRootNames.add("html");

				for(RemoteFile f : files) {
					if (f.isDirectory() && webRootNames.contains(f.getName().toLowerCase())) {
						resolvedWebRootDirectory = f.getName();
						break;
					}
				}
			} else {
				resolvedWebRootDirectory = webRootDirectory;
			}
			
			String remoteDirectory = engine.getRemoteDirectory();
			// The engine's remote directory is used only when it is set and exists. Otherwise the
			// album goes to a folder named after the project under the web root.
			if(remoteDirectory.length() > 0 && remoteFSBean.existsDirectory(toAbsolute(remoteDirectory))) {
				resolvedRemoteDirectory = remoteDirectory;
			} else {
				String projectName = new File(engine.getDirectory()).getName();
				resolvedRemoteDirectory = IO.combinePaths(resolvedWebRootDirectory, projectName);
			}
		}
		
		private void resolveAlbumURL() {
			// The URL path is the remote directory relative to the web root. Web root
			// "public_html" with remote "public_html/trip" gives "trip/" when the index page is
			// "index", or "trip/album.html" for index page "album" with extension ".html". A
			// folder outside the web root leaves resolvedAlbumURL null.
			String uri = IO.relativePath(resolvedRemoteDirectory, resolvedWebRootDirectory);
			if(uri.startsWith("..")) {
				return;
			}
			if(uri.equals(".")) {
				uri = "";
			}
			if(!"index".equals(engine.getIndexPageName())) {
				uri = IO.combinePaths(uri, engine.getIndexPageName() + engine.getPageExtension());
			} else {
				uri = IO.combinePaths(uri, "/");
			}
			resolvedAlbumURL = IO.combinePaths(account.getWebRootURL(), uri);
		}
		
		public String getResolvedRemoteDirectory() {
			return resolvedRemoteDirectory;
		}
		
		public String getResolvedAlbumURL() {
			return resolvedAlbumURL;
		}
		
		public boolean albumExists() throws IOException, RemoteFSException {
			try {
	            return remoteFSBean.existsDirectory(toAbsolute(resolvedRemoteDirectory));
            } catch (RemoteFSException ex) {
            	// If existsDirectory fails, a successful listing is taken to mean the folder
            	// exists.
            	try {
            		remoteFSBean.getFiles(toAbsolute(resolvedRemoteDirectory));
            		//In case of success apparently the directory exist
            		return true;
            	} catch (RemoteFSException ex2) {
		            return false;
            	}
            }
		}
		
		/**
		 * Tries to verify that the uploaded website is accessible
		 * @return the response code of accessing the uploaded test file
		 */
		public int verifyWebAccess() throws UnsupportedEncodingException, IOException, RemoteFSException {
			String fileName = "webAccessTest.txt"; //$NON-NLS-1$
			String path = IO.combinePaths(toAbsolute(resolvedWebRootDirectory), fileName);
			String msg = "Test. Remove me"; //$NON-NLS-1$
			ByteArrayInputStream is = new ByteArrayInputStream(msg.getBytes("UTF-8")); //$NON-NLS-1$
			remoteFSBean.put(is, path);
			is.close();
			// Waits a second before requesting the test file under the web root URL. The file is
			// removed in finally, also when the request fails.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ignore) {
			}
			try {
				return URLChecker.getResponseCode(IO.combinePaths(account.getWebRootURL(), fileName));
			} finally {
				remoteFSBean.removeFile(path);
			}
		}
		
	}

	class ImagePreparer extends Thread {

		private Iterator<AlbumObject> it;
		private AlbumObject ao;
		private byte[] encodedJPEG;
		private byte[] encodedJPEGToReturn;
		private IOException exception;

		public ImagePreparer(List<AlbumObject> albumObjects) {
			super("Image preparer"); //$NON-NLS-1$
			it = albumObjects.iterator();
			// wait() returns only after run() has notified and then released the monitor by
			// waiting itself, which is after the first image is encoded. The first next()
			// therefore never waits for encoding.
			synchronized (this) {
				start();
				try {
					wait();
				} catch (InterruptedException ex) {
					throw new RuntimeException(ex);
	            }
			}
		}

		/**
		 * Encodes images on a background thread while the caller handles the previous one. The two
		 * threads hand over through this object's monitor. The preparer encodes while holding it
		 * and releases it only inside wait(), so the constructor and next() get the lock only when
		 * an image is ready.
		 */
		@Override
		public void run() {
			
			synchronized (this) {
				// Let the waiting constructor return
				notify();
				try {
					while (it.hasNext()) {
						ao = it.next();
						AlbumImage ai = new AlbumImage(ao.getFile(), engine);

						ai = ai.scaleToFit(engine.hiResDim, 0f);

						encodedJPEG = FileFilters.saveJPEG(ai.getBufferedImage(), null,
						    engine, null, 0.9f);

						// Main thread can process the prepared image
						// and prepare for encoding the next image
						// simultaneously
						wait();
					}
				} catch (InterruptedException ignore) {
				} catch (IOException ex) {
					exception = ex;
				}
				// Clearing these makes next() return null once the list is used up or encoding has
				// failed.
				ao = null;
				encodedJPEG = null;
			}
		}

		synchronized AlbumObject next() throws IOException {

			// An IOException from encoding is reported on the next call instead of an image.
			if (exception != null) {
				throw exception;
			}

			// The current image moves to encodedJPEGToReturn before notify(). The preparer
			// overwrites encodedJPEG with the following image as soon as this method releases the
			// monitor.
			AlbumObject ret = ao;
			encodedJPEGToReturn = encodedJPEG;
			// Tell preparer thread to prepare next image
			notify();

			return ret;
		}

		byte[] getEncodedJPEG() throws IOException {
			return encodedJPEGToReturn;
		}

	}
	
	static class FileNode {

		private File file;
		private AtomicBoolean doProcess;//Can be operated on thread safe state
		private List<FileNode> children;
		private boolean processed;
		private boolean failed;

		public FileNode(File file) {
			this.file = file;
			this.doProcess = new AtomicBoolean(true);
		}

		public File getFile() {
			return file;
		}

		public List<FileNode> getChildren() {
			return children;
		}

		public void setChildren(List<FileNode> children) {
			this.children = children;
		}

		/**
		 * Returns true only to the first caller since the last retry(), so exactly one worker
		 * claims a node.
		 */
		public boolean doProcess() {
			return doProcess.getAndSet(false);
		}

		public boolean isProcessed() {
			return processed;
		}

		public boolean isInProcessing() {
			// A node is in processing once it has been claimed and until it is marked processed.
			return !processed && !doProcess.get();
		}

		public void setProcessed(boolean processed) {
			this.processed = processed;
			failed = false;
		}

		void retry() {
			// A fresh flag is installed and the node is marked failed; setProcessed clears failed
			// again.
			this.doProcess = new AtomicBoolean(true);
			this.processed = false;
			this.failed = true;
		}
		
		public boolean isFailed() {
			return failed;
		}
	}

}
