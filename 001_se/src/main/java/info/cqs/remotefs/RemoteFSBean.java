/*
 * Wraps a protocol-specific RemoteFS, which is created lazily for the current protocol, and keeps
 * the credentials and working directory so that a dropped connection can be re-established.
 * Clients only get it through createInstance, which returns a dynamic proxy. The proxy's handler
 * runs calls one at a time unless they are marked @Concurrent. For @RecoverFromIOException
 * methods, when an IOException (but not an InterruptedIOException) appears in the failure's cause
 * chain, it disconnects, reconnects and retries once. Each @AffectsDiskSpace call restarts a
 * five-second timer, and when the timer expires, DiskSpaceEvent listeners are notified on the
 * watcher thread.
 */
package info.cqs.remotefs;

import info.cqs.remotefs.annotations.AffectsDiskSpace;
import info.cqs.remotefs.annotations.Concurrent;
import info.cqs.remotefs.annotations.RecoverFromIOException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.TransferProtocol;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.NamedThreadFactory;
import se.dradedex.util.Stopwatch;

public class RemoteFSBean implements RemoteFSDelegate {
	/**
	 * Stays null until getRemoteFS first needs it, and is cleared again by setProtocol when the
	 * protocol changes.
	 */
	private RemoteFS remoteFS = null;
	private TransferProtocol protocol = TransferProtocol.ftp;
	/**
	 * An empty string means no directory has been entered since connect, so reconnect has nothing
	 * to restore.
	 */
	private String currentDirectory = "";
	
	/**
	 * Kept after connect so that reconnect and the disk-space event can reuse them.
	 */
	private String server, user, password;
	
	/**
	 * A single scheduler thread that runs only the delayed disk-space notification; finalize shuts
	 * it down.
	 */
	private ScheduledExecutorService watcherService = Executors.newScheduledThreadPool(1, new NamedThreadFactory("Disk space watcher"));

	/**
	 * The pending notification, if any; it is cancelled and replaced each time a disk-space call
	 * passes through the handler.
	 */
	private ScheduledFuture watcherFuture;
	
	/**
	 * Reads the credentials at the moment it runs, so the event carries those of the latest
	 * connect.
	 */
	private final Runnable diskSpaceRunnable = new Runnable() {
		public void run() {
			fireDiskSpaceAffected(new DiskSpaceEvent(RemoteFSBean.this, server, user, password));
		}
    };
    
    @Override
	protected void finalize() throws Throwable {
    	try {
    		watcherService.shutdownNow();
    	} finally {
    		super.finalize();
    	}
	}
	
    
    /**
     * Private so that callers must use createInstance and always go through the proxy.
     */
    private RemoteFSBean() {}
    
    /**
     * The proxy implements the interfaces that RemoteFSBean declares directly, so every
     * RemoteFSDelegate call is routed through RemoteFSHandler.
     */
    public static RemoteFSDelegate createInstance() {
		RemoteFSBean target = new RemoteFSBean();
        return (RemoteFSDelegate)Proxy.newProxyInstance(
            target.getClass().getClassLoader(),
            target.getClass().getInterfaces(),
            new RemoteFSHandler(target));
	}


	public TransferProtocol getProtocol() {
		return protocol;
	}

	/**
	 * Changing the protocol drops the cached instance, so the next getRemoteFS call asks
	 * RemoteFSFactory again for the new protocol.
	 */
	public void setProtocol(TransferProtocol protocol) {
		if (protocol != this.protocol) {
			remoteFS = null;
		}
		this.protocol = protocol;
	}

	private RemoteFS getRemoteFS() {
		if (remoteFS == null) {
			remoteFS = RemoteFSFactory.getRemoteFS(protocol);
		}
		return remoteFS;
	}

	/**
	 * Calls connect and disconnect on the bean directly, not through the proxy, so there is no
	 * automatic reconnect here; either failed state check raises RemoteFSException.
	 */
	public void testConnection(String server, String user, String password) throws IOException, RemoteFSException {
		connect(server, user, password);
		if (!isConnected()) {
			throw new RemoteFSException("Not connected to server");
		}
		disconnect();
		if (isConnected()) {
			throw new RemoteFSException("Still connected to server");
		}
	}

	public void setPort(int port) throws RemoteFSException {
		getRemoteFS().setPort(port);
	}

	public int getPort() throws RemoteFSException {
		return getRemoteFS().getPort();
	}

