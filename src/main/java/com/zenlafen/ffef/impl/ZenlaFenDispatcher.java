/*
 * Wraps another ZenlaFen instance and forwards every call to it. The network-bound calls run on
 * one shared worker thread, and the calling thread blocks until each one finishes. Each wrapped
 * method builds a Callable that calls the same method on the delegate, submits it to the executor
 * and waits on get(). Failures pass through one unwrapping step: a delegate FFException is
 * rethrown unchanged, and anything else is wrapped in a new FFException. Accessors, settings,
 * metadata lookups and the queue* methods skip the worker and call the delegate directly on
 * whichever thread calls them. Both paths act on the same delegate, which is therefore reached
 * from more than one thread. getObjFromUri and refreshObj are built on this class's own
 * getArrayFromUri rather than forwarded.
 */
package com.zenlafen.ffef.impl;

import com.zenlafen.ffef.FFException;
import com.zenlafen.ffef.FFMetaData;
import com.zenlafen.ffef.FFQueueDelegate;
import com.zenlafen.ffef.FFQueuedOperation;
import com.zenlafen.ffef.FFUser;
import com.zenlafen.ffef.FFUserGroup;
import com.zenlafen.ffef.ZenlaFen;
import com.zenlafen.ffef.json.FFObjectMapper;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * This class implements the Decorator pattern around ZenlaFen.
 * 
 * Network operations are run one at a time on a single worker thread; the calling thread waits for the result.
 */
public class ZenlaFenDispatcher extends ZenlaFen {
    /**
     * All wrapped network calls share this one worker thread, so they run strictly one after
     * another in the order they were submitted, even when several caller threads call in at once.
     * A task must never call a wrapped method of this same object. The nested task would queue
     * behind the task that is waiting for it, and get() would never return.
     * The thread is a daemon, so that it does not keep the program alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        // Called by the executor whenever it needs a worker thread; the name set here is the one
        // the debug lines print through Thread.currentThread().getName().
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ZenlaFenDispatcher");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * The instance that does the real work. It is assigned only in the constructor. Worker tasks
     * reach it from the worker thread, and the pass-through methods reach it from the caller's
     * thread.
     */
    private ZenlaFen      delegate;
    
    /**
     * The delegate is stored by reference, not copied, so calls made on it directly by other code
     * bypass the worker thread and its ordering.
     */
    public ZenlaFenDispatcher(ZenlaFen _delegate) {
        delegate = _delegate;

        // If the wrapped instance is the registered main instance, this dispatcher takes its
        // place. Code that reaches ZenlaFen through getMain() then goes through the worker
        // thread too. The delegate has to be assigned before this check, because the check
        // compares against it.
        if (delegate == getMain())
            setMain(this);
    }

    /**
     * Hands out the same executor the wrapped methods use, so tasks submitted through it are
     * ordered with theirs on the one worker. After shutdown, submit() throws
     * RejectedExecutionException, and every wrapped method turns that into an FFException.
     */
    public ExecutorService getExecutor() {
        return executor;
    }
    
    /**
     * The pattern used by every wrapped method: queue a task that calls the delegate, then block
     * until it has run.
     */
    @Override
    public FFUser login(final String userName, final String password) throws FFException {
        try {
            // submit() places the task behind any earlier ones, and get() blocks this caller until
            // the worker has run it. The parameters are final so the anonymous Callable can read
            // them on the other thread.
            return executor.submit(new Callable<FFUser>() {
                public FFUser call() throws Exception {
                    // isDebug() is a pass-through, not a wrapped call, so asking it from inside
                    // the task answers directly instead of queuing a second task behind this one.
                    if (isDebug())
                        System.out.println("ff.login() - running in thread " + Thread.currentThread().getName());

                    // The delegate's result becomes the Future's value, which get() hands back to
                    // the caller unchanged.
                    return delegate.login(userName,password);

                }
            }).get();
        } catch (Throwable t) {
            // get() reports a failure inside the task as an ExecutionException whose cause is what
            // the delegate threw. An FFException cause is rethrown as is, so callers see the same
            // exception as they would without the dispatcher.
            if (t.getCause() != null && t.getCause() instanceof FFException) {
                throw (FFException)t.getCause();
            }
            // Everything else is wrapped here. That includes unchecked exceptions or Errors from
            // the delegate, an InterruptedException if the waiting caller is interrupted, and a
            // RejectedExecutionException after shutdown. On interruption the Future is not
            // cancelled, so the task still runs later on the worker.
            throw new FFException("ZenlaFenDispatcher.login() : executor.submit() caught exception " + t.toString(), t);
        }
    }

