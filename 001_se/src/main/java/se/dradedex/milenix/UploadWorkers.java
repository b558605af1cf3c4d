package se.dradedex.milenix;

import info.cqs.remotefs.RemoteFSBean;
import info.cqs.remotefs.RemoteFSDelegate;
import info.cqs.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFSProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.util.List;

import se.dradedex.milenix.UploadBean.FileNode;
import se.dradedex.milenix.event.ByteProgressEvent;
import se.dradedex.util.IO;

/**
 * Uploads a tree of FileNodes with up to maxTransfers connections at once. Worker 0 uses the
 * upload bean's connection, the others open their own. A worker takes the next node not yet
 * claimed whose folder is already on the server, so a folder is created before its content. A
 * node whose transfer broke is put back for any worker to take again. Uploaded files enter the
 * manifest, when there is one.
 */
class UploadWorkers {
	private final UploadBean uploadBean;
	private final ByteProgressEvent progressEvent;
	private final AlbumManifest manifest;
	private final int maxTransfers;
	private final Object lock = new Object();
	private List<FileNode> roots;
	private String remotePath;
	private Worker[] workers;
	/** The first failure that stops all workers: an abort or a refusal by the server */
	private volatile Throwable stopCause;

	UploadWorkers(UploadBean uploadBean, ByteProgressEvent progressEvent, AlbumManifest manifest, int maxTransfers) {
		this.uploadBean = uploadBean;
		this.progressEvent = progressEvent;
		this.manifest = manifest;
		this.maxTransfers = Math.max(1, maxTransfers);
	}

	void uploadFiles(List<FileNode> list, String remotePath)
			throws RemoteFSException, IOException, OperationAbortedException, InterruptedException {
		if (list == null || list.isEmpty())
			return;
		this.roots = list;
		this.remotePath = remotePath;
		this.stopCause = null;
		// No more connections than nodes
		int n = (int) Math.min(maxTransfers, countNodes(list));
		workers = new Worker[n];
		workers[0] = new Worker(0, uploadBean.getRemoteFS());
		for (int i = 1; i < n; i++)
			workers[i] = new Worker(i, null);
		try {
			for (Worker w : workers)
				w.start();
			for (Worker w : workers)
				w.join();
		} catch (InterruptedException ex) {
			stopAll(new OperationAbortedException());
			for (Worker w : workers)
				w.interrupt();
			throw ex;
		} finally {
			uploadBean.getRemoteFS().setProgressMonitor(uploadBean);
		}
		Throwable t = stopCause;
		if (t == null && !allProcessed(list)) {
			// Every worker gave up: report the last failure
			for (Worker w : workers)
				if (w.throwable != null)
					t = w.throwable;
			if (t == null)
				t = new IOException("Upload incomplete");
		}
		if (t == null)
			return;
		if (t instanceof OperationAbortedException)
			throw (OperationAbortedException) t;
		if (t instanceof RemoteFSException)
			throw (RemoteFSException) t;
		if (t instanceof IOException)
			throw (IOException) t;
		if (t instanceof InterruptedException)
			throw (InterruptedException) t;
		if (t instanceof RuntimeException)
			throw (RuntimeException) t;
		throw new RuntimeException(t);
	}

	private static long countNodes(List<FileNode> list) {
		long count = 0;
		if (list != null) {
			for (FileNode node : list)
				count += 1 + countNodes(node.getChildren());
		}
		return count;
	}

	private static boolean allProcessed(List<FileNode> list) {
		if (list == null)
			return true;
		for (FileNode node : list) {
			if (!node.isProcessed() || !allProcessed(node.getChildren()))
				return false;
		}
		return true;
	}

	private void stopAll(Throwable cause) {
		synchronized (lock) {
			if (stopCause == null)
				stopCause = cause;
			lock.notifyAll();
		}
	}

	/**
	 * A claimed node with where it goes: its path relative to the upload folder
	 */
	private static class Claim {
		final FileNode node;
		final String relativePath;

		Claim(FileNode node, String relativePath) {
			this.node = node;
			this.relativePath = relativePath;
		}
	}

	/**
	 * Claims the first free node whose folder is done. Children of a folder still being created or
	 * not yet created are not offered.
	 */
	private Claim claimNext(List<FileNode> list, String relativeDir) {
		if (list == null)
			return null;
		for (FileNode node : list) {
			String rel = relativeDir.length() == 0 ? node.getFile().getName() : relativeDir + '/' + node.getFile().getName();
			if (node.isProcessed()) {
				Claim c = claimNext(node.getChildren(), rel);
				if (c != null)
					return c;
			} else if (!node.isInProcessing() && node.doProcess()) {
				return new Claim(node, rel);
			}
		}
		return null;
	}

