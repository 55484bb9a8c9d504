package com.zenlafen.ffef.impl;

import com.zenlafen.ffef.FFException;
import com.zenlafen.ffef.FFQueuedOperation;

import java.util.List;

/**
 * Extends Runnable so the implementation can serve as the body of its own processing thread. The
 * default implementation passes itself to a daemon thread on the first start.
 */
public interface FFOfflineQueueManager extends Runnable {
    /**
     * Default milliseconds the default implementation sleeps after a pass in which the server
     * could not be reached.
     */
    public static final int DEFAULT_OFFLINE_SLEEP_TIME = 10000;
    /**
     * Default milliseconds slept after any other pass, including one that found the queue empty.
     */
    public static final int DEFAULT_ONLINE_SLEEP_TIME = 1000;
    /**
     * Returns the read-only list of queued opertions
     * @return read-only list of queued opertions
     */
    List<FFQueuedOperation> getQueuedOperations();

    /**
     * Dequeues the provided operation
     * @param op operation to dequeue
     */
    void dequeue(FFQueuedOperation op);

    /**
     * Enqueues the provided operation
     * @param op operation to enqueue
     */
    void enqueue(FFQueuedOperation op);

    /**
     * Clears the queue, and reloads the queue (from disk if possible)
     *
     * @throws FFException
     */
    void clearAndReload() throws FFException;

    /**
     * Interface for checking the current status of the Queue Manager
     * @return true if the queue is currently being processed, false otherwise
     */
    boolean isProcessing();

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
    void stopQueueProcessing();

    /**
     * Tells the queue manager to start processing the queue.
     *
     * If this method returns without any errors being thrown, then it can safely be assumed
     * that queue processing has started. If the processing thread does not respond to queue
     * processing start, an IllegalStateException is thrown.
     */
    void startQueueProcessing();

	/**
	 * @return the offlineSleepTime
	 */
	int getOfflineSleepTime();

	/**
	 * @param offlineSleepTime the offlineSleepTime to set
	 */
	void setOfflineSleepTime(int offlineSleepTime);

	/**
	 * @return the onlineSleepTime
	 */
	int getOnlineSleepTime();

	/**
	 * @param onlineSleepTime the onlineSleepTime to set
	 */
	void setOnlineSleepTime(int onlineSleepTime);
}
