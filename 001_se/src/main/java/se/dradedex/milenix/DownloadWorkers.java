/*
 * Downloads a set of remote files into a local folder using up to maxTransfers parallel threads
 * that all drain one shared queue. Slot 0 reuses the bean's already connected remote file system;
 * the other workers open their own connections and close them when they finish. Each worker
 * publishes the byte count of its current file, and progress reports add those counts to the
 * bean's total of finished bytes. downloadFiles starts and joins every worker, then rethrows one
 * recorded failure.
 */
package se.dradedex.milenix;

import info.cqs.remotefs.RemoteFSBean;
import info.cqs.remotefs.RemoteFSDelegate;
import info.cqs.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFSProgressMonitor;
import info.cqs.remotefs.RemoteFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import se.dradedex.milenix.event.ByteProgressEvent;
import se.dradedex.util.IO;

public class DownloadWorkers {
	UploadBean uploadBean;
	final Worker[] workers;
	final Queue<RemoteFile> downloadQueue;
	final String remotePath;
	ByteProgressEvent progressEvent;
	File destDir;
	
	public DownloadWorkers(UploadBean uploadBean, ByteProgressEvent progressEvent,
				Set<RemoteFile> remoteFiles, String remotePath, int maxTransfers, File destDir) {
		this.uploadBean = uploadBean;
		this.progressEvent = progressEvent;
		// The blocking queue is thread-safe, so each file is polled by exactly one worker.
		this.downloadQueue = new LinkedBlockingQueue<RemoteFile>(remoteFiles);
		this.remotePath = remotePath;
		this.destDir = destDir;
		this.workers = new Worker[maxTransfers];
		// maxTransfers must be at least 1, since slot 0 is filled here; the remaining slots are
		// filled only by downloadFiles.
		workers[0] = new Worker(uploadBean.getRemoteFS());
	}
	
	void downloadFiles() throws RemoteFSException, IOException, OperationAbortedException, InterruptedException {
		// The root folder is created before any worker runs, so files with an empty parent path
		// can be written straight into destDir.
		destDir.mkdirs();
		for (int i = 1; i < workers.length; i++)
			workers[i] = new Worker(i);
		for (int i = 0; i < workers.length; i++)
			workers[i].start();
		// join waits for every worker, so the error scan below sees each worker's final throwable.
		for (int i = 0; i < workers.length; i++)
			workers[i].join();
		Throwable t = null;
		for (int i = 0; i < workers.length; i++) {
			// A worker that finished without error has nothing to report
			if (workers[i].throwable == null)
				continue;
			// If several workers failed, t ends up as the error of the highest-numbered failed worker.
			t = workers[i].throwable;
		}
		// Checked types declared by this method are rethrown as they are; any other throwable that
		// is not a RuntimeException, such as an Error, is only printed, and the call returns
		// normally.
		if (t != null) {
			if (t instanceof OperationAbortedException)
				throw (OperationAbortedException) t;
			if (t instanceof InterruptedException)
				throw (InterruptedException) t;
			if (t instanceof IOException)
				throw (IOException) t;
			if (t instanceof RemoteFSException)
				throw (RemoteFSException) t;
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			t.printStackTrace(System.err);
		}
	}

	void fireFileProcessingProgress() {
		// Serialize progress from multiple concurrent transfers to one single sum
		progressEvent.processed = uploadBean.processedBytes + getBytesInProgress();
		uploadBean.fireFileProcessingProgress(progressEvent);
	}
		
	/**
	 * Only live workers count; a finished worker has already moved its last file's size into
	 * processedBytes.
	 */
	private long getBytesInProgress() {
		long totalBytesInProgress = 0;
		for (int i = 0; i < workers.length; i++)
			if (workers[i].isAlive())
				totalBytesInProgress += workers[i].currentFileByteProgress;
		return totalBytesInProgress;
	}

	private class Worker extends Thread implements RemoteFSProgressMonitor {
		RemoteFSDelegate channel;
		boolean disconnectOnDone = true;
		Throwable throwable;
		long currentFileByteProgress;
		String currentPath = "";
		
		public Worker(int i) {
			// The name is one-based, so index 1 becomes "Download worker 2", after the main
			// worker.
			super("Download worker " + (i + 1));
			setDaemon(true);
		}

