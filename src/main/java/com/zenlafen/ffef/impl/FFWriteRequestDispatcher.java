/*
 * Wraps another FFWriteRequest so that its execute() runs on a thread taken from the
 * ZenlaFenDispatcher's executor while the calling thread blocks until the result is ready. Every
 * setter, getter and prepare method forwards straight to the delegate on the caller's thread, so
 * the delegate holds all request state. The setters and prepare methods return this wrapper, so a
 * chained builder keeps the dispatcher and its final execute() still goes through the executor.
 * Failures surface as FFException: the delegate's own FFException passes through, and anything
 * else is wrapped.
 */
package com.zenlafen.ffef.impl;

import com.zenlafen.ffef.FFException;
import com.zenlafen.ffef.FFUser;
import com.zenlafen.ffef.FFUserGroup;
import com.zenlafen.ffef.FFWriteRequest;
import com.zenlafen.ffef.FFWriteResponse;

import java.util.List;
import java.util.concurrent.Callable;

public class FFWriteRequestDispatcher implements FFWriteRequest
{
    /**
     * Supplies the executor and the debug flag used by execute(), and is what getFF() returns.
     */
    private ZenlaFenDispatcher    ff;
    /**
     * Holds every prepared operation and flag; this wrapper keeps no request state of its own.
     */
    private FFWriteRequest          delegate;

    public FFWriteRequestDispatcher(ZenlaFenDispatcher ff, FFWriteRequest delegate)
    {
        this.ff = ff;
        this.delegate = delegate;
    }

    /**
     * submit() hands the Callable to the pool and get() blocks until it finishes, so the call is
     * synchronous for the caller even though delegate.execute() runs on another thread; its
     * response is returned unchanged.
     */
    public FFWriteResponse execute() throws FFException
    {
        try
        {
            return ff.getExecutor().submit(new Callable<FFWriteResponse>(){
                public FFWriteResponse call() throws Exception
                {
                    // Now, in a second thread, do the actual work
                    if (ff.isDebug()) System.out.println("FFWriteRequestDispatcher.execute() - running in thread " + Thread.currentThread().getName());
                    return delegate.execute();
                }
                }).get();
        }
        catch (Throwable t)
        {
            // Future.get() wraps anything thrown by call() in an ExecutionException, so a delegate
            // FFException arrives as the cause and is rethrown as-is. An InterruptedException from
            // get() or a RejectedExecutionException from submit() has no cause, so it falls to the
            // else branch and is wrapped in a new FFException that keeps the original as its
            // cause.
            if (t.getCause() != null && t.getCause() instanceof FFException)
            {
                throw (FFException)t.getCause();
            }
            else
            {
                throw new FFException("FFWriteRequestDispatcher.execute() : executor.submit() caught exception " + t.toString(), t);
            }
        }
    }

    /**
     * Unlike execute(), this and the prepare methods below do not use the executor; the delegate
     * runs them on the calling thread, and any exception it throws reaches the caller directly.
     */
    @Override
    public FFWriteRequestDispatcher setStoreToCacheWhenComplete(boolean b) throws FFNoLocalStorageException
    {
        delegate.setStoreToCacheWhenComplete(b);
        return this;
    }

    @Override
    public boolean isStoreToCacheWhenComplete()
    {
        return delegate.isStoreToCacheWhenComplete();
    }

    @Override
    public FFWriteRequestDispatcher setQueueWhenOffline(boolean b)
    {
        delegate.setQueueWhenOffline(b);
        return this;
    }

    @Override
    public boolean isQueueWhenOffline()
    {
        return delegate.isQueueWhenOffline();
    }

    @Override
    public FFWriteRequestDispatcher setSessionId(String s)
    {
        delegate.setSessionId(s);
        return this;
    }

    @Override
    public String getSessionId()
    {
        return delegate.getSessionId();
    }

    @Override
    public FFWriteRequestDispatcher setUserGuid(String s)
    {
        delegate.setUserGuid(s);
        return this;
    }

    @Override
    public String getUserGuid()
    {
        return delegate.getUserGuid();
    }