	public void setForceUTF8(boolean force) throws RemoteFSException {
		getRemoteFS().setForceUTF8(force);
	}

	public boolean isForceUTF8() throws RemoteFSException {
		return getRemoteFS().isForceUTF8();
	}

	public void setPassiveMode(boolean mode) throws RemoteFSException {
		getRemoteFS().setPassiveMode(mode);
	}

	public boolean isPassiveMode() throws RemoteFSException {
		return getRemoteFS().isPassiveMode();
	}

	@RecoverFromIOException
	public String getDirectory() throws IOException, RemoteFSException {
		return getRemoteFS().getDirectory();
	}

	@RecoverFromIOException
	public void setDirectory(String directory) throws IOException, RemoteFSException {
		// An empty name is ignored and changes neither the remote side nor currentDirectory.
		if (directory.length() == 0)
			return;
		getRemoteFS().setDirectory(directory);
		// The tracked path is updated only after the remote change succeeded: an absolute path
		// replaces it, and a relative one is joined with IO.combinePaths.
		if (directory.startsWith("/")) {
			currentDirectory = directory;
		} else {
			currentDirectory = IO.combinePaths(currentDirectory, directory);
		}
	}

	@RecoverFromIOException
	public void toParentDirectory() throws RemoteFSException, IOException {
		getRemoteFS().toParentDirectory();
		// Drops the last segment: "a/b" gives "a", "a" gives "", and "/a" gives "/" because the
		// slash is at index 0.
		int lastSlashIndex = currentDirectory.lastIndexOf('/');
		// A current directory of "/" also stays "/", since its slash is at index 0.
		if (lastSlashIndex == -1) {
			currentDirectory = "";
		} else if (lastSlashIndex == 0) {
			currentDirectory = "/";
		} else {
			currentDirectory = currentDirectory.substring(0, lastSlashIndex);
		}
	}

	@RecoverFromIOException
	@AffectsDiskSpace
	public void createDirectory(String name) throws IOException, RemoteFSException {
		getRemoteFS().createDirectory(name);
	}

	@RecoverFromIOException
	@AffectsDiskSpace
	public void removeDirectory(String name) throws IOException, RemoteFSException {
		getRemoteFS().removeDirectory(name);
	}
	
	/**
	 * Written by abortConnect, which runs outside the handler lock on another thread, and read by
	 * connect; volatile makes the write visible.
	 */
	private volatile boolean aborted; 

	@RecoverFromIOException
	public void connect(String server, String user, String password) throws IOException, RemoteFSException {
		try {
			// State is reset before connecting, so an earlier abort or directory does not leak
			// into this session.
			aborted = false;
			this.server = server;
			this.user = user;
			this.password = password;
			currentDirectory = "";
			getRemoteFS().connect(server, user, password);
		} catch (IOException ex) {
			// Turning the failure into InterruptedIOException stops the handler from treating a
			// user abort as a dropped connection and reconnecting.
			if (aborted) {
				throw new InterruptedIOException("Aborted");
			}
			throw ex;
		}
	}
	
	@Concurrent
	public void abortConnect() throws RemoteFSException, IOException {
		aborted = true;
		getRemoteFS().abortConnect();
	}

	/**
	 * Called by the handler directly on the bean during recovery; it replays the stored
	 * credentials and then the tracked directory.
	 */
	public void reconnect() throws RemoteFSException, IOException {
		getRemoteFS().connect(server, user, password);
		if (!"".equals(currentDirectory)) {
			getRemoteFS().setDirectory(currentDirectory);
		}
	}

	@Concurrent
	public void disconnect() throws IOException, RemoteFSException {
		getRemoteFS().disconnect();
	}
	
	@Concurrent
	public boolean isConnected() throws RemoteFSException {
		return getRemoteFS().isConnected();
	}

	@RecoverFromIOException
	public RemoteFile[] getFiles() throws IOException, RemoteFSException {
		return getRemoteFS().getFiles();
	}
	
	@RecoverFromIOException
	public RemoteFile[] getFiles(String dir) throws IOException, RemoteFSException {
		// A non-empty dir is first combined with "/" through IO.combinePaths; an empty one is
		// passed on unchanged.
		if (dir.length() > 0) {
			return getRemoteFS().getFiles(IO.combinePaths(dir, "/"));
		}
		return getRemoteFS().getFiles(dir);
	}
	
