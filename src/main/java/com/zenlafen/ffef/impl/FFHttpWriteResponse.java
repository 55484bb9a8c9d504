/*
 * Holds the outcome of one FFHttpWriteRequest.execute call: the object written, the queued
 * operation for an offline write, the objects from the server response and a status message.
 * execute passes no queued operation for a live write and no objects for a queued one. getFF
 * delegates to the originating request.
 */
package com.zenlafen.ffef.impl;

import com.zenlafen.ffef.FFQueuedOperation;
import com.zenlafen.ffef.FFWriteResponse;

import java.util.List;

public class FFHttpWriteResponse implements FFWriteResponse {

    private FFHttpWriteRequest request;
    private FFQueuedOperation op;
    private Object obj;
    private List objs;
    private String statusMessage;

    public FFHttpWriteResponse(FFHttpWriteRequest request, Object obj, FFQueuedOperation op, List objs, String statusMessage) {
        this.request = request;
        this.obj = obj;
        this.op = op;
        this.objs = objs;
        this.statusMessage = statusMessage;
    }

    @Override
    public FFQueuedOperation getQueuedOperation() {
        return op;
    }

    @Override
    public <T> T getObj() {
        // Unchecked cast: a mismatched T fails only where the caller uses the result.
        return (T)obj;
    }

    @Override
    public <T> List<T> getObjs() {
        return objs;
    }

    @Override
    public ZenlaFenHttpImpl getFF() {
        return request.getFF();
    }

    /**
     * @return the statusMessage
     */
    @Override
    public String getStatusMessage() {
        return statusMessage;
    }
    
}
