/*
 * Runs a batch of remote file-system jobs in parallel, each on a connection borrowed from a
 * bounded pool. Callers queue jobs with addWork and then call executeWork, which runs the batch,
 * waits for all of it, rethrows the first failure found and clears the queue. The pool's first
 * connection is the upload bean's existing one, and the pool never disconnects it; further
 * connections are opened with the bean's settings. If the server refuses a connection, the pool
 * shrinks to the number it accepted, and a job whose I/O fails is retried on a fresh connection.
 */
package se.dradedex.milenix;

import info.cqs.remotefs.RemoteFS;
import info.cqs.remotefs.RemoteFSBean;
import info.cqs.remotefs.RemoteFSDelegate;
import info.cqs.remotefs.RemoteFSException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;

import se.dradedex.util.NamedThreadFactory;

class RemoteFSWorkers<T,R> {
	private final GenericObjectPool<RemoteFS> pool;
	
	private final ExecutorService workers = Executors.newCachedThreadPool(new NamedThreadFactory("RemoteFSWorker"));
	
	private List<Callable<R>> tasks = new ArrayList<Callable<R>>();
	
	public RemoteFSWorkers(final UploadBean uploadBean, int maxConn) {
		this.pool = new GenericObjectPool<RemoteFS>(new BasePooledObjectFactory<RemoteFS>() {
			private final AtomicBoolean firstRun = new AtomicBoolean(true);
		
			@Override
			public void destroyObject(PooledObject<RemoteFS> pooledObject) throws Exception {
				if (pooledObject.getObject() != uploadBean.getRemoteFS()) { // The upload bean's own connection stays open
					MileNix.logger.fine("Disconnecting");
					pooledObject.getObject().disconnect();
				}
			}

			@Override
			public boolean validateObject(PooledObject<RemoteFS> pooledObject) {
				try {
					// A connection that throws while being checked counts as not connected.
					return pooledObject.getObject().isConnected();
				} catch (RemoteFSException ex) {
					return false;
				}
			}
	
			@Override
			public RemoteFS create() throws Exception {
				if (firstRun.getAndSet(false)) // The initialized connection is ok for the first worker
					return uploadBean.getRemoteFS();
				
				MileNix.logger.fine("Connecting");
				// Later connections copy protocol, encoding, passive mode, port and credentials
				// from the upload bean so they match the first one.
				RemoteFSDelegate remoteFS = RemoteFSBean.createInstance();
				remoteFS.setProtocol(uploadBean.getProtocol());
				remoteFS.setForceUTF8(uploadBean.isFtpForceUTF8());
				remoteFS.setPassiveMode(uploadBean.isPassiveMode());
				remoteFS.setPort(uploadBean.getFtpPort());
				remoteFS.connect(uploadBean.getFtpServer(), uploadBean.getFtpUser(), uploadBean.getFtpPassword());
				
				return remoteFS;
			}

			@Override
			public PooledObject<RemoteFS> wrap(RemoteFS obj) {
				return new DefaultPooledObject<RemoteFS>(obj);
			}
			
		});
		// maxConn bounds how many connections, and so how many jobs, are active at once; extra
		// worker threads wait in borrowObject until a connection is returned.
		pool.setMaxTotal(maxConn);
	}
	
	public <T,R> void addWork(RemoteWork<T,R> rm) {
		tasks.add(new RemoteCallable(rm));
	}
	
	public List<Future<R>> executeWork() throws RemoteFSException, IOException {
		try {
			try {
			// invokeAll returns only after every job has finished, so the get loop below never
			// waits; it only rethrows the exception of the first failed job in list order.
			List<Future<R>> results = workers.invokeAll(tasks);
		
			for (Future<R> result : results) {
				result.get();
			}
			
			return results;
			} catch (InterruptedException ex) {
				throw new OperationAbortedException();
			} catch (ExecutionException ex) {
				// The job's own exception is unwrapped so callers see the checked types a direct
				// call would throw; anything else is wrapped unchecked.
				if (ex.getCause() instanceof OperationAbortedException)
					throw (OperationAbortedException)ex.getCause();
				else if (ex.getCause() instanceof RemoteFSException)
					throw (RemoteFSException)ex.getCause();
				else if (ex.getCause() instanceof IOException)
					throw (IOException)ex.getCause();
				else
					throw new RuntimeException(ex.getCause());
			}
		} finally {
			// Clearing in finally means each queued job runs in one batch only, even when that
			// batch fails.
			tasks.clear();
		}
	}
	
	public static abstract class RemoteWork<T,R> {
		private T object;
		
		public RemoteWork(T object) {
			this.object = object;
		}
		
		public abstract R call(T object, RemoteFS server) throws Exception;
		
		@Override
		public String toString() {
			return object.toString();
		}
	}
	
	private class RemoteCallable<T,R> implements Callable<R> {
		private RemoteWork<T,R> work;
		
		public RemoteCallable(RemoteWork<T,R> work) {
			this.work = work;
		}

		@Override
		public R call() throws Exception {
			RemoteFS remoteFS = null;
			
			try {
			// Borrows are serialized on the pool, so at most one new connection is being opened at
			// a time.
			synchronized(RemoteFSWorkers.this.pool) {     
				remoteFS = RemoteFSWorkers.this.pool.borrowObject();
			}
			} catch (RemoteFSException ex) {
				// The server refused another connection; cap the pool at what it accepted
				int cap = pool.getNumIdle()+pool.getNumActive();
				// Example: with two connections open and a third refused, the cap becomes 2 and
				// the borrow below waits for one of the two to be returned.
				MileNix.logger.warning("Limited to "+cap+" connections");
				pool.setMaxTotal(cap);
				remoteFS = RemoteFSWorkers.this.pool.borrowObject();
			}
			try {
				while (true) {
					try {
						// Only IOException is retried; any other exception ends the job and
						// reaches executeWork through its Future.
						return work.call(work.object, remoteFS);
					} catch (IOException ex) {
						MileNix.logger.warning("Caught "+ex+" while processing "+work+". Retrying");
						try {
						// The failed connection is dropped from the pool rather than returned, and
						// errors while dropping it are ignored.
						pool.invalidateObject(remoteFS);
						} catch (Throwable ignore) {}
						// Clearing the reference first keeps the finally block from returning the
						// invalidated connection if the sleep is interrupted or the new borrow
						// fails.
						remoteFS = null;
						// Waits five seconds before reconnecting; there is no retry limit, so the
						// loop ends only on success, a non-I/O error or an interruption.
						Thread.sleep(5000);
						remoteFS = pool.borrowObject();
					}
				}
			} finally {
				if (remoteFS != null)
					pool.returnObject(remoteFS);
			}
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			// Shuts down the threads and the pool when the object is garbage-collected without an
			// explicit shutdown.
			if (!workers.isShutdown()) 
				shutdown();
		} finally {
			super.finalize();
		}
	}
	
	public void shutdown() {
		try {
			// shutdownNow interrupts running jobs, and the pool is closed only after they stop or
			// a day passes.
			workers.shutdownNow();
			workers.awaitTermination(1, TimeUnit.DAYS);
			pool.close();
		} catch (InterruptedException ex) {
			throw new OperationAbortedException();
		}
	}
}