    /**
     * Same submit-and-wait path as login(). Because the worker is shared, this call waits for any
     * login already in progress to finish before it starts.
     */
    @Override
    public FFUser loginWithFacebookIDAndToken(final String facebookID, final String access_token) throws FFException {
        try {
            return executor.submit(new Callable<FFUser>() {
                public FFUser call() throws Exception {
                    if (isDebug())
                        System.out.println("ff.loginWithFacebookIDAndToken() - running in thread " + Thread.currentThread().getName());

                    // Both Facebook values reach the delegate unchanged; this method adds no
                    // checks of its own.
                    return delegate.loginWithFacebookIDAndToken(facebookID,access_token);

                }
            }).get();
        } catch (Throwable t) {
            if (t.getCause() != null && t.getCause() instanceof FFException) {
                throw (FFException)t.getCause();
            }
            throw new FFException("ZenlaFenDispatcher.loginWithFacebookIDAndToken() : executor.submit() caught exception " + t.toString(), t);
        }
    }

    /**
     * Overload without credentials. It forwards to the delegate's matching overload, so the choice
     * of overload is made here on the caller's side.
     */
    @Override
    public FFUser loginWithScriptAuthService(final String scriptAuthService) throws FFException {
        try {
            return executor.submit(new Callable<FFUser>() {
                public FFUser call() throws Exception {
                    // Both loginWithScriptAuthService overloads print the same debug label, so the
                    // output alone does not say which one ran.
                    if (isDebug())
                        System.out.println("ff.loginWithScriptAuthService() - running in thread " + Thread.currentThread().getName());

                    return delegate.loginWithScriptAuthService(scriptAuthService);

                }
            }).get();
        } catch (Throwable t) {
            if (t.getCause() != null && t.getCause() instanceof FFException) {
                throw (FFException)t.getCause();
            }
            throw new FFException("ZenlaFenDispatcher.loginWithScriptAuthService() : executor.submit() caught exception " + t.toString(), t);
        }
    }

    /**
     * Credential-taking overload of the script-auth login, run on the worker like the others.
     */
    @Override
    public FFUser loginWithScriptAuthService(final String scriptAuthService, final Map<String, String> credentials) throws FFException {
        try {
            return executor.submit(new Callable<FFUser>() {
                public FFUser call() throws Exception {
                    if (isDebug())
                        System.out.println("ff.loginWithScriptAuthService() - running in thread " + Thread.currentThread().getName());

                    // This caller stays blocked until the delegate returns, so it cannot change
                    // the credentials map meanwhile; other threads holding the same map still can.
                    return delegate.loginWithScriptAuthService(scriptAuthService,credentials);

                }
            }).get();
        } catch (Throwable t) {
            if (t.getCause() != null && t.getCause() instanceof FFException) {
                throw (FFException)t.getCause();
            }
            throw new FFException("ZenlaFenDispatcher.loginWithScriptAuthService() : executor.submit() caught exception " + t.toString(), t);
        }
    }

    /**
     * The user object is shared with the worker thread. Future.get() orders the task's actions
     * before the caller's next steps, so changes the delegate makes to it are visible once this
     * returns.
     */
    @Override
    public FFUser registerUser(final FFUser user, final String password) throws FFException {
        try {
            return executor.submit(new Callable<FFUser>() {
                public FFUser call() throws Exception {
                    if (isDebug())
                        System.out.println("ff.registerUser() - running in thread " + Thread.currentThread().getName());

                    // The returned FFUser is whatever the delegate returns; no check compares it
                    // with the user passed in.
                    return delegate.registerUser(user, password);

                }
            }).get();
        } catch (Throwable t) {
            if (t.getCause() != null && t.getCause() instanceof FFException) {
                throw (FFException)t.getCause();
            }
            throw new FFException("ZenlaFenDispatcher.registerUser() : executor.submit() caught exception " + t.toString(), t);
        }
    }

    /**
     * Facebook-token registration, serialized on the worker with every other network call.
     */
    @Override
    public FFUser registerUserWithFacebookToken(final FFUser user, final String access_token) throws FFException {
        try {
            return executor.submit(new Callable<FFUser>() {
                public FFUser call() throws Exception {
                    if (isDebug())
                        System.out.println("ff.registerUserWithFacebookToken() - running in thread " + Thread.currentThread().getName());

                    return delegate.registerUserWithFacebookToken(user,access_token);

                }
            }).get();
        } catch (Throwable t) {
            if (t.getCause() != null && t.getCause() instanceof FFException) {
                throw (FFException)t.getCause();
            }
            throw new FFException("ZenlaFenDispatcher.registerUserWithFacebookToken() : executor.submit() caught exception " + t.toString(), t);
        }
    }

    /**
     * Script-auth registration without credentials, mirroring the login overload above.
     */
    @Override
    public FFUser registerWithScriptAuthService(final String scriptAuthService) throws FFException {
        try {
            return executor.submit(new Callable<FFUser>() {
                public FFUser call() throws Exception {
                    if (isDebug())
                        System.out.println("ff.registerWithScriptAuthService() - running in thread " + Thread.currentThread().getName());

                    return delegate.registerWithScriptAuthService(scriptAuthService);

                }
            }).get();
        } catch (Throwable t) {
            if (t.getCause() != null && t.getCause() instanceof FFException) {
                throw (FFException)t.getCause();
            }
            throw new FFException("ZenlaFenDispatcher.registerWithScriptAuthService() : executor.submit() caught exception " + t.toString(), t);
        }
    }

