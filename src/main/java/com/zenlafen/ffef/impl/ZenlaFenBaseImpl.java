/*
 * Implements the non-network half of ZenlaFen and leaves each server call abstract. Login state
 * can only be changed through protected setters. Objects are tied to their FFMetaData in an
 * identity map and to their ffUrl in a cache, and the real metadata of offline-created objects is
 * kept under their local ffUrl. The queue methods build an FFQueuedOperation and hand it to the
 * FFQueueManager, which must be set with setQueueManager before any of them, getQueuedOperations,
 * dequeue or runQueueManager is called. The ...OrQueueIfOffline methods try the direct call first,
 * and queue only when the FFException has no HTTP status.
 */
package com.zenlafen.ffef.impl;

import com.zenlafen.ffef.FFException;
import com.zenlafen.ffef.FFMetaData;
import com.zenlafen.ffef.FFNotificationID;
import com.zenlafen.ffef.FFQueueDelegate;
import com.zenlafen.ffef.FFQueuedOperation;
import com.zenlafen.ffef.FFUser;
import com.zenlafen.ffef.ZenlaFen;
import com.zenlafen.ffef.json.FFObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds everything of a ZenlaFen instance that is not HTTP: settings, login state, the metadata
 * and cache of the objects it has seen, and the offline queue. Metadata is kept by object
 * identity, since objects may be Maps whose equals() changes as they fill.
 */
public abstract class ZenlaFenBaseImpl extends ZenlaFen {

    private URI baseUri;
    private URI sslUri;
    private FFObjectMapper objectMapper = new FFObjectMapper(this);

    /**
     * Defaults: no debug output, automatic loading of refs and blobs on, no simulated offline
     * mode, and a 30000 ms timeout.
     */
    private boolean debug = false;
    private boolean autoLoadRefs = true;
    private boolean autoLoadBlobs = true;
    private boolean simulatingOffline = false;
    private int timeoutInMilliseconds = 30000;
    private FFQueueDelegate queueDelegate;

    private boolean loggedIn = false;
    private FFUser loggedInUser;
    private String loggedInSessionId;

    /**
     * Synchronized because the queue manager's thread reads and replaces metadata in replay while
     * the application does the same.
     */
    private Map<Object, FFMetaData> metaData = Collections.synchronizedMap(new IdentityHashMap<Object, FFMetaData>());
    /**
     * Maps an ffUrl to an object; it is concurrent so that putIfAbsent in addToCache is atomic.
     */
    private ConcurrentHashMap<String, Object> cache = new ConcurrentHashMap<String, Object>();
    /**
     * Filled when a queued create of an object with local metadata is replayed. For example, an
     * object created offline as LOCAL/abc is then created on the server, and its new metadata is
     * stored under LOCAL/abc. A queued update of the same object later swaps that metadata in
     * before updateObj runs.
     */
    private Map<String, FFMetaData> realMetaData = new ConcurrentHashMap<String, FFMetaData>();

    /**
     * Null until setQueueManager is called; every queue method dereferences it.
     */
    private FFQueueManager queueManager;
    private FFNotificationID notificationID;

