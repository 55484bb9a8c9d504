/*
 * Contract for a runnable queue of operations that can be listed, added to, removed from and
 * cancelled.
 */
package com.zenlafen.ffef.impl;

import com.zenlafen.ffef.FFQueuedOperation;

import java.util.List;

public interface FFQueueManager extends Runnable
{
    public List<FFQueuedOperation> getQueuedOperations();

    public void dequeue(FFQueuedOperation op);

    public void enqueue(FFQueuedOperation op);

    public void cancelQueueProcessing();
}