		public Worker(RemoteFSDelegate connectedDelegate) {
			super("Main download worker");
			channel = connectedDelegate;
			// The borrowed connection belongs to the bean, so run leaves it open when this worker
			// ends.
			disconnectOnDone = false;
			connectedDelegate.setProgressMonitor(this);
			setDaemon(true);
		}
		
		public void run() {
			try {
				// The main worker already has a channel; every other worker connects first and, if
				// refused, downloads nothing.
				if (channel != null || prepareConnection())
					downloadFiles();
			} catch (Throwable t) {
				throwable = t;
			}
			if (disconnectOnDone) { // Not main worker - close the connection
				// A refused worker also reaches this point; a failure in disconnect is only
				// printed.
				try {
					channel.disconnect();
				} catch (Exception ex) {
					ex.printStackTrace(); //Not important
				}
			}
		}

		public void bytesTransferred(long bytes) {
			// The value replaces the count rather than adding to it, so the monitor's argument is
			// taken as the running total for the current file.
			currentFileByteProgress = bytes;
			fireFileProcessingProgress();
		}

		private File resolveInDestDir(String relativePath) throws IOException {
			File f = new File(destDir, relativePath);
			String base = destDir.getCanonicalPath();
			String target = f.getCanonicalPath();
			// Example: destDir /tmp/d with relativePath "../x" resolves to /tmp/x, which lacks the
			// prefix /tmp/d/ and is rejected; appending the separator also keeps /tmp/d2 from
			// passing as inside /tmp/d.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			if (!target.equals(base) && !target.startsWith(prefix))
				throw new IOException("Path outside of download folder: " + relativePath);
			return f;
		}

		private String getParentPath(RemoteFile rf) {
			String fullPath = rf.getFullPath();
			int slashIndex = fullPath.lastIndexOf('/');
			// Example: "a/b/c.jpg" gives "a/b/" and "c.jpg" gives "", which equals the initial
			// currentPath, so top-level files need no folder step.
			return slashIndex != -1 ? fullPath.substring(0, slashIndex + 1) : "";
		}

		private void downloadFiles() throws RemoteFSException, IOException, OperationAbortedException {
			File curDir = destDir;
			RemoteFile rf;
			while ((rf = downloadQueue.poll()) != null) {
				String path = rf.getFullPath();
				String parentPath = getParentPath(rf);
				// Folders are resolved and created only when the parent changes between
				// consecutive files taken by this worker.
				if (!currentPath.equals(parentPath)) {
					curDir = resolveInDestDir(parentPath);
					curDir.mkdirs();
					currentPath = parentPath;
				}
				File f = resolveInDestDir(path);
				progressEvent.update(
					f.getParentFile().getName(),
					f.getName(),
					uploadBean.processedBytes + getBytesInProgress());
				uploadBean.fireFileProcessingStarted(progressEvent);
				// Abort is checked before the local file is opened and again after each transfer,
				// so an abort stops the worker between files.
				if (progressEvent.isAborted())
					throw new OperationAbortedException();
				BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(f));
				try {
					channel.get(IO.combinePaths(remotePath, path), os);
				} finally {
					os.close();
				}
				// Resetting before adding the size keeps the finished file from being counted both
				// as in progress and in processedBytes.
				currentFileByteProgress = 0;
				// Several workers add to processedBytes, so the update is locked on the bean.
				synchronized (uploadBean) {
					uploadBean.processedBytes += rf.size();
				}
				uploadBean.fireFileProcessingFinished(progressEvent);
				if (progressEvent.isAborted())
					throw new OperationAbortedException();
			}
		}
		
		private boolean prepareConnection() throws IOException {
			channel = RemoteFSBean.createInstance();
			try {
				connect();
			} catch (RemoteFSException ex) {
				// The server takes no more connections; this worker took no file, the others carry on
				MileNix.logger.fine("Extra download connection refused: " + ex.getMessage());
				return false;
			}
			// The monitor is attached only after a successful connect.
			channel.setProgressMonitor(this);
			return true;
		}

		private void connect() throws RemoteFSException, IOException {
			UploadBean ub = uploadBean;
			channel.setProtocol(ub.getProtocol());
			channel.setForceUTF8(ub.isFtpForceUTF8());
			channel.setPassiveMode(ub.isPassiveMode());
			channel.setPort(ub.getFtpPort());
			channel.connect(ub.getFtpServer(), ub.getFtpUser(), ub.getFtpPassword());
		}
	}

}