	private void fireFileProcessingProgress() {
		long inProgress = 0;
		for (Worker w : workers)
			if (w != null)
				inProgress += w.currentFileByteProgress;
		synchronized (progressEvent) {
			progressEvent.processed = uploadBean.processedBytes + inProgress;
			uploadBean.fireFileProcessingProgress(progressEvent);
		}
	}

	private class Worker extends Thread implements RemoteFSProgressMonitor {
		RemoteFSDelegate channel;
		final boolean ownConnection;
		volatile long currentFileByteProgress;
		Throwable throwable;

		Worker(int i, RemoteFSDelegate connected) {
			super(i == 0 ? "Main upload worker" : "Upload worker " + (i + 1));
			setDaemon(true);
			channel = connected;
			ownConnection = connected == null;
			if (connected != null)
				connected.setProgressMonitor(this);
		}

		public void bytesTransferred(long bytes) {
			currentFileByteProgress = bytes;
			fireFileProcessingProgress();
		}

		@Override
		public void run() {
			try {
				if (ownConnection && !connect())
					return; // The server takes no more connections; the others carry on
				work();
			} catch (OperationAbortedException ex) {
				stopAll(ex);
			} catch (RemoteFSException ex) {
				stopAll(ex);
			} catch (InterruptedException ex) {
				throwable = ex;
			} catch (Throwable t) {
				throwable = t;
			} finally {
				synchronized (lock) {
					lock.notifyAll();
				}
				if (ownConnection && channel != null) {
					try {
						channel.disconnect();
					} catch (Exception ignore) {
					}
				}
			}
		}

		private boolean connect() throws IOException {
			UploadBean ub = uploadBean;
			try {
				channel = RemoteFSBean.createInstance();
				// After setProtocol, which drops the settings of another protocol's connection
				channel.setProtocol(ub.getProtocol());
				channel.setProgressMonitor(this);
				channel.setForceUTF8(ub.isFtpForceUTF8());
				channel.setPassiveMode(ub.isPassiveMode());
				channel.setPort(ub.getFtpPort());
				channel.connect(ub.getFtpServer(), ub.getFtpUser(), ub.getFtpPassword());
				return channel.isConnected();
			} catch (RemoteFSException ex) {
				MileNix.logger.fine("Extra upload connection refused: " + ex.getMessage());
				return false;
			}
		}

		private void work() throws RemoteFSException, IOException, InterruptedException {
			while (true) {
				Claim claim;
				synchronized (lock) {
					while (true) {
						if (stopCause != null)
							return;
						claim = claimNext(roots, "");
						if (claim != null)
							break;
						if (allProcessed(roots))
							return;
						// Wait for a folder to be created or a node to be put back
						lock.wait(500);
					}
				}
				try {
					process(claim);
				} catch (IOException ex) {
					// The bean has already reconnected and retried once; leave the node to another
					// worker and give up this connection.
					claim.node.retry();
					currentFileByteProgress = 0;
					throw ex;
				}
				synchronized (lock) {
					lock.notifyAll();
				}
			}
		}

		private void process(Claim claim) throws RemoteFSException, IOException {
			FileNode node = claim.node;
			File f = node.getFile();
			String path = IO.combinePaths(remotePath, claim.relativePath);
			if (f.isDirectory()) {
				try {
					channel.createDirectory(path);
				} catch (RemoteFSException ex) {
					// Already there is fine
					if (!channel.existsDirectory(path))
						throw ex;
				}
				node.setProcessed(true);
				return;
			}
			synchronized (progressEvent) {
				progressEvent.update(f.getParentFile().getName(), f.getName(), progressEvent.processed);
				uploadBean.fireFileProcessingStarted(progressEvent);
			}
			if (progressEvent.isAborted())
				throw new OperationAbortedException();
			try {
				if (f.getName().equals("album.rss") && uploadBean.getAccountProperties() != null) {
					// Sent with the album's address filled in, and kept out of the manifest
					channel.put(uploadBean.processRSSFile(f), path);
				} else {
					channel.putFile(f, path);
					if (manifest != null) {
						synchronized (manifest) {
							manifest.putFile(new RemoteFileImpl(claim.relativePath, f.length(), f.lastModified()));
						}
					}
				}
			} catch (RemoteFSException ex) {
				uploadBean.fireErrorOccured(ex, f);
				throw ex;
			}
			synchronized (lock) {
				currentFileByteProgress = 0;
				uploadBean.processedBytes += f.length();
			}
			node.setProcessed(true);
			synchronized (progressEvent) {
				progressEvent.processed = uploadBean.processedBytes;
				uploadBean.fireFileProcessingFinished(progressEvent);
			}
			if (progressEvent.isAborted())
				throw new OperationAbortedException();
		}
	}
}