    /**
     * Drops the "." and ".." entries that listings may contain.
     */
    public static RemoteFileFilter noDotDotDotFileFilter = new RemoteFileFilter() {
		public boolean accept(RemoteFile rf) {
			String name = rf.getName();
			return (!name.equals(".")) && (!name.equals(".."));
		}
	};

	@RecoverFromIOException
	public RemoteFile[] getFiles(RemoteFileFilter filter) throws IOException, RemoteFSException {
		return getFiles("", filter);
	}

	@RecoverFromIOException
	public RemoteFile[] getFiles(String dir, RemoteFileFilter filter) throws IOException,
			RemoteFSException {
		// Keeps the order of the unfiltered listing; an empty listing gives an empty array.
		RemoteFile[] allFiles = getFiles(dir);
		LinkedList list = new LinkedList();
		for (int i = 0; i < allFiles.length; i++) {
			if (filter.accept(allFiles[i]))
				list.addLast(allFiles[i]);
		}
		return (RemoteFile[])list.toArray(new RemoteFile[list.size()]);
	}

	@RecoverFromIOException
	@AffectsDiskSpace
	public void putFile(File file) throws IOException, RemoteFSException {
		getRemoteFS().putFile(file);
	}

	@RecoverFromIOException
	@AffectsDiskSpace
	public void putFile(File file, String path) throws IOException, RemoteFSException {
		getRemoteFS().putFile(file, path);
	}

	@AffectsDiskSpace
	public void put(InputStream in, String path) throws IOException, RemoteFSException {
		getRemoteFS().put(in, path);
	}

	@RecoverFromIOException
	public void get(String path, OutputStream out) throws IOException, RemoteFSException {
		getRemoteFS().get(path, out);
	}
	
	@RecoverFromIOException
	public void getUnmonitored(String path, OutputStream out) throws IOException,
			RemoteFSException {
		getRemoteFS().getUnmonitored(path, out);
	}

	@RecoverFromIOException
	@AffectsDiskSpace
	public void removeFile(String filename) throws IOException, RemoteFSException {
		getRemoteFS().removeFile(filename);
	}

	public void setProgressMonitor(RemoteFSProgressMonitor monitor) {
		getRemoteFS().setProgressMonitor(monitor);
	}

	@RecoverFromIOException
	public void rename(String from, String to) throws IOException, RemoteFSException {
		getRemoteFS().rename(from, to);
	}

	@RecoverFromIOException
	public boolean exists(String path) throws IOException, RemoteFSException {
		return getRemoteFS().exists(path);
	}

	@RecoverFromIOException
	public boolean existsDirectory(String path) throws IOException, RemoteFSException {
		return getRemoteFS().existsDirectory(path);
	}

	@Override
	public void noop() throws IOException, RemoteFSException {
		getRemoteFS().noop();
	}

	
	/**
	 * Sits between the proxy and the bean. Its own monitor serializes non-concurrent calls, and
	 * the bean's monitor guards the disk-space timer.
	 */
	static class RemoteFSHandler implements InvocationHandler {
		RemoteFSBean bean; 
		Stopwatch stopwatch = new Stopwatch("Time between calls");
		