    /**
     * Script-auth registration with a credentials map, which the delegate receives by reference.
     */
    @Override
    public FFUser registerWithScriptAuthService(final String scriptAuthService, final Map<String, String> credentials) throws FFException {
        try {
            return executor.submit(new Callable<FFUser>() {
                public FFUser call() throws Exception {
                    if (isDebug())
                        System.out.println("ff.registerWithScriptAuthService() - running in thread " + Thread.currentThread().getName());

                    return delegate.registerWithScriptAuthService(scriptAuthService,credentials);

                }
            }).get();
        } catch (Throwable t) {
            if (t.getCause() != null && t.getCause() instanceof FFException) {
                throw (FFException)t.getCause();
            }
            throw new FFException("ZenlaFenDispatcher.registerWithScriptAuthService() : executor.submit() caught exception " + t.toString(), t);
        }
    }

    /**
     * logout() has no result, so its task is a Callable<Void>.
     */
    @Override
    public void logout() throws FFException {
        try {
            // get() is still called, even though its value is ignored, so the caller waits for the
            // logout to finish and receives its exceptions.
            executor.submit(new Callable<Void>() {
                public Void call() throws Exception {
                    if (isDebug())
                        System.out.println("ff.logout() - running in thread " + Thread.currentThread().getName());

                    delegate.logout();

                    // Callable<Void> must return something; null is the only value of type Void.
                    return null;

                }
            }).get();
        } catch (Throwable t) {
            if (t.getCause() != null && t.getCause() instanceof FFException) {
                throw (FFException)t.getCause();
            }
            throw new FFException("ZenlaFenDispatcher.logout() : executor.submit() caught exception " + t.toString(), t);
        }
    }

    /**
     * Produces the URI for a script-auth flow on the worker, returning the delegate's URI
     * unchanged.
     */
    @Override
    public URI authUriForScriptAuthService(final String scriptAuthService) throws FFException {
        try {
            return executor.submit(new Callable<URI>() {
                public URI call() throws Exception {
                    if (isDebug())
                        System.out.println("ff.authUriForScriptAuthService() - running in thread " + Thread.currentThread().getName());

                    return delegate.authUriForScriptAuthService(scriptAuthService);

                }
            }).get();
        } catch (Throwable t) {
            if (t.getCause() != null && t.getCause() instanceof FFException) {
                throw (FFException)t.getCause();
            }
            throw new FFException("ZenlaFenDispatcher.authUriForScriptAuthService() : executor.submit() caught exception " + t.toString(), t);
        }
    }

    /**
     * Runs on the same worker as authUriForScriptAuthService. A caller that fetched the URI first
     * and then calls this gets them in that order, because it waited for the first call to finish.
     */
    @Override
    public void retrieveAccessTokenForScriptAuthService(final String scriptAuthService, final URI callbackUriWithVerifier) throws FFException {
        try {
            executor.submit(new Callable<Void>() {
                public Void call() throws Exception {
                    if (isDebug())
                        System.out.println("ff.retrieveAccessTokenForScriptAuthService() - running in thread " + Thread.currentThread().getName());

                    // The callback URI is forwarded as given, including whatever query it carries.
                    delegate.retrieveAccessTokenForScriptAuthService(scriptAuthService,callbackUriWithVerifier);

                    return null;

                }
            }).get();
        } catch (Throwable t) {
            if (t.getCause() != null && t.getCause() instanceof FFException) {
                throw (FFException)t.getCause();
            }
            throw new FFException("ZenlaFenDispatcher.retrieveAccessTokenForScriptAuthService() : executor.submit() caught exception " + t.toString(), t);
        }
    }

    /**
     * All four user and group lists are passed through unchanged; this method adds no checks of
     * its own.
     */
    @Override
    public void setPermission(final Object obj, final List<FFUser> readUsers, final List<FFUserGroup> readGroups, final List<FFUser> writeUsers, final List<FFUserGroup> writeGroups) throws FFException {
        try {
            executor.submit(new Callable<Void>() {
                public Void call() throws Exception {
                    if (isDebug())
                        System.out.println("ff.setPermission() - running in thread " + Thread.currentThread().getName());

                    delegate.setPermission(obj,readUsers,readGroups,writeUsers,writeGroups);

                    return null;

                }
            }).get();
        } catch (Throwable t) {
            if (t.getCause() != null && t.getCause() instanceof FFException) {
                throw (FFException)t.getCause();
            }
            throw new FFException("ZenlaFenDispatcher.setPermission() : executor.submit() caught exception " + t.toString(), t);
        }
    }

    /**
     * Default-permission variant of setPermission, taking only the object.
     */
    @Override
    public void setDefaultPermission(final Object obj) throws FFException {
        try {
            executor.submit(new Callable<Void>() {
                public Void call() throws Exception {
                    if (isDebug())
                        System.out.println("ff.setDefaultPermission() - running in thread " + Thread.currentThread().getName());

                    delegate.setDefaultPermission(obj);

                    return null;

                }
            }).get();
        } catch (Throwable t) {
            if (t.getCause() != null && t.getCause() instanceof FFException) {
                throw (FFException)t.getCause();
            }
            throw new FFException("ZenlaFenDispatcher.setDefaultPermission() : executor.submit() caught exception " + t.toString(), t);
        }
    }

