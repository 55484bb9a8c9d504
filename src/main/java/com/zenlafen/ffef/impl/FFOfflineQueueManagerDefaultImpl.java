package com.zenlafen.ffef.impl;

import com.zenlafen.ffef.FFException;
import com.zenlafen.ffef.FFMetaData;
import com.zenlafen.ffef.FFQueuedOperation;
import com.zenlafen.ffef.FFWriteRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Replays queued write operations on one background thread. The thread is created on the first
 * start and kept across stop and restart. The queue is mirrored to ff.getLocalStorage() when that
 * is non-null; otherwise it lives only in memory.
 */
public class FFOfflineQueueManagerDefaultImpl implements FFOfflineQueueManager {
    protected List<FFQueuedOperation> queuedOps = new ArrayList<FFQueuedOperation>();
    private ZenlaFenBaseImpl ff;
	/**
	 * Start/stop handshake with run(). startQueueProcessing sets isStartingQueueProcessing, run()
	 * turns it into isProcessing, stopQueueProcessing sets cancelQueueProcessing, and run() clears
	 * all three when it leaves the processing loop.
	 */
	private volatile boolean cancelQueueProcessing=false;
	private volatile boolean isStartingQueueProcessing=false;
	private volatile boolean isProcessing=false;
	private int offlineSleepTime;
	private int onlineSleepTime;
	Thread thread = null;
	

	/**
	 * FFOfflineQueueManager constructor
	 */
	public FFOfflineQueueManagerDefaultImpl(ZenlaFenBaseImpl ff) {
		this.ff = ff;
		this.offlineSleepTime=DEFAULT_OFFLINE_SLEEP_TIME;
		this.onlineSleepTime=DEFAULT_ONLINE_SLEEP_TIME;
		// Construction blocks until the thread reports that it is processing. If it does not, the
		// constructor throws IllegalStateException.
		startQueueProcessing();
	}

	/**
	 * Tells the queue manager to start processing the queue.
	 *
	 * If this method returns without any errors being thrown, then it can safely be assumed
	 * that queue processing has started. If the processing thread does not respond to queue
	 * processing start, an IllegalStateException is thrown.
	 */
	public synchronized void startQueueProcessing()
	{
		// A second start is rejected while a start is pending or processing is running.
		if (isStartingQueueProcessing)
			throw new IllegalStateException("Queue processing is already being started");

		if (isProcessing)
			throw new IllegalStateException("Queue processing is already in progress");

		System.out.println("Starting queue processing");
		cancelQueueProcessing=false;
		isStartingQueueProcessing = true;
		// Only the first start creates the thread. Later starts reuse it: while idle it polls
		// isStartingQueueProcessing once a second, so a restart can take up to about 1 s to be
		// seen.
		if (thread==null) {
			System.out.println("*******************************************************************");
			System.out.println("*** FFOfflineQueueManagerDefaultImpl creating processing thread ***");
			System.out.println("*******************************************************************");
			thread = new Thread(this,"FFOfflineQueueManager");
			// Daemon, so an endless run() loop does not keep the JVM alive.
			thread.setDaemon(true);
			thread.start();
		}

		// 500 waits of 10 ms give at most about 5 s. Nothing in this class calls notify, so each
		// wait ends by timeout. wait() releases the monitor while it waits.
		int sleepMillis=10;
		int numWaits = 500;
		synchronized(this)
		{
			while(!isProcessing && numWaits>0)
			{
				numWaits--;
				try{wait(sleepMillis);}catch(InterruptedException ignored){}
			}

			if (!isProcessing)
			{
				throw new IllegalStateException("ZenlaFen Offline Queue processing has not started after 5 seconds ... aborting");
			}
		}
	}

	/**
	 * Tells the queue manager to stop processing the queue.
	 *
	 * In the event that the queue is already being processed, then an attempt to
	 * stop queue processing is made by signaling the processing thread that it should
	 * stop un-queueing operations, and return.
	 *
	 * If certain operations should not be completed once queue processing has started
	 * then this method should not be used. Alternatively, the omplemention of this
	 * interface should clear the queue after processing has stopped.
	 *
	 * Note that the processing thread may continue to queue operations once this
	 * method is called and thread is notified, because the code to execute a queued
	 * operation may already be in-progress. So the following code snippet
	 *
	 * ff.getOfflineQueueManager().stopQueueProcesssing();
	 * ff.getOfflineQueueManager().clearAndReload();
	 *
	 * may not actually clear all operations from the queue. The processing thread may well queue
	 * one or more operations during the period after stopQueueProcessing is called,
	 * and before the thread detects the procesing stop request.
	 *
	 * The best approach is to call stopQueueProcessing, sleep for a time(SLEEP_TIME), and then call clearAndReload
	 * fflocal.stopQueueProcesssing();
	 * try{Thread.sleep(SLEEP_TIME);}catch(Throwable ignore){}
	 * fflocal.clearAndReload ();
	 */
	public void stopQueueProcessing()
	{
		if (!isProcessing)
			throw new IllegalStateException("Queue processing is already stopped");

		System.out.println("Stopping queue processing");

		// 100 waits of 100 ms give at most about 10 s.
		int sleepMillis=100;
		int numWaits = 100;
		synchronized (this) {
			// run() checks this flag only between passes, after its sleep. An operation already
			// being sent therefore completes, and the stop is seen only after the current pass and
			// its sleep.
			cancelQueueProcessing = true;
			while(isProcessing && numWaits>0)
			{
				numWaits--;
				try{wait(sleepMillis);}catch(InterruptedException ignored){}
			}

			if (isProcessing)
			{
				throw new IllegalStateException("ZenlaFen Offline Queue processing has not stopped after 5 seconds ... aborting");
			}
		}
	}

