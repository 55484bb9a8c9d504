/*
 * Declares every operation a client can ask of the back end: logins and registration, reads,
 * writes, grab bags, permissions, metadata bookkeeping and settings. Writes come in direct, queued
 * and queue-if-offline forms. ZenlaFenBaseImpl implements the parts that need no server, such as
 * metadata, the cache and queueing, and leaves the server calls to subclasses. A static field
 * holds the registered instance so other code can reach it without passing it around.
 */
package com.zenlafen.ffef;

import com.zenlafen.ffef.json.FFObjectMapper;

import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * The client API of the back end. ZenlaFenHttpImpl talks to the server over HTTP and
 * ZenlaFenDispatcher runs another instance's server calls on one worker thread. The application
 * registers its main instance with setMain().
 */
public abstract class ZenlaFen {

    public enum UserAuthDomain { LOCAL, FACEBOOK, SCRIPT }

    /**
     * Null until setMain is called; a later call replaces the instance for every caller of
     * getMain.
     */
    private static ZenlaFen main;

    public static ZenlaFen getMain() {
        return main;
    }

    public static void setMain(ZenlaFen ff) {
        main = ff;
    }

    /**
     * Each login or registration returns the session's user. ZenlaFenBaseImpl stores that user,
     * the session id and the logged-in flag, and that state can only be changed through its
     * protected setters. syncNotificationID reads the state.
     */
    public abstract FFUser login(String userName, String password) throws FFException;
    public abstract FFUser loginWithFacebookIDAndToken(String facebookID, String access_token) throws FFException;
    public abstract FFUser loginWithScriptAuthService(String scriptAuthService) throws FFException;
    public abstract FFUser loginWithScriptAuthService(String scriptAuthService, Map<String, String> credentials) throws FFException;
    public abstract FFUser registerUser(FFUser user, String password) throws FFException;
    public abstract FFUser registerUserWithFacebookToken(FFUser user, String access_token) throws FFException;
    public abstract FFUser registerWithScriptAuthService(String scriptAuthService) throws FFException;
    public abstract FFUser registerWithScriptAuthService(String scriptAuthService, Map<String, String> credentials) throws FFException;
    public abstract void logout() throws FFException;
    public abstract URI authUriForScriptAuthService(String scriptAuthService) throws FFException;
    public abstract void retrieveAccessTokenForScriptAuthService(String scriptAuthService, URI callbackUriWithVerifier) throws FFException;
    public abstract void setPermission(Object obj, List<FFUser> readUsers, List<FFUserGroup> readGroups, List<FFUser> writeUsers, List<FFUserGroup> writeGroups) throws FFException;
    public abstract void setDefaultPermission(Object obj) throws FFException;
    /**
     * getObjFromUri and refreshObj in ZenlaFenBaseImpl are built on this and need exactly one
     * element from it.
     */
    public abstract <T> List<T> getArrayFromUri(String uri) throws FFException;
    public abstract <T> T getObjFromUri(String uri) throws FFException;
    /**
     * Looks the object up by the ffUrl in its metadata, so an object without metadata fails before
     * any request is made.
     */
    public abstract <T> T refreshObj(T obj) throws FFException;
    /**
     * Each write has three forms. The direct call throws FFException on failure. The queue... form
     * only enqueues and returns the operation. The ...OrQueueIfOffline form returns null when the
     * direct call works, and returns the queued operation when the server cannot be reached.
     */
    public abstract <T> T createObjAtUri(T obj, String uri) throws FFException;
    public abstract FFQueuedOperation createObjAtUriOrQueueIfOffline(Object obj, String uri) throws FFException;
    public abstract List postObjToExtension(Object obj, String extensionUri) throws FFException;
    public abstract FFQueuedOperation postObjToExtensionOrQueueIfOffline(Object obj, String extensionUri) throws FFException;
    public abstract <T> T updateObj(T obj) throws FFException;
    public abstract FFQueuedOperation updateObjOrQueueIfOffline(Object obj) throws FFException;
    public abstract void updateBlob(byte[] data, String mimeType, Object parentObj, String fieldName) throws FFException;
    public abstract FFQueuedOperation updateBlobOrQueueIfOffline(byte[] data, String mimeType, Object parentObj, String fieldName) throws FFException;
    public abstract <T> void deleteObj(T obj) throws FFException;
    public abstract FFQueuedOperation deleteObjOrQueueIfOffline(Object obj) throws FFException;
    public abstract <T> List<T> grabBagGetAll(Object parentObj, String gbName) throws FFException;
    public abstract <T> List<T> grabBagGetAllForQuery(Object parentObj, String gbName, String query) throws FFException;
    public abstract void grabBagAdd(Object item, Object parentObj, String gbName) throws FFException;
    public abstract void grabBagRemove(Object item, Object parentObj, String gbName) throws FFException;
    public abstract void loadRefsForObj(Object obj) throws FFException;
    public abstract void loadBlobsForObj(Object obj) throws FFException;
    /**
     * Defaults in ZenlaFenBaseImpl: auto-loading of refs and blobs is on, and offline simulation
     * is off.
     */
    public abstract boolean isAutoLoadRefs();
    public abstract void setAutoLoadRefs(boolean b);
    public abstract boolean isAutoLoadBlobs();
    public abstract void setAutoLoadBlobs(boolean b);
    public abstract boolean isSimulatingOffline();
    public abstract void setSimulatingOffline(boolean b);
    public abstract FFQueuedOperation queueCreateObjAtUri(Object obj, String uri) throws FFException;
    public abstract FFQueuedOperation queuePostObjToExtension(Object obj, String extensionUri) throws FFException;
    public abstract FFQueuedOperation queueUpdateObj(Object obj) throws FFException;
    public abstract FFQueuedOperation queueUpdateBlob(byte[] data, String mimeType, Object parentObj, String fieldName) throws FFException;
    public abstract FFQueuedOperation queueDeleteObj(Object obj) throws FFException;
    /**
     * The live queue in replay order; ZenlaFenBaseImpl hands back an unmodifiable view of the
     * queue manager's list.
     */
    public abstract List<FFQueuedOperation> getQueuedOperations();
    /**
     * Removes the operation from local storage and memory, then calls the queue delegate; replay
     * takes the same path after it finishes an operation.
     */
    public abstract void dequeue(FFQueuedOperation op);
    public abstract URI getBaseUri();
    public abstract URI getSslUri();
    public abstract FFUser getLoggedInUser();
    public abstract String getLoggedInSessionId();
    public abstract boolean isLoggedIn();
    /**
     * Lookup is by object identity, not equals(); the result is null when the object was never
     * registered or was forgotten.
     */
    public abstract FFMetaData getMetaDataForObj(Object obj);
    public abstract FFMetaData getMetaDataOrThrowException(Object obj) throws FFException;
    public abstract void setMetaDataForObj(FFMetaData metaData, Object obj);
    /**
     * Drops the metadata, and also the cache entry if the cache holds this very object under its
     * ffUrl.
     */
    public abstract void forgetObj(Object obj);
    /**
     * Defaults to 30000 ms in ZenlaFenBaseImpl.
     */
    public abstract int getTimeoutInMilliseconds();
    public abstract void setTimeoutInMilliseconds(int timeout);
    public abstract boolean isDebug();
    public abstract void setDebug(boolean debug);
    public abstract void simulateRestart();
    public abstract void setSimulateHttpFailureForNextCalls(int simulateHttpFailureForNextCalls);
    public abstract int getSimulateHttpFailureForNextCalls();
    /**
     * Its operationCompleted is called each time an operation leaves the queue, whether it
     * succeeded or ran out of allowed failures.
     */
    public abstract FFQueueDelegate getQueueDelegate();
    public abstract void setQueueDelegate(FFQueueDelegate queueDelegate);
    public abstract FFObjectMapper getObjectMapper();
    /**
     * Keyed by the local ffUrl an object got while offline. Replay stores the server's metadata
     * here once the queued create succeeds. Later queued operations on that object switch to this
     * metadata first.
     */
    public abstract boolean haveRealMetaData(String localFfUrl);
    public abstract FFMetaData getRealMetaData(String localFfUrl);
    public abstract void addRealMetaData(String localFfUrl, FFMetaData realMetaData);
    public abstract void removeRealMetaData(String localFfUrl);
    public abstract Map<String, String> getCustomHttpHeaders();
    public abstract void setCustomHttpHeaders(Map<String, String> customHttpHeaders);
    public abstract void setCallbackUriForScriptAuthService(String scriptAuthService, URI callbackUri);
    public abstract URI getCallbackUriForScriptAuthService(String scriptAuthService);
    public abstract void setSecretForScriptAuthService(String scriptAuthService, String secret);
    public abstract String getSecretForScriptAuthService(String scriptAuthService);
    public abstract void setTokenForScriptAuthService(String scriptAuthService, String token);
    public abstract String getTokenForScriptAuthService(String scriptAuthService);
    public abstract void setTokenAndSecretForScriptAuthService(String scriptAuthService, String token, String secret);
    public abstract void clearTokenForScriptAuthService(String scriptAuthService);
}