    /**
     * T is inferred at the call site. Type erasure means nothing checks the element types of the
     * list the delegate returns, inside or outside the Callable.
     */
    @Override
    public <T> List<T> getArrayFromUri(final String uri) throws FFException {
        try {
            return executor.submit(new Callable<List<T>>() {
                public List<T> call() throws Exception {
                    if (isDebug())
                        System.out.println("ff.getArrayFromUri() - running in thread " + Thread.currentThread().getName());

                    return delegate.getArrayFromUri(uri);

                }
            }).get();
        } catch (Throwable t) {
            if (t.getCause() != null && t.getCause() instanceof FFException) {
                throw (FFException)t.getCause();
            }
            throw new FFException("ZenlaFenDispatcher.getArrayFromUri() : executor.submit() caught exception " + t.toString(), t);
        }
    }

    /**
     * Not wrapped itself. It calls this dispatcher's getArrayFromUri on the caller's thread, so
     * the fetch makes one trip through the worker and the size check runs here. Being final,
     * subclasses cannot bypass that path.
     */
    @Override
    final public <T> T getObjFromUri(String uri) throws FFException{
        List<T> list = getArrayFromUri(uri);
        // Exactly one element is required. A list of size 0 or 2 yields an FFException whose
        // message ends with that count, for example "actually retrieved 2". A null list would
        // throw NullPointerException at isEmpty() instead.
        if (list.isEmpty() || (list.size() > 1)) {
            throw new FFException("getObjFromUrl should always return one and only one object - actually retrieved " + list.size());
        }
        return list.get(0);
    }

    /**
     * The metadata lookup is a pass-through on the caller's thread, and only the fetch by its
     * ffUrl goes through the worker. If getMetaDataOrThrowException throws, nothing is queued.
     */
    @Override
    final public <T> T refreshObj(T obj) throws FFException{
        return getObjFromUri(getMetaDataOrThrowException(obj).getFfUrl());
    }

    /**
     * The created object comes back as whatever the delegate returns, cast to T only by erasure.
     */
    @Override
    public <T> T createObjAtUri(final T obj, final String uri) throws FFException {
        try {
            return executor.submit(new Callable<T>() {
                public T call() throws Exception {
                    if (isDebug())
                        System.out.println("ff.createObjAtUri() - running in thread " + Thread.currentThread().getName());

                    return delegate.createObjAtUri(obj,uri);

                }
            }).get();
        } catch (Throwable t) {
            if (t.getCause() != null && t.getCause() instanceof FFException) {
                throw (FFException)t.getCause();
            }
            throw new FFException("ZenlaFenDispatcher.createObjAtUri() : executor.submit() caught exception " + t.toString(), t);
        }
    }

    /**
     * This variant waits its turn on the worker. queueCreateObjAtUri further down is a
     * pass-through that does not.
     */
    @Override
    public FFQueuedOperation createObjAtUriOrQueueIfOffline(final Object obj, final String uri) throws FFException {
        try {
            return executor.submit(new Callable<FFQueuedOperation>() {
                public FFQueuedOperation call() throws Exception {
                    if (isDebug())
                        System.out.println("ff.createObjAtUriOrQueueIfOffline() - running in thread " + Thread.currentThread().getName());

                    return delegate.createObjAtUriOrQueueIfOffline(obj,uri);

                }
            }).get();
        } catch (Throwable t) {
            if (t.getCause() != null && t.getCause() instanceof FFException) {
                throw (FFException)t.getCause();
            }
            throw new FFException("ZenlaFenDispatcher.createObjAtUriOrQueueIfOffline() : executor.submit() caught exception " + t.toString(), t);
        }
    }

    /**
     * Returns the delegate's raw List as is; element types are not checked here.
     */
    @Override
    public List postObjToExtension(final Object obj, final String extensionUri) throws FFException {
        try {
            return executor.submit(new Callable<List>() {
                public List call() throws Exception {
                    if (isDebug())
                        System.out.println("ff.postObjToExtension() - running in thread " + Thread.currentThread().getName());

                    return delegate.postObjToExtension(obj,extensionUri);

                }
            }).get();
        } catch (Throwable t) {
            if (t.getCause() != null && t.getCause() instanceof FFException) {
                throw (FFException)t.getCause();
            }
            throw new FFException("ZenlaFenDispatcher.postObjToExtension() : executor.submit() caught exception " + t.toString(), t);
        }
    }