	/**
	 * Interface for checking the current status of the Queue Manager
	 * @return true if the queue is currently being processed, false otherwise
	 */
	public boolean isProcessing() {
		return isProcessing;
	}

	/* (non-Javadoc)
	 * @see com.zenlafen.ffef.impl.FFOfflineQueueManager#getOfflineSleepTime()
	 */
	@Override
	public int getOfflineSleepTime() {
		return offlineSleepTime;
	}

	/* (non-Javadoc)
	 * @see com.zenlafen.ffef.impl.FFOfflineQueueManager#setOfflineSleepTime(int)
	 */
	@Override
	public void setOfflineSleepTime(int offlineSleepTime) {
		this.offlineSleepTime = offlineSleepTime;
	}

	/* (non-Javadoc)
	 * @see com.zenlafen.ffef.impl.FFOfflineQueueManager#getOnlineSleepTime()
	 */
	@Override
	public int getOnlineSleepTime() {
		return onlineSleepTime;
	}

	/* (non-Javadoc)
	 * @see com.zenlafen.ffef.impl.FFOfflineQueueManager#setOnlineSleepTime(int)
	 */
	@Override
	public void setOnlineSleepTime(int onlineSleepTime) {
		this.onlineSleepTime = onlineSleepTime;
	}

	/**
	 * Clears the queue, and reloads the queue (from disk, if possible)
	 *
	 * @throws com.zenlafen.ffef.FFException
	 *  
	 */
	public synchronized void clearAndReload() throws FFException
	{
		// If there is no local storage, or loading fails, the queue is left empty or unchanged by
		// the load.
		queuedOps.clear ();
		loadQueuedOperationsFromLocalStorage();
	}