    public ZenlaFenBaseImpl(URI baseUri, URI sslUri) {
        this.baseUri = baseUri;
        this.sslUri = sslUri;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Settings
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public URI getBaseUri() {
        return baseUri;
    }

    @Override
    public URI getSslUri() {
        return sslUri;
    }

    @Override
    public FFObjectMapper getObjectMapper() {
        return objectMapper;
    }

    @Override
    public boolean isDebug() {
        return debug;
    }

    @Override
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    @Override
    public boolean isAutoLoadRefs() {
        return autoLoadRefs;
    }

    @Override
    public void setAutoLoadRefs(boolean b) {
        autoLoadRefs = b;
    }

    @Override
    public boolean isAutoLoadBlobs() {
        return autoLoadBlobs;
    }

    @Override
    public void setAutoLoadBlobs(boolean b) {
        autoLoadBlobs = b;
    }

    @Override
    public boolean isSimulatingOffline() {
        return simulatingOffline;
    }

    @Override
    public void setSimulatingOffline(boolean b) {
        simulatingOffline = b;
    }

    @Override
    public int getTimeoutInMilliseconds() {
        return timeoutInMilliseconds;
    }

    @Override
    public void setTimeoutInMilliseconds(int timeout) {
        timeoutInMilliseconds = timeout;
    }

    @Override
    public FFQueueDelegate getQueueDelegate() {
        return queueDelegate;
    }

    @Override
    public void setQueueDelegate(FFQueueDelegate queueDelegate) {
        this.queueDelegate = queueDelegate;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Login state
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean isLoggedIn() {
        return loggedIn;
    }

    protected void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    @Override
    public FFUser getLoggedInUser() {
        return loggedInUser;
    }

    protected void setLoggedInUser(FFUser loggedInUser) {
        this.loggedInUser = loggedInUser;
    }

    @Override
    public String getLoggedInSessionId() {
        return loggedInSessionId;
    }

    protected void setLoggedInSessionId(String loggedInSessionId) {
        this.loggedInSessionId = loggedInSessionId;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Object metadata and cache
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public FFMetaData getMetaDataForObj(Object obj) {
        // Null when the object has no metadata; an equal but distinct Map finds nothing.
        return metaData.get(obj);
    }

    @Override
    public FFMetaData getMetaDataOrThrowException(Object obj) throws FFException {
        // Null is rejected first, so the two messages tell a null object apart from an
        // unregistered one.
        if (obj == null) {
            throw new FFException("Object is null");
        }
        FFMetaData ffmd = getMetaDataForObj(obj);
        if (ffmd == null) {
            throw new FFException("No metadata found for object " + obj);
        }
        return ffmd;
    }

    @Override
    public void setMetaDataForObj(FFMetaData ffmd, Object obj) {
        // Replaces any earlier metadata held for the same instance.
        metaData.put(obj, ffmd);
    }

    public Object getFromCache(String ffUrl) {
        // Null when nothing is cached under that ffUrl.
        return cache.get(ffUrl);
    }

    //Adds the object under its ffUrl, unless the cache already holds one
    public void addToCache(String ffUrl, Object obj) {
        // The first object stored for an ffUrl stays, even when a later load produces another
        // instance.
        cache.putIfAbsent(ffUrl, obj);
    }

    @Override
    public void forgetObj(Object obj) {
        FFMetaData ffmd = metaData.remove(obj);
        // The entry is removed only if it is this very instance, so forgetting one copy of an
        // object leaves another instance cached under the same ffUrl.
        if (ffmd != null && ffmd.getFfUrl() != null && cache.get(ffmd.getFfUrl()) == obj) {
            cache.remove(ffmd.getFfUrl());
        }
    }

    public void forgetAllObjs() {
        // Afterwards getMetaDataOrThrowException fails for every object held so far, until the
        // object is registered again; realMetaData is left as it is.
        metaData.clear();
        cache.clear();
    }

    //Real metadata of objects first created offline, keyed by their LOCAL/<guid> ffUrl
    @Override
    public boolean haveRealMetaData(String localFfUrl) {
        // Keyed by string, not by object, so forgetObj does not remove entries here.
        return realMetaData.containsKey(localFfUrl);
    }

    @Override
    public FFMetaData getRealMetaData(String localFfUrl) {
        return realMetaData.get(localFfUrl);
    }

    @Override
    public void addRealMetaData(String localFfUrl, FFMetaData ffmd) {
        // A second entry for the same local ffUrl replaces the first.
        realMetaData.put(localFfUrl, ffmd);
    }

    @Override
    public void removeRealMetaData(String localFfUrl) {
        realMetaData.remove(localFfUrl);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Reads built on getArrayFromUri
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public <T> T getObjFromUri(String uri) throws FFException {
        List<T> list = getArrayFromUri(uri);
        // Both an empty result and several results throw; for example, two elements give the
        // message ending in "actually retrieved 2".
        if (list.size() != 1) {
            throw new FFException("getObjFromUrl should always return one and only one object - actually retrieved " + list.size());
        }
        return list.get(0);
    }

    @Override
    public <T> T refreshObj(T obj) throws FFException {
        // Throws before any request when obj has no metadata, then reads the object again from its
        // ffUrl.
        return getObjFromUri(getMetaDataOrThrowException(obj).getFfUrl());
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Utilities
    ////////////////////////////////////////////////////////////////////////////////

    //The guids of the users or groups in the list; a null list gives an empty list
    protected List<String> getGuids(List<?> list) throws FFException {
        List<String> guids = new ArrayList<String>();
        if (list != null) {
            for (Object obj : list) {
                // One entry without metadata makes the whole call throw, so no partial list is
                // returned.
                guids.add(getMetaDataOrThrowException(obj).getGuid());
            }
        }
        return guids;
    }

    public String convertStreamToString(InputStream is) throws IOException {
        // Reads to the end of the stream and decodes the bytes as UTF-8; the stream is not closed
        // here.
        return new String(is.readAllBytes(), StandardCharsets.UTF_8);
    }

    //Replaces spaces with %20 and puts /ff/<kind> in front of a uri that does not start with /ff/,
    // e.g. /Events -> /ff/resources/Events
    protected String prefixUrlAndReplaceSpaces(String uri, String kind) {
        // Only spaces are encoded. For example, ("My Events", "resources") becomes /My%20Events
        // and then /ff/resources/My%20Events, while /ff/ext/x comes back unchanged.
        String url = uri.replace(" ", "%20");
        if (url.startsWith("/ff/")) {
            return url;
        }
        if (!url.startsWith("/")) {
            url = "/" + url;
        }
        return "/ff/" + kind + url;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Notification id
    ////////////////////////////////////////////////////////////////////////////////

    public void setNotificationID(FFNotificationID notificationID) {
        // Only stored here; syncNotificationID sends it to the server.
        this.notificationID = notificationID;
    }

    //Creates the device's notification id on the server for the logged-in user, or updates it once it has their metadata
    protected void syncNotificationID() throws FFException {
        // With no id set or no login there is nothing to sync, and the call returns without error.
        if (notificationID == null || !isLoggedIn()) {
            return;
        }
        FFMetaData ffmd = getMetaDataForObj(notificationID);
        // Metadata created by another user, as after a different user logs in, leads to a new id
        // object for the current user instead of an update.
        if (ffmd == null || !getLoggedInUser().getGuid().equals(ffmd.getCreatedBy())) {
            createObjAtUri(notificationID, "/FFNotificationID");
        } else {
            updateObj(notificationID);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Offline queue
    ////////////////////////////////////////////////////////////////////////////////

    public FFQueueManager getQueueManager() {
        return queueManager;
    }

    public void setQueueManager(FFQueueManager queueManager) {
        // Must be called before runQueueManager and before any queue method.
        this.queueManager = queueManager;
    }

    //Runs the queue manager on a daemon thread, so that it does not keep the program alive
    public void runQueueManager() {
        // Each call starts another thread, and the manager must already be set.
        Thread thread = new Thread(queueManager, "FFQueueManager");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public List<FFQueuedOperation> getQueuedOperations() {
        return queueManager.getQueuedOperations();
    }

    @Override
    public void dequeue(FFQueuedOperation op) {
        // Goes through the manager, so the local store, the in-memory list and the delegate all
        // see the removal.
        queueManager.dequeue(op);
    }

    private FFQueuedOperation enqueue(FFQueuedOperation op) {
        queueManager.enqueue(op);
        // Returns the same instance so the caller can keep it and later pass it to dequeue.
        return op;
    }

    @Override
    public FFQueuedOperation queueCreateObjAtUri(Object obj, String uri) throws FFException {
        return enqueue(new FFQueuedOperation(FFQueuedOperation.QueuedMethod.CREATE_OBJ, obj, uri));
    }

    @Override
    public FFQueuedOperation queuePostObjToExtension(Object obj, String extensionUri) throws FFException {
        return enqueue(new FFQueuedOperation(FFQueuedOperation.QueuedMethod.POST_OBJ, obj, extensionUri));
    }

    @Override
    public FFQueuedOperation queueUpdateObj(Object obj) throws FFException {
        // The uri stays null because replay updates the object through its own metadata.
        return enqueue(new FFQueuedOperation(FFQueuedOperation.QueuedMethod.UPDATE_OBJ, obj, null));
    }

    @Override
    public FFQueuedOperation queueUpdateBlob(byte[] data, String mimeType, Object parentObj, String fieldName) throws FFException {
        FFQueuedOperation op = new FFQueuedOperation(FFQueuedOperation.QueuedMethod.UPDATE_BLOB, parentObj, null);
        // The blob, mime type and member name are kept on the operation so that replay can repeat
        // updateBlob with the same arguments.
        op.setQueuedBlob(data);
        op.setQueuedMimeType(mimeType);
        op.setQueuedMemberName(fieldName);
        return enqueue(op);
    }

    @Override
    public FFQueuedOperation queueDeleteObj(Object obj) throws FFException {
        return enqueue(new FFQueuedOperation(FFQueuedOperation.QueuedMethod.DELETE_OBJ, obj, null));
    }

    //Each ...OrQueueIfOffline method makes the direct call and returns null; when the server cannot
    // be reached (a status code of 0 or less) it queues the operation instead and returns it.

    @Override
    public FFQueuedOperation createObjAtUriOrQueueIfOffline(Object obj, String uri) throws FFException {
        try {
            createObjAtUri(obj, uri);
            return null;
        } catch (FFException e) {
            // An answered failure, such as a 404, is rethrown to the caller; only a failure
            // without a status reaches the queue call below.
            throwUnlessOffline(e);
            return queueCreateObjAtUri(obj, uri);
        }
    }

    @Override
    public FFQueuedOperation postObjToExtensionOrQueueIfOffline(Object obj, String extensionUri) throws FFException {
        try {
            postObjToExtension(obj, extensionUri);
            return null;
        } catch (FFException e) {
            throwUnlessOffline(e);
            return queuePostObjToExtension(obj, extensionUri);
        }
    }

    @Override
    public FFQueuedOperation updateObjOrQueueIfOffline(Object obj) throws FFException {
        try {
            updateObj(obj);
            return null;
        } catch (FFException e) {
            throwUnlessOffline(e);
            return queueUpdateObj(obj);
        }
    }

    @Override
    public FFQueuedOperation updateBlobOrQueueIfOffline(byte[] data, String mimeType, Object parentObj, String fieldName) throws FFException {
        try {
            updateBlob(data, mimeType, parentObj, fieldName);
            return null;
        } catch (FFException e) {
            throwUnlessOffline(e);
            return queueUpdateBlob(data, mimeType, parentObj, fieldName);
        }
    }

    @Override
    public FFQueuedOperation deleteObjOrQueueIfOffline(Object obj) throws FFException {
        try {
            deleteObj(obj);
            return null;
        } catch (FFException e) {
            throwUnlessOffline(e);
            return queueDeleteObj(obj);
        }
    }

    private static void throwUnlessOffline(FFException e) throws FFException {
        // Any FFException built without a status code keeps -1 and is treated as offline here.
        if (e.getHttpStatusCode() > 0) {
            throw e;
        }
    }
}