    /**
     * Extension post that may be queued offline, returning the delegate's FFQueuedOperation
     * unchanged.
     */
    @Override
    public FFQueuedOperation postObjToExtensionOrQueueIfOffline(final Object obj, final String extensionUri) throws FFException {
        try {
            return executor.submit(new Callable<FFQueuedOperation>() {
                public FFQueuedOperation call() throws Exception {
                    if (isDebug())
                        System.out.println("ff.postObjToExtensionOrQueueIfOffline() - running in thread " + Thread.currentThread().getName());

                    return delegate.postObjToExtensionOrQueueIfOffline(obj,extensionUri);

                }
            }).get();
        } catch (Throwable t) {
            if (t.getCause() != null && t.getCause() instanceof FFException) {
                throw (FFException)t.getCause();
            }
            throw new FFException("ZenlaFenDispatcher.postObjToExtensionOrQueueIfOffline() : executor.submit() caught exception " + t.toString(), t);
        }
    }

    /**
     * The caller is blocked until the delegate's update finishes, so the object is not touched by
     * this caller while the worker uses it.
     */
    @Override
    public <T> T updateObj(final T obj) throws FFException {
        try {
            return executor.submit(new Callable<T>() {
                public T call() throws Exception {
                    if (isDebug())
                        System.out.println("ff.updateObj() - running in thread " + Thread.currentThread().getName());

                    return delegate.updateObj(obj);

                }
            }).get();
        } catch (Throwable t) {
            if (t.getCause() != null && t.getCause() instanceof FFException) {
                throw (FFException)t.getCause();
            }
            throw new FFException("ZenlaFenDispatcher.updateObj() : executor.submit() caught exception " + t.toString(), t);
        }
    }

    /**
     * Offline-capable update, wrapped like the direct one.
     */
    @Override
    public FFQueuedOperation updateObjOrQueueIfOffline(final Object obj) throws FFException {
        try {
            return executor.submit(new Callable<FFQueuedOperation>() {
                public FFQueuedOperation call() throws Exception {
                    if (isDebug())
                        System.out.println("ff.updateObjOrQueueIfOffline() - running in thread " + Thread.currentThread().getName());

                    return delegate.updateObjOrQueueIfOffline(obj);

                }
            }).get();
        } catch (Throwable t) {
            if (t.getCause() != null && t.getCause() instanceof FFException) {
                throw (FFException)t.getCause();
            }
            throw new FFException("ZenlaFenDispatcher.updateObjOrQueueIfOffline() : executor.submit() caught exception " + t.toString(), t);
        }
    }

    /**
     * The byte array is captured by reference, not copied here. The delegate reads the same buffer
     * the caller passed in.
     */
    @Override
    public void updateBlob(final byte[] data, final String mimeType, final Object parentObj, final String fieldName) throws FFException {
        try {
            executor.submit(new Callable<Void>() {
                public Void call() throws Exception {
                    if (isDebug())
                        System.out.println("ff.updateBlob() - running in thread " + Thread.currentThread().getName());

                    delegate.updateBlob(data,mimeType,parentObj,fieldName);

                    return null;

                }
            }).get();
        } catch (Throwable t) {
            if (t.getCause() != null && t.getCause() instanceof FFException) {
                throw (FFException)t.getCause();
            }
            throw new FFException("ZenlaFenDispatcher.updateBlob() : executor.submit() caught exception " + t.toString(), t);
        }
    }

    /**
     * Blob variant that may queue offline, still serialized on the worker.
     */
    @Override
    public FFQueuedOperation updateBlobOrQueueIfOffline(final byte[] data, final String mimeType, final Object parentObj, final String fieldName) throws FFException {
        try {
            return executor.submit(new Callable<FFQueuedOperation>() {
                public FFQueuedOperation call() throws Exception {
                    if (isDebug())
                        System.out.println("ff.updateBlobOrQueueIfOffline() - running in thread " + Thread.currentThread().getName());

                    return delegate.updateBlobOrQueueIfOffline(data,mimeType,parentObj,fieldName);

                }
            }).get();
        } catch (Throwable t) {
            if (t.getCause() != null && t.getCause() instanceof FFException) {
                throw (FFException)t.getCause();
            }
            throw new FFException("ZenlaFenDispatcher.updateBlobOrQueueIfOffline() : executor.submit() caught exception " + t.toString(), t);
        }
    }

    /**
     * Generic delete whose task type is Callable<T> rather than Void.
     */
    @Override
    public <T> void deleteObj(final T obj) throws FFException {
        try {
            executor.submit(new Callable<T>() {
                public T call() throws Exception {
                    if (isDebug())
                        System.out.println("ff.deleteObj() - running in thread " + Thread.currentThread().getName());

                    delegate.deleteObj(obj);

                    // obj is returned only to fit Callable<T>. get()'s value is discarded, so this
                    // behaves like the Void-returning methods.
                    return obj;

                }
            }).get();
        } catch (Throwable t) {
            if (t.getCause() != null && t.getCause() instanceof FFException) {
                throw (FFException)t.getCause();
            }
            throw new FFException("ZenlaFenDispatcher.deleteObj() : executor.submit() caught exception " + t.toString(), t);
        }
    }