	public void run() {
		
		// load queued ops from local storage
		loadQueuedOperationsFromLocalStorage();
		// Result of the last pass. It chooses between offlineSleepTime and onlineSleepTime in the
		// finally block.
		boolean offline = false;
		System.out.println("Queue processing started");
		while (true) {
		if (isStartingQueueProcessing) {
			isProcessing = true;
			isStartingQueueProcessing = false;
			while (!cancelQueueProcessing) {
					try {
						if (queuedOps.size() > 0) {
							FFWriteRequest writeRequest;
							
							if (ff.isDebug()) {
								System.out.println("There are "
										+ queuedOps.size() + " operations");
							}
		
							// Works on a copy because dequeue() removes from queuedOps during the
							// loop. Iterating queuedOps directly would fail with
							// ConcurrentModificationException.
							List<FFQueuedOperation> opsCopy;
							synchronized (this) {
								opsCopy = new ArrayList<FFQueuedOperation>(queuedOps);
							}
							for (FFQueuedOperation op : opsCopy) {
								if (ff.isDebug()) {
									System.out.println("Processing operation " + op);
								} // if
	
								Object obj = op.getQueuedObj();
								FFMetaData md = ff.getMetaDataForObj(obj);
								boolean localMd = false;
								// Objects carrying local-only metadata are forgotten before the
								// write. If the write throws an FFException, the same metadata is
								// reattached in the catch below so the next pass retries with it.
								if (md != null && md.isFfLocalMetaData()) {
									localMd = true;
									ff.forgetObj(obj);
								} // if
	
								try {
									// Replayed writes run with queueing disabled, using the
									// session id and user guid captured when the operation was
									// queued.
									writeRequest = ff.newWriteRequest()
											.setQueueWhenOffline(false)
											.setSessionId(op.getQueuedSessionId())
											.setUserGuid(op.getQueuedUserGuid());
									switch (op.getQueuedMethod()) {
									case CREATE_OBJ:
										writeRequest.prepareCreateObjAtUri(obj, op.getQueuedUri()).execute()
												.getObj();
										// After a JSON-map object is created, each stored blob is
										// uploaded as a separate update. Unlike the outer request,
										// these blob writes have queueing enabled.
										if (ZenlaFenHttpImpl.objectIsJsonMap(obj)
												&& op.getQueuedObjBlobs() != null) {
											Map<String, byte[]> objBlobs = op.getQueuedObjBlobs();
											Set<String> blobMembers = objBlobs.keySet();
											for (String blobMember : blobMembers) {
												byte[] blob = objBlobs.get(blobMember);
												if (ff.isDebug()) {
													System.out.println("FFOfflineQueueManagerDefaultImpl.run: Creating" +
															" blob member '" + blobMember + "'");
												} // if
												writeRequest = ff
														.newWriteRequest()
														.prepareUpdateBlob(blob,
																"application/octet-stream",
																obj,
																blobMember)
														.setSessionId(
																op.getQueuedSessionId())
														.setUserGuid(op.getQueuedUserGuid())
														.setQueueWhenOffline(true);
												// The object is created, so a failed blob must not fail the operation
												try {
													writeRequest.execute();
												} catch (FFException e) {
													System.err.println("FFOfflineQueueManagerDefaultImpl.run: blob member '" + blobMember + "' not created: " + e.getMessage());
												}
											} // for
										} // if
										break;
									case POST_OBJ:
										writeRequest.preparePostObjToExtension(obj, op.getQueuedUri()).execute().getObj();
										break;
									case UPDATE_OBJ:
										writeRequest.prepareUpdateObj(obj).execute().getObj();
										break;
									case UPDATE_BLOB:
										writeRequest.prepareUpdateBlob(op.getQueuedBlob(),
												op.getQueuedMimeType(), obj,
												op.getQueuedMemberName()).execute();
										break;
									case DELETE_OBJ:
										writeRequest.prepareDeleteObjAtUri(op.getQueuedUri()).execute();
										break;
									case DELETE_BLOB:
										writeRequest.prepareDeleteBlob(obj, op.getQueuedMemberName()).execute();
										break;
									case GRABBAG_ADD:
										writeRequest.prepareGrabBagAdd(op.getGrabBagData().getItemUrl(), 
																   op.getGrabBagData().getParentGrabBagUrl()).execute();
										break;
									case GRABBAG_REMOVE:
										writeRequest.prepareGrabBagRemove(op.getGrabBagData().getItemUrl(),
																   op.getGrabBagData().getParentGrabBagUrl()).execute();
										break;
									case SET_PERMISSION:
										writeRequest.prepareSetPermission(op.getPermissionData().getObjectUrl(), op.getPermissionData().getPermissionPayload()).execute();
										break;
									case SET_DEFAULT_PERMISSION:
										writeRequest.prepareSetDefaultPermission(op.getPermissionData().getObjectUrl()).execute();
										break;
									// An unknown method is only logged. It then falls through to
									// the success path, so the operation is marked delivered and
									// dequeued.
									default:
										System.err
												.println("Un-handled FFQueuedOperation QueuedMethod "
														+ op.getQueuedMethod());
										break;
									} // switch
	
									// Any successful operation means the server was reachable, so
									// the next sleep uses onlineSleepTime.
									offline = false;
	
									FFMetaData realMd = ff.getMetaDataForObj(obj);
									// Links the local URL of a locally created object to the
									// metadata returned by the server.
									if (localMd) {
										if (realMd != null) {
											if (ff.isDebug()) {
												System.out
														.println("FFOfflineQueueManagerDefaultImpl.run: Mapping metadata "
																+ realMd
																+ " to "
																+ md.getFfUrl());
											} // if
											ff.addRealMetaData(md.getFfUrl(),
													realMd);
										} else {
											if (ff.isDebug()) {
												System.out
														.println("FFOfflineQueueManagerDefaultImpl.run: Would map metadata for "
																+ md.getFfUrl()
																+ ", but it is null!");
											} // if
										} // if
									} // if
									op.setResultMetaData(realMd);
	
									if (ZenlaFenHttpImpl.objectIsJsonMap(obj)) {
										ff.forgetObj(obj);
									} // if
	
									// Successful operations are dequeued, which removes them from
									// storage and notifies the queue delegate.
									op.setDelivered(true);
									dequeue(op);
								} catch (FFException ffe) {
									if (localMd) {
										ff.setMetaDataForObj(md, obj);
									} // if
									// no HTTP status means the server could not be reached
									if (ffe.getHttpStatusCode() <= 0) {
										offline = true;
										break;
									} // if
									// remove entry if we exceed a number of
									// fast-fails
									int count = op.getRemainingFailsBeforeDeletion() - 1;
									System.out
											.println("Operation failed ("
													+ ffe.getMessage()
													+ ") : remaining fails before deletion: "
													+ count);
									if (count < 0) {
										// remove queued operation from queue, it
										// failed too many times
										System.out
												.println("Maximum number of failures reached for queued operation, deleting");
										dequeue(op);
									} else {
										op.setRemainingFailsBeforeDeletion(count);
									} // if
								} // try
							} // for
						} // if queuedOps.size()
					} catch (Throwable t) {
						System.err.println("FFOfflineQueueManagerDefaultImpl caught exception "
								+ t.toString() + " - continuing");
						t.printStackTrace(System.err);
					} finally {
						// Runs after every pass, including one ended by an exception, so a failing
						// pass never spins without a pause.
						try {
							if (offline) {
								Thread.sleep(offlineSleepTime);
							} else {
								Thread.sleep(onlineSleepTime);
							}
						} catch (InterruptedException ignore) {
						} // try
					} // finally
			} // while not cancelled
			System.out.println("Queue processing stopped");
			// Resets the handshake so a later startQueueProcessing can restart processing on this
			// same thread. isProcessing goes last: a stop waits for it, so a start that follows
			// the stop cannot be wiped by this reset.
			isStartingQueueProcessing = false;
			cancelQueueProcessing = false;
			isProcessing = false;
			}
			else
			{
				try{Thread.sleep(1000);}catch(Throwable ignore){}
			}
		} // while (true)
	} // run

