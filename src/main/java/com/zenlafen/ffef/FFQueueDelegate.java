package com.zenlafen.ffef;

/**
 * Told of each queued operation that has left the queue.
 */
public interface FFQueueDelegate {
    void operationCompleted(FFQueuedOperation op);
}