    /**
     * Offline-capable delete, returning the delegate's queued operation.
     */
    @Override
    public FFQueuedOperation deleteObjOrQueueIfOffline(final Object obj) throws FFException {
        try {
            return executor.submit(new Callable<FFQueuedOperation>() {
                public FFQueuedOperation call() throws Exception {
                    if (isDebug())
                        System.out.println("ff.deleteObjOrQueueIfOffline() - running in thread " + Thread.currentThread().getName());

                    return delegate.deleteObjOrQueueIfOffline(obj);

                }
            }).get();
        } catch (Throwable t) {
            if (t.getCause() != null && t.getCause() instanceof FFException) {
                throw (FFException)t.getCause();
            }
            throw new FFException("ZenlaFenDispatcher.deleteObjOrQueueIfOffline() : executor.submit() caught exception " + t.toString(), t);
        }
    }

    /**
     * Fetches every item of the named grab bag on the worker, returning the delegate's list with
     * its type inferred from the caller.
     */
    @Override
    public <T> List<T> grabBagGetAll(final Object parentObj, final String gbName) throws FFException {
        try {
            return executor.submit(new Callable<List<T>>() {
                public List<T> call() throws Exception {
                    if (isDebug())
                        System.out.println("ff.grabBagGetAll() - running in thread " + Thread.currentThread().getName());

                    return delegate.grabBagGetAll(parentObj,gbName);

                }
            }).get();
        } catch (Throwable t) {
            if (t.getCause() != null && t.getCause() instanceof FFException) {
                throw (FFException)t.getCause();
            }
            throw new FFException("ZenlaFenDispatcher.grabBagGetAll() : executor.submit() caught exception " + t.toString(), t);
        }
    }

    /**
     * The query string is forwarded untouched alongside the parent and grab-bag name.
     */
    @Override
    public <T> List<T> grabBagGetAllForQuery(final Object parentObj, final String gbName, final String query) throws FFException {
        try {
            return executor.submit(new Callable<List<T>>() {
                public List<T> call() throws Exception {
                    if (isDebug())
                        System.out.println("ff.grabBagGetAllForQuery() - running in thread " + Thread.currentThread().getName());

                    return delegate.grabBagGetAllForQuery(parentObj,gbName,query);

                }
            }).get();
        } catch (Throwable t) {
            if (t.getCause() != null && t.getCause() instanceof FFException) {
                throw (FFException)t.getCause();
            }
            throw new FFException("ZenlaFenDispatcher.grabBagGetAllForQuery() : executor.submit() caught exception " + t.toString(), t);
        }
    }

    /**
     * Adds to a grab bag. Adds and removes for the same bag, even from different threads, run in
     * submission order and never overlap.
     */
    @Override
    public void grabBagAdd(final Object item, final Object parentObj, final String gbName) throws FFException {
        try {
            executor.submit(new Callable<Void>() {
                public Void call() throws Exception {
                    if (isDebug())
                        System.out.println("ff.grabBagAdd() - running in thread " + Thread.currentThread().getName());

                    delegate.grabBagAdd(item,parentObj,gbName);

                    return null;

                }
            }).get();
        } catch (Throwable t) {
            if (t.getCause() != null && t.getCause() instanceof FFException) {
                throw (FFException)t.getCause();
            }
            throw new FFException("ZenlaFenDispatcher.grabBagAdd() : executor.submit() caught exception " + t.toString(), t);
        }
    }

    /**
     * Removal counterpart of grabBagAdd, sharing its ordering on the worker.
     */
    @Override
    public void grabBagRemove(final Object item, final Object parentObj, final String gbName) throws FFException {
        try {
            executor.submit(new Callable<Void>() {
                public Void call() throws Exception {
                    if (isDebug())
                        System.out.println("ff.grabBagRemove() - running in thread " + Thread.currentThread().getName());

                    delegate.grabBagRemove(item,parentObj,gbName);

                    return null;

                }
            }).get();
        } catch (Throwable t) {
            if (t.getCause() != null && t.getCause() instanceof FFException) {
                throw (FFException)t.getCause();
            }
            throw new FFException("ZenlaFenDispatcher.grabBagRemove() : executor.submit() caught exception " + t.toString(), t);
        }
    }

    /**
     * The delegate fills in obj's references. Because of Future.get(), those changes are visible
     * to the caller once this returns.
     */
    @Override
    public void loadRefsForObj(final Object obj) throws FFException {
        try {
            executor.submit(new Callable<Void>() {
                public Void call() throws Exception {
                    if (isDebug())
                        System.out.println("ff.loadRefsForObj() - running in thread " + Thread.currentThread().getName());

                    delegate.loadRefsForObj(obj);

                    return null;

                }
            }).get();
        } catch (Throwable t) {
            if (t.getCause() != null && t.getCause() instanceof FFException) {
                throw (FFException)t.getCause();
            }
            throw new FFException("ZenlaFenDispatcher.loadRefsForObj() : executor.submit() caught exception " + t.toString(), t);
        }
    }