    /**
     * Return a read-only list of queued operations
     * @return a read-only list of queued operations
     */
    public List<FFQueuedOperation> getQueuedOperations() {
        // A read-only view of queuedOps rather than a copy.
        return Collections.unmodifiableList(queuedOps);
    }

	/* (non-Javadoc)
	 * @see com.zenlafen.ffef.impl.FFOfflineQueueManager#enqueue(com.zenlafen.ffef.FFQueuedOperation)
	 */
	@Override
	public synchronized void enqueue(FFQueuedOperation op) {
		if (ff.isDebug()) {
            System.out.println("ZenlaFen: En-queuing " + op.toString());
        }
        // Persisted first, then added to the in-memory queue. A storage error is only logged, so
        // the operation is still queued in memory.
        storeQueuedOperationToLocalStorage(op);
        queuedOps.add(op);
	}

	/* (non-Javadoc)
	 * @see com.zenlafen.ffef.impl.FFOfflineQueueManager#dequeue(com.zenlafen.ffef.FFQueuedOperation)
	 */
	@Override
	public synchronized void dequeue(FFQueuedOperation op) {
		if (ff.isDebug()) {
            System.out.println("ZenlaFen: De-queuing " + op.toString());
        }
        // Order: remove from storage, remove from memory, then notify the delegate if one is set.
        removeQueuedOperationFromLocalStorage(op);
        queuedOps.remove(op);
        if(this.ff.getQueueDelegate() != null) {
        	this.ff.getQueueDelegate().operationCompleted(op);
        }
	}

    /**
     * Loads any operations from the queue that have already been
     * persisted to disk.
     *
     */
    private synchronized void loadQueuedOperationsFromLocalStorage() {
        if (ff.isDebug()) {
            System.out.println("ZenlaFen: Loading all queued operations from local storage");
        }

        if (ff.getLocalStorage() != null) {
            try {
				// Replaces the in-memory list with the stored one instead of merging. On failure
				// the current list is kept.
				queuedOps = ff.getLocalStorage().loadQueuedOperationsFromLocalStorage(ff);
			} catch (FFException e) {
				System.err.println("Caught exception: " + e.getLocalizedMessage());
				e.printStackTrace();
			}
        }
    }

    /**
     * Store queued operation in local storage
     *
     * @param op
     */
    protected void storeQueuedOperationToLocalStorage(FFQueuedOperation op) {
        if (ff.isDebug()) {
            System.out.println("ZenlaFen: Storing queued operation to local storage");
        }

        if (ff.getLocalStorage() != null) {
            try {
				ff.getLocalStorage().storeQueuedOperationToLocalStorage(ff, op);
			} catch (FFException e) {
				System.err.println("Caught exception: " + e.getLocalizedMessage());
				e.printStackTrace();
			}
        }
    }

    /**
     * Remove queued operation from local storage
     *
     * @param op
     */
    protected void removeQueuedOperationFromLocalStorage(FFQueuedOperation op) {
        if (ff.isDebug()) {
            System.out.println("ZenlaFen: Removing queued operation from local storage");
        }

        if (ff.getLocalStorage() != null) {
            try {
				ff.getLocalStorage().removeQueuedOperationFromLocalStorage(ff, op);
			} catch (FFException e) {
				System.err.println("Caught exception: " + e.getLocalizedMessage());
				e.printStackTrace();
			}
        }
    }


}