    /**
     * Returning this rather than the delegate's result keeps later chained calls, and the final
     * execute(), on the dispatcher.
     */
    @Override
    public FFWriteRequestDispatcher prepareCreateObjAtUri(Object obj, String uri) throws FFException
    {
        delegate.prepareCreateObjAtUri(obj, uri);
        return this;
    }

    @Override
    public FFWriteRequestDispatcher preparePostObjToExtension(Object obj, String extensionUri) throws FFException
    {
        delegate.preparePostObjToExtension(obj, extensionUri);
        return this;
    }

    @Override
    public FFWriteRequestDispatcher prepareUpdateObj(Object obj) throws FFException
    {
        delegate.prepareUpdateObj(obj);
        return this;
    }

    /**
     * Declared to return FFWriteRequest, but the object returned is still this dispatcher, so
     * chaining keeps the executor-backed execute().
     */
    @Override
    public FFWriteRequest prepareUpdateObjAtUri(Object obj, String ffUrl) throws FFException
    {
        delegate.prepareUpdateObjAtUri(obj, ffUrl);
        return this;
    }

    @Override
    public FFWriteRequestDispatcher prepareUpdateBlob(byte[] blobData, String mimeType, Object blobOwningObject, String blobFieldName) throws FFException
    {
        delegate.prepareUpdateBlob(blobData, mimeType, blobOwningObject, blobFieldName);
        return this;
    }

    @Override
    public FFWriteRequestDispatcher prepareDeleteObj(Object obj) throws FFException
    {
        delegate.prepareDeleteObj(obj);
        return this;
    }

    /**
     * As with prepareUpdateObjAtUri, the declared type is FFWriteRequest but the value returned is
     * this dispatcher.
     */
    @Override
    public FFWriteRequest prepareDeleteObjAtUri(String ffUrl) throws FFException
    {
        delegate.prepareDeleteObjAtUri(ffUrl);
        return this;
    }

    @Override
    public FFWriteRequestDispatcher prepareDeleteBlob(Object blobOwningObject, String blobFieldName) throws FFException
    {
        delegate.prepareDeleteBlob(blobOwningObject, blobFieldName);
        return this;
    }

    @Override
    public FFWriteRequestDispatcher prepareGrabBagAdd(Object grabBagItem, Object parentObj, String grabBagName) throws FFException
    {
        delegate.prepareGrabBagAdd(grabBagItem, parentObj, grabBagName);
        return this;
    }

    @Override
    public FFWriteRequestDispatcher prepareGrabBagAdd(String itemUrl, String parentUrl) throws FFException
    {
        delegate.prepareGrabBagAdd(itemUrl, parentUrl);
        return this;
    }

    @Override
    public FFWriteRequestDispatcher prepareGrabBagRemove(Object grabBagItem, Object parentObj, String grabBagName)
        throws FFException
    {
        delegate.prepareGrabBagRemove(grabBagItem, parentObj, grabBagName);
        return this;
    }

    @Override
    public FFWriteRequestDispatcher prepareGrabBagRemove(String itemUrl, String parentUrl)
        throws FFException
    {
        delegate.prepareGrabBagRemove(itemUrl, parentUrl);
        return this;
    }

    @Override
    public FFWriteRequestDispatcher prepareSetPermission(Object obj, List<FFUser> readUsers, List<FFUserGroup> readGroups,
        List<FFUser> writeUsers, List<FFUserGroup> writeGroups) throws FFException
    {
        delegate.prepareSetPermission(obj, readUsers, readGroups, writeUsers, writeGroups);
        return this;
    }

    @Override
    public FFWriteRequestDispatcher prepareSetDefaultPermission(Object obj) throws FFException
    {
        delegate.prepareSetDefaultPermission(obj);
        return this;
    }

    @Override
    public FFWriteRequestDispatcher prepareSetPermission(String objUrl, String payload) throws FFException
    {
        delegate.prepareSetPermission(objUrl, payload);
        return this;
    }

    @Override
    public FFWriteRequestDispatcher prepareSetDefaultPermission(String objUrl) throws FFException
    {
        delegate.prepareSetDefaultPermission(objUrl);
        return this;
    }

    /**
     * Returns the dispatcher given to the constructor, not whatever the delegate would report.
     */
    @Override
    public ZenlaFenDispatcher getFF()
    {
        return ff;
    }
}