        public RemoteFSHandler(RemoteFSBean bean)  {
            this.bean = bean;
        }
        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {
        	// The proxy passes the interface Method, but the annotations are on the bean's
        	// methods, so the method is looked up again on the bean class by name and parameter
        	// types.
        	method = bean.getClass().getMethod(method.getName(), method.getParameterTypes());
            boolean autoRecover = method.isAnnotationPresent(RecoverFromIOException.class);
            boolean affectsDiskSpace = method.isAnnotationPresent(AffectsDiskSpace.class);
            // Cancels any pending notification before the call starts, so it does not fire in the
            // middle of an operation; cancel(false) does not interrupt one that is already
            // running.
            if (affectsDiskSpace) {
            	if (bean.watcherFuture != null) {
            		bean.watcherFuture.cancel(false);
            	}
            }
            try {
            	// Tracing goes to standard output only at FINER level, and hashCode calls are
            	// skipped.
            	if (MileNix.logger.isLoggable(Level.FINER) && !method.getName().equals("hashCode")) {
            		System.out.print("RemoteFSHandler: " + method.getName()+ " ");
            		if (args != null) {
            			boolean first = true;
            			// For connect and testConnection the arguments are (server, user,
            			// password), so index 2 is masked.
            			boolean hidePassword = method.getName().equals("connect") || method.getName().equals("testConnection");
            			int index = 0;
            			for (Object arg : args) {
            				// Never log the password argument
            				Object shown = (hidePassword && index == 2) ? "****" : arg;
							System.out.print((first ? "" : ", ") + shown);
							first = false;
							index++;
						}
                	}
                	System.out.println("");
            	}
            	// Concurrent methods bypass the lock, so abortConnect, disconnect and isConnected
            	// can run while another call holds it.
            	if (method.isAnnotationPresent(Concurrent.class)) {
            		return method.invoke(bean, args);
            	}
            	synchronized(this) {
            		return method.invoke(bean, args);
            	}
            } catch (InvocationTargetException e) {
            	// For example, a RemoteFSException whose cause is a SocketException counts as an
            	// I/O failure here.
            	Throwable cause = getEmbeddedIOException(e.getTargetException());
            	// The original target exception is rethrown, not the IOException found inside it.
            	if (!autoRecover || !(cause instanceof IOException) || cause instanceof InterruptedIOException) {
            		throw e.getTargetException();
            	}
            	else {
	                log("Caught " + cause + " when calling " + method.getName() + ". Reconnecting");
	                try {
	                	// Disconnect here, in case we are already connected
	                	if (bean.isConnected()) {
		                	try {
								bean.disconnect();
							}
							catch (IOException e1) {
								// There are issues with disconnection, most likely
								// due to the error. Ignore
							}
	                	}
	                	bean.reconnect();
	                    // A single retry: if it fails too, its target exception is thrown with no
	                    // further attempt.
	                    return method.invoke(bean, args);
	                }
	                catch (IOException ex) {
	                	throw ex;
	                }
	                catch (RemoteFSException ex) {
	                	throw ex;
	                } catch (InvocationTargetException ex) {
	                	throw ex.getTargetException();
	                }
            	}
            } catch (Exception e) {
            	// Should never happen
            	throw new RuntimeException("unexpected invocation exception: " +
                        e.getMessage());
            } finally {
            	// Runs on failure as well, so every disk-space call restarts the five-second
            	// delay; instant calls at 0, 2 and 4 seconds give one event at about 9 seconds.
            	if (affectsDiskSpace) {
					// Guards the replacement of watcherFuture so that two finishing calls cannot
					// both leave a scheduled notification.
					synchronized(bean) {
		            	if (bean.watcherFuture != null) {
		            		bean.watcherFuture.cancel(false);
		            	}
		            	bean.watcherFuture = bean.watcherService.schedule(bean.diskSpaceRunnable, 5, TimeUnit.SECONDS);
					}
					stopwatch.reset();
					stopwatch.start();
            	}
            }
        }
        
        /**
         * Walks through the exception and its causes and returns
         * an IOException if it contains one. If none, returns the original.
         */
        private Throwable getEmbeddedIOException(Throwable ex) {
        	Throwable original = ex;
        	do {
	        	if (ex instanceof IOException) {
	        		return ex;
	        	}
        	} while ((ex = ex.getCause()) != null);
        	return original;
        }
		void log(String s) {
			System.out.println("RemoteFSHandler: " + s);
		}

		void debug(String s) {
			Debug.log("RemoteFSHandler: " + s);
		}
    }


    /**
     * Guarded by its own monitor rather than the handler lock, because the watcher thread reads
     * it.
     */
    private final transient List<DiskSpaceListener> diskSpaceListeners = new ArrayList<DiskSpaceListener>();
    
    public void addDiskSpaceListener(DiskSpaceListener listener) {
		synchronized(diskSpaceListeners) {
			diskSpaceListeners.add(listener);
		}
	}

	public void removeDiskSpaceListener(DiskSpaceListener listener) {
		synchronized(diskSpaceListeners) {
			diskSpaceListeners.remove(listener);
		}
	}

	/**
	 * Runs on the watcher thread while holding the list lock, so add and remove calls from other
	 * threads wait until all listeners have returned.
	 */
	private void fireDiskSpaceAffected(DiskSpaceEvent e) {
		synchronized(diskSpaceListeners) {
			for (DiskSpaceListener listener : diskSpaceListeners) {
				listener.diskSpaceAffected(e);
			}
		}
	}
}