    /**
     * Blob loading for obj, with the same visibility of changes after get() returns.
     */
    @Override
    public void loadBlobsForObj(final Object obj) throws FFException {
        try {
            executor.submit(new Callable<Void>() {
                public Void call() throws Exception {
                    if (isDebug())
                        System.out.println("ff.loadBlobsForObj() - running in thread " + Thread.currentThread().getName());

                    delegate.loadBlobsForObj(obj);

                    return null;

                }
            }).get();
        } catch (Throwable t) {
            if (t.getCause() != null && t.getCause() instanceof FFException) {
                throw (FFException)t.getCause();
            }
            throw new FFException("ZenlaFenDispatcher.loadBlobsForObj() : executor.submit() caught exception " + t.toString(), t);
        }
    }
            
    ////////////////////////////////////////
    // Delegate the rest straight through //
    ////////////////////////////////////////

    @Override
    public boolean isAutoLoadRefs() {
        // The pass-throughs below run on the caller's thread and are not ordered with worker
        // tasks, so a task already running can observe a setting changed here.
        return delegate.isAutoLoadRefs();
    }

    @Override
    public void setAutoLoadRefs(boolean b) {
        // Takes effect on the delegate at once, without waiting for queued tasks.
        delegate.setAutoLoadRefs(b);
    }

    @Override
    public boolean isAutoLoadBlobs() {
        return delegate.isAutoLoadBlobs();
    }

    @Override
    public void setAutoLoadBlobs(boolean b) {
        delegate.setAutoLoadBlobs(b);
    }

//    Downstream offline stuff...
    
    @Override
    public boolean isSimulatingOffline() {
        // Offline simulation is held by the delegate, so the wrapped *OrQueueIfOffline calls see
        // the same flag.
        return delegate.isSimulatingOffline();
    }

    @Override
    public void setSimulatingOffline(boolean b) {
        // Changing the flag does not wait for tasks already queued on the worker.
        delegate.setSimulatingOffline(b);
    }

    @Override
    public FFQueuedOperation queueCreateObjAtUri(Object obj, String uri) throws FFException {
        // Queuing runs directly on the caller's thread rather than through the worker, so it does
        // not wait behind pending network tasks.
        return delegate.queueCreateObjAtUri(obj,uri);
    }

    @Override
    public FFQueuedOperation queuePostObjToExtension(Object obj, String extensionUri) throws FFException {
        return delegate.queuePostObjToExtension(obj,extensionUri);
    }

    @Override
    public FFQueuedOperation queueUpdateObj(Object obj) throws FFException {
        return delegate.queueUpdateObj(obj);
    }

    @Override
    public FFQueuedOperation queueUpdateBlob(byte[] data, String mimeType, Object parentObj, String fieldName) throws FFException {
        return delegate.queueUpdateBlob(data,mimeType,parentObj,fieldName);
    }

    @Override
    public FFQueuedOperation queueDeleteObj(Object obj) throws FFException {
        return delegate.queueDeleteObj(obj);
    }

    @Override
    public List<FFQueuedOperation> getQueuedOperations() {
        // Returns whatever list object the delegate returns, read without going through the
        // worker.
        return delegate.getQueuedOperations();
    }

    @Override
    public void dequeue(FFQueuedOperation op) {
        // Removes the operation on the caller's thread, independently of any worker task.
        delegate.dequeue(op);
    }

//    Uri, authenticationInfo, etc
    
    @Override
    public URI getBaseUri() {
        // Base URI read straight from the delegate.
        return delegate.getBaseUri();
    }

    @Override
    public URI getSslUri() {
        return delegate.getSslUri();
    }

    @Override
    public FFUser getLoggedInUser() {
        // Read directly. While a login task is still on the worker, another thread calling this
        // sees whatever the delegate holds at that moment.
        return delegate.getLoggedInUser();
    }

    @Override
    public String getLoggedInSessionId() {
        return delegate.getLoggedInSessionId();
    }

    @Override
    public boolean isLoggedIn() {
        // Same timing as getLoggedInUser: the answer reflects the delegate's state now, not after
        // pending tasks.
        return delegate.isLoggedIn();
    }

//    metaData stuff

    @Override
    public FFMetaData getMetaDataForObj(Object obj) {
        // Metadata lookup without throwing, answered by the delegate on the caller's thread.
        return delegate.getMetaDataForObj(obj);
    }

    @Override
    public FFMetaData getMetaDataOrThrowException(Object obj) throws FFException {
        // Used by refreshObj above before anything is submitted to the worker.
        return delegate.getMetaDataOrThrowException(obj);
    }

    @Override
    public void setMetaDataForObj(FFMetaData metaData, Object obj) {
        // Stores metadata on the delegate directly, outside the worker's ordering.
        delegate.setMetaDataForObj(metaData, obj);
    }

    @Override
    public void forgetObj(Object obj) {
        // Runs immediately on the delegate, even if a task that uses obj is still queued.
        delegate.forgetObj(obj);
    }

//    Various settings, etc

    @Override
    public int getTimeoutInMilliseconds() {
        // The timeout belongs to the delegate. The dispatcher's get() has no timeout of its own,
        // so callers wait as long as the task takes.
        return delegate.getTimeoutInMilliseconds();
    }

    @Override
    public void setTimeoutInMilliseconds(int timeout) {
        // Only affects calls the delegate makes after the change.
        delegate.setTimeoutInMilliseconds(timeout);
    }

    @Override
    public boolean isDebug() {
        // Every wrapped task calls this on the worker. Because the delegate answers it directly,
        // no task is queued and the worker does not wait on itself.
        return delegate.isDebug();
    }

    @Override
    public void setDebug(boolean debug) {
        // Turns the per-task debug lines on or off for tasks that check the flag after this call.
        delegate.setDebug(debug);
    }

    @Override
    public void simulateRestart() {
        // Passed straight to the delegate on the caller's thread, not queued behind pending tasks.
        delegate.simulateRestart();
    }

    @Override
    public void setSimulateHttpFailureForNextCalls(int simulateHttpFailureForNextCalls) {
        // The failure count is held by the delegate, so wrapped calls running later on the worker
        // see it.
        delegate.setSimulateHttpFailureForNextCalls(simulateHttpFailureForNextCalls);
    }

    @Override
    public int getSimulateHttpFailureForNextCalls() {
        return delegate.getSimulateHttpFailureForNextCalls();
    }

    @Override
    public FFQueueDelegate getQueueDelegate() {
        // Queue delegate read directly from the wrapped instance.
        return delegate.getQueueDelegate();
    }

    @Override
    public void setQueueDelegate(FFQueueDelegate queueDelegate) {
        // Set on the delegate without synchronizing with the worker.
        delegate.setQueueDelegate(queueDelegate);
    }

    @Override
    public FFObjectMapper getObjectMapper() {
        // Returns the delegate's mapper, not a copy made by the dispatcher.
        return delegate.getObjectMapper();
    }

//    Downstream support for real metaData records

    @Override
    public boolean haveRealMetaData(String localFfUrl) {
        // Real-metadata records live in the delegate and are keyed by the local ffUrl string.
        return delegate.haveRealMetaData(localFfUrl);
    }

    @Override
    public FFMetaData getRealMetaData(String localFfUrl) {
        // Lookup by the same local ffUrl key used by haveRealMetaData.
        return delegate.getRealMetaData(localFfUrl);
    }

    @Override
    public void addRealMetaData(String localFfUrl, FFMetaData realMetaData) {
        // Records the mapping from a local ffUrl to its real metadata on the delegate.
        delegate.addRealMetaData(localFfUrl, realMetaData);
    }

    @Override
    public void removeRealMetaData(String localFfUrl) {
        // Drops the record for that local ffUrl on the delegate.
        delegate.removeRealMetaData(localFfUrl);
    }

//    Custom HTTP headers

    @Override
    public Map<String, String> getCustomHttpHeaders() {
        // The headers map is the delegate's; nothing here copies it.
        return delegate.getCustomHttpHeaders();
    }

    @Override
    public void setCustomHttpHeaders(Map<String, String> customHttpHeaders) {
        // The map is handed to the delegate by reference.
        delegate.setCustomHttpHeaders(customHttpHeaders);
    }

    @Override
    public void setCallbackUriForScriptAuthService(String scriptAuthService, URI callbackUri) {
        // Script-auth callback, secret and token settings below act on the same delegate as any
        // script-auth login running on the worker, but from the caller's thread.
        delegate.setCallbackUriForScriptAuthService(scriptAuthService,callbackUri);
    }

    @Override
    public URI getCallbackUriForScriptAuthService(String scriptAuthService) {
        // Read directly from the delegate's script-auth settings.
        return delegate.getCallbackUriForScriptAuthService(scriptAuthService);
    }

    @Override
    public void setSecretForScriptAuthService(String scriptAuthService, String secret) {
        // Stored by service name on the delegate.
        delegate.setSecretForScriptAuthService(scriptAuthService,secret);
    }

    @Override
    public String getSecretForScriptAuthService(String scriptAuthService) {
        // Read directly, not ordered with worker tasks.
        return delegate.getSecretForScriptAuthService(scriptAuthService);
    }

    @Override
    public void setTokenForScriptAuthService(String scriptAuthService, String token) {
        // Stored by service name on the delegate, like the secret.
        delegate.setTokenForScriptAuthService(scriptAuthService,token);
    }

    @Override
    public String getTokenForScriptAuthService(String scriptAuthService) {
        // Token read directly from the delegate.
        return delegate.getTokenForScriptAuthService(scriptAuthService);
    }

    @Override
    public void setTokenAndSecretForScriptAuthService(String scriptAuthService, String token, String secret) {
        // Sets both values in a single delegate call rather than two separate setters.
        delegate.setTokenAndSecretForScriptAuthService(scriptAuthService,token,secret);
    }

    @Override
    public void clearTokenForScriptAuthService(String scriptAuthService) {
        // Clears the token on the delegate immediately, even while a script-auth task for that
        // service is pending.
        delegate.clearTokenForScriptAuthService(scriptAuthService);
    }
}
