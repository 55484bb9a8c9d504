/*
 * Builds and sends one write to the ZenlaFen HTTP backend: object create, extension post, update,
 * delete, blob upload and delete, grab-bag add and remove, and permission changes. A caller
 * creates the request and may adjust the session, the user and the cache and offline flags. It
 * then calls one prepare method, which fixes the payload, target URL and operation, and finally
 * calls execute once. execute sends the call through the ZenlaFenHttpImpl instance. If that call
 * throws FFOfflineException and queueing is on, execute instead hands an FFQueuedOperation to the
 * offline queue manager. After a live success it uploads the blobs held back at create time,
 * updates local storage and returns an FFHttpWriteResponse.
 */
package com.zenlafen.ffef.impl;

import com.zenlafen.ffef.FFException;
import com.zenlafen.ffef.FFMetaData;
import com.zenlafen.ffef.FFQueuedOperation;
import com.zenlafen.ffef.FFQueuedOperation.QueuedMethod;
import com.zenlafen.ffef.FFUser;
import com.zenlafen.ffef.FFUserGroup;
import com.zenlafen.ffef.FFWriteRequest;
import com.zenlafen.ffef.FFWriteResponse;
import com.zenlafen.ffef.impl.ZenlaFenBaseImpl.ExtensionOrResources;
import com.zenlafen.ffef.impl.ZenlaFenHttpImpl.FFResponseHolder;
import com.zenlafen.ffef.impl.ZenlaFenHttpImpl.HttpMethod;
import com.zenlafen.ffef.json.FFBeanSerializer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static com.zenlafen.ffef.impl.ZenlaFenBaseImpl.getURL;

public class FFHttpWriteRequest implements FFWriteRequest {

    private ZenlaFenHttpImpl ff;
    /**
     * Both flags start off, but the constructor replaces them with the instance defaults.
     */
    private boolean storeToCacheWhenComplete = false;
    private boolean queueWhenOffline = false;
    private String sessionId;
    private String userGuid;
    
    /**
     * Request body as bytes. Object and permission writes turn it back into a String with the
     * platform default charset, matching the getBytes calls that made it. It is null for deletes.
     */
    private byte[] payload = null;
    /**
     * Null until a prepare method runs. Most prepare methods refuse to run once it is set, so one
     * request carries one operation.
     */
    private URL url = null;
    /**
     * Set by execute before any network call, so a request that failed cannot be sent again.
     */
    private boolean sent = false;
    /**
     * The object written, or the one owning the blob. It is null for grab-bag and permission
     * operations, so their responses return no object.
     */
    private Object obj;
    /**
     * Kept only so an offline grab-bag operation can be queued; the live call uses payload and
     * url.
     */
    private FFQueuedOperation.GrabBagData grabBagData;
    private String blobMimeType = null;
    private String blobMemberName = null;
    /**
     * The blob's own URL: the object URL plus "/" and the field name. Live blob calls and cache
     * keys use it, while offline blob operations queue the object URL and the field name.
     */
    private URL blobUrl = null;

    private FFHttpWriteResponse response = null;

    /**
     * The prepared operation; it drives every switch in execute and is what gets queued offline.
     */
    QueuedMethod ffMethod = null;
    /**
     * HTTP verb for the live call. Both grab-bag operations use POST, and the add or remove choice
     * travels in the payload.
     */
    HttpMethod httpMethod = null;

    /**
     * Defaults come from the ZenlaFen instance, as do the session and user logged in at
     * construction time. A later login does not change this request unless
     * setSessionId/setUserGuid are called. Throws if the default turns caching on and no local
     * storage is configured.
     */
    public FFHttpWriteRequest(ZenlaFenHttpImpl ff) throws FFNoLocalStorageException {
        this.ff = ff;
        setQueueWhenOffline(ff.isDefaultQueueWhenOffline());
        setStoreToCacheWhenComplete(ff.isDefaultStoreToCacheWhenComplete());
        setSessionId(ff.getLoggedInSessionId());
        setUserGuid(ff.getLoggedInUserGuid());
    }

    @Override
    public FFWriteResponse execute() throws FFException {
        if (sent) throw new IllegalStateException("Request has already been sent");
        if (url == null) throw new IllegalStateException("Request cannot yet be sent, no target URI");
        // Every operation except POST_OBJ needs both a session id and a user guid, so extension
        // posts may go out with neither.
        if ((ffMethod != QueuedMethod.POST_OBJ) && ((sessionId == null) || (userGuid == null))) {
            throw new FFNotLoggedInException("Not logged in - cannot " + ffMethod + " at " + url.toString());
        }
        // Marked before the call, so neither a success nor an exception allows a second send.
        sent = true;

        FFResponseHolder ffrh = null;
        HttpURLConnection hc = null;

        // Stays null unless the write is queued, so a live response reports no queued operation.
        FFQueuedOperation op = null;
        try {
            switch (ffMethod) {
                case CREATE_OBJ:
                case POST_OBJ:
                case UPDATE_OBJ:
                case GRABBAG_ADD:
                case GRABBAG_REMOVE:
                    // These operations all send the payload string as the body to url, and the
                    // response holder also gets obj, which is null for grab-bag operations.
                    hc = getFF().invokeHttpRequest(sessionId, userGuid, httpMethod.toString(), url, new String(payload));
                    ffrh = new FFResponseHolder(getFF(), hc, true, null, obj);
                    break;
                case DELETE_OBJ:     hc = getFF().invokeHttpRequest(sessionId, userGuid, httpMethod.toString(), url, null);
                    ffrh = new FFResponseHolder(getFF(), hc, true);
                    // The instance forgets the object only after the delete call returned without
                    // throwing.
                    getFF().forgetObj(obj);
                    break;
                // Blob uploads go to blobUrl with the caller's MIME type through a dedicated
                // upload call.
                case UPDATE_BLOB: hc = getFF().invokeHttpRequestPutBlob(sessionId, userGuid, blobUrl, payload, blobMimeType);
                    ffrh = new FFResponseHolder(getFF(), hc, true);
                    break;
                case DELETE_BLOB: hc = getFF().invokeHttpRequest(sessionId, userGuid, httpMethod.toString(), blobUrl, null);
                    ffrh = new FFResponseHolder(getFF(), hc, true);
                    break;
                case SET_PERMISSION:
                case SET_DEFAULT_PERMISSION:
                    // permissions are set against the object's URL with /ffACL appended
                    String permissionUrlString = url.toString() + "/ffACL";
                    URL permissionUrl;

                    try {
                        permissionUrl = new URL(permissionUrlString);
                    } catch (MalformedURLException e) {
                        throw new FFException("Failed to construct valid URL from " + permissionUrlString);
                    }

                    hc = getFF().invokeHttpRequest(sessionId, userGuid, httpMethod.toString(), permissionUrl, new String(payload));
                    ffrh = new FFResponseHolder(getFF(), hc, true);
                    break;
                default: throw new RuntimeException(ffMethod + " not implemented");
                    
            }
        } catch (FFOfflineException e) {
            // Only FFOfflineException is caught here. Any other failure propagates with the
            // request already marked as sent.
            if (!isQueueWhenOffline()) {
                // just rethrow on to the caller
                throw e;
            }

            switch (ffMethod) {
                case CREATE_OBJ:
                case POST_OBJ:
                case UPDATE_OBJ:
                    // Each queued entry carries the instance's SSL URI and the session and user in
                    // force at execute time, together with the object and its URL.
                    op = new FFQueuedOperation(getFF().getSslUri().toString(), sessionId, userGuid, ffMethod, obj, url.toString());
                    break;
                case GRABBAG_ADD:
                case GRABBAG_REMOVE:
                    op = new FFQueuedOperation(getFF().getSslUri().toString(), sessionId, userGuid, ffMethod, grabBagData);
                    break;
                case DELETE_OBJ:
                    op = new FFQueuedOperation(getFF().getSslUri().toString(), sessionId, userGuid, ffMethod, obj, url.toString());
                    break;
                case UPDATE_BLOB:
                    // Blob operations queue the object URL and the field name, not blobUrl.
                    op = new FFQueuedOperation(getFF().getSslUri().toString(), sessionId, userGuid, ffMethod, obj, url.toString(), payload, blobMimeType, blobMemberName);
                    break;
                case DELETE_BLOB:
                    op = new FFQueuedOperation(getFF().getSslUri().toString(), sessionId, userGuid, ffMethod, obj, url.toString(), blobMemberName);
                    break;
                case SET_PERMISSION:
                case SET_DEFAULT_PERMISSION:
                    // The permission data holds the object URL without /ffACL and the payload as a
                    // string.
                    op = new FFQueuedOperation(getFF().getSslUri().toString(), sessionId, userGuid, ffMethod,
                                               new FFQueuedOperation.PermissionData(url.toString(), new String(payload)));
                    break;
                default: throw new RuntimeException(ffMethod + " queueWhenOffline not implemented");
                    
            }

            // A queued write returns at once: no pending blobs are uploaded, local storage is not
            // touched, and the response carries no objects.
            getFF().getOfflineQueueManager().enqueue(op);
            response = new FFHttpWriteResponse(this, obj, op, null, "Offline: Operation has been queued");
            return response;
        }

        // Live success: the response takes the objects and the status message from the response
        // holder.
        response = new FFHttpWriteResponse(this, obj, op, ffrh.getObjs(), ffrh.getStatusMessage());

        switch (ffMethod) {
            case CREATE_OBJ: {
                // the object now exists on the server - deal with any pending blobs now
                HashMap<String, byte[]> pendingBlobs = FFBeanSerializer.getPendingBlobs(obj);
                if (pendingBlobs != null) {
                    for (String blobFieldName : pendingBlobs.keySet()) {
                        byte[] blob = pendingBlobs.get(blobFieldName);
                        // Each blob goes out as its own synchronous UPDATE_BLOB request, typed
                        // application/octet-stream, with this request's session, user and caching
                        // flag. queueWhenOffline is not copied from this request. A failing blob
                        // upload throws out of execute after the object itself was created.
                        getFF().newWriteRequest()
                                .prepareUpdateBlob(blob, "application/octet-stream", obj, blobFieldName)
                                .setUserGuid(getUserGuid())
                                .setSessionId(getSessionId())
                                .setStoreToCacheWhenComplete(isStoreToCacheWhenComplete())
                                .execute();
                    }
                }
                break;
            }
            case POST_OBJ:
            case UPDATE_OBJ:
            case GRABBAG_ADD:
            case GRABBAG_REMOVE:
            case DELETE_OBJ:
            case UPDATE_BLOB:
            case DELETE_BLOB:
            case SET_PERMISSION:
            case SET_DEFAULT_PERMISSION:
                break;
            default: throw new RuntimeException(ffMethod + " not implemented");
        }
        // Only the four cases below touch the cache. POST_OBJ, grab-bag and permission writes
        // leave it as it is even with the flag on.
        if (isStoreToCacheWhenComplete()) {
            String cacheKey, tag;
            switch (ffMethod) {
                case CREATE_OBJ:
                case UPDATE_OBJ:
                    // The key and the tag are both the object's resources URL from its metadata.
                    // The value is the raw response JSON, so the cache holds what the server
                    // returned rather than what was sent.
                    cacheKey = getURL(getFF(), getFF().getMetaDataOrThrowException(obj).getFfUrl(), ExtensionOrResources.resources).toString();
                    tag = cacheKey;
                    getFF().getLocalStorage().storeDataToCache(ffrh.getResponseJson().getBytes(), cacheKey, tag, userGuid);
                    break;
                case DELETE_OBJ:
                    // Removes the entry under the request URL, which a delete resolves against
                    // resources, as create and update do for their key.
                    cacheKey = url.toString();
                    getFF().getLocalStorage().removeDataFromCache(cacheKey, userGuid);
                    break;
                case UPDATE_BLOB:
                    cacheKey = blobUrl.toString();
                    // Blob bytes are cached under the blob URL but tagged with the URL of the
                    // owner's metadata reference for that field.
                    tag = getFF().getMetaDataOrThrowException(obj).findRef(blobMemberName).getUrl();
                    getFF().getLocalStorage().storeDataToCache(payload, cacheKey, tag, userGuid);
                    break;
                case DELETE_BLOB:
                    cacheKey = blobUrl.toString();
                    getFF().getLocalStorage().removeDataFromCache(cacheKey, userGuid);
                    break;
            }
        }
        return response;
    }

    /**
     * @return the ff
     */
    @Override
    public ZenlaFenHttpImpl getFF() {
        return ff;
    }

    /**
     * @return the storeToCacheWhenComplete
     */
    @Override
    public boolean isStoreToCacheWhenComplete() {
        return storeToCacheWhenComplete;
    }

    /**
     * @param b the storeToCacheWhenComplete to set
     */
    @Override
    public FFWriteRequest setStoreToCacheWhenComplete(boolean b) throws FFNoLocalStorageException {
        // Only turning caching on needs local storage; turning it off always succeeds.
        if (b && getFF().getLocalStorage() == null) throw new FFNoLocalStorageException("Local storage not configured");
        this.storeToCacheWhenComplete = b;
        return this;
    }

    /**
     * @return the queueWhenOffline
     */
    @Override
    public boolean isQueueWhenOffline() {
        return queueWhenOffline;
    }

    /**
     * @param b the queueWhenOffline to set
     */
    @Override
    public FFWriteRequest setQueueWhenOffline(boolean b) {
        this.queueWhenOffline = b;
        return this;
    }

    /**
     * @return the sessionId
     */
    @Override
    public String getSessionId() {
        return sessionId;
    }

    /**
     * @param sessionId the sessionId to set
     */
    @Override
    public FFWriteRequest setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    /**
     * @return the userGuid
     */
    @Override
    public String getUserGuid() {
        return userGuid;
    }

    /**
     * @param userGuid the userGuid to set
     */
    @Override
    public FFWriteRequest setUserGuid(String userGuid) {
        this.userGuid = userGuid;
        return this;
    }

    @Override
    public FFWriteRequest prepareCreateObjAtUri(Object obj, String collectionUri) throws FFException {
        if (this.url != null) throw new IllegalStateException("Request already has a target URL");
        try {
            // Serializing comes before the URL is set, so a serialization failure leaves url null
            // and the request can still be prepared.
            this.payload = getFF().serializeObj(obj).getBytes();
        } catch (IOException e) {
            throw new FFException("prepareCreateObj: IO exception while serializing object: " + e.getMessage(), e);
        }
        this.obj = obj;
        this.ffMethod = QueuedMethod.CREATE_OBJ;
        this.httpMethod = HttpMethod.POST;
        // Pending blobs from serialization are left for execute to upload once the object exists.
        setUrlFromUrlString(collectionUri, ExtensionOrResources.resources);
        return this;
    }

    @Override
    public FFWriteRequest preparePostObjToExtension(Object obj, String extensionUri) throws FFException {
        if (this.url != null) throw new IllegalStateException("Request already has a target URL");
        try {
            this.payload = getFF().serializeObj(obj).getBytes();
        } catch (IOException e) {
            throw new FFException("preparePostObjToExtension: IO exception while serializing object: " + e.getMessage(), e);
        }
        // Blobs are not sent with this request: let go of those the serializer held back
        FFBeanSerializer.getPendingBlobs(obj);
        this.obj = obj;
        this.ffMethod = QueuedMethod.POST_OBJ;
        this.httpMethod = HttpMethod.POST;
        // Extension posts resolve against ext rather than resources.
        setUrlFromUrlString(extensionUri, ExtensionOrResources.ext);
        return this;
    }

    @Override
    public FFWriteRequest prepareUpdateObj(Object obj) throws FFException {
        // The object's URL comes from the instance's metadata, so an object without metadata fails
        // here.
        String ffUrl = getFF().ffUrlForObj(obj);
        if (ffUrl == null) {
            throw new FFException("This ZenlaFen instance has no metadata for this object");
        }
        return prepareUpdateObjAtUri(obj, ffUrl);
    }

    @Override
    public FFWriteRequest prepareUpdateObjAtUri(Object obj, String ffUrl) throws FFException {
        if (ffUrl == null) {
            throw new FFException("ffUrl parameter may not be null");
        }
        if (this.url != null) throw new IllegalStateException("Request already has a target URL");
        try {
            this.payload = getFF().serializeObj(obj).getBytes();
        } catch (IOException e) {
            throw new FFException("prepareUpdateObj: IO exception while serializing object: " + e.getMessage(), e);
        }
        // Blobs are not sent with this request: let go of those the serializer held back
        FFBeanSerializer.getPendingBlobs(obj);
        this.obj = obj;
        this.ffMethod = QueuedMethod.UPDATE_OBJ;
        this.httpMethod = HttpMethod.PUT;
        setUrlFromUrlString(ffUrl, ExtensionOrResources.resources);
        return this;
    }

    @Override
    public FFWriteRequest prepareDeleteObj(Object obj) throws FFException {
        String ffUrl = getFF().ffUrlForObj(obj);
        // obj is kept so execute can have the instance forget it after the delete. The AtUri form
        // does not set it.
        this.obj = obj;
        return prepareDeleteObjAtUri(ffUrl);
    }

    @Override
    public FFWriteRequest prepareDeleteObjAtUri(String ffUrl) throws FFException {
        if (this.url != null) throw new IllegalStateException("Request already has a target URL");
        this.payload = null;
        this.ffMethod = QueuedMethod.DELETE_OBJ;
        this.httpMethod = HttpMethod.DELETE;
        setUrlFromUrlString(ffUrl, ExtensionOrResources.resources);
        return this;
    }

    @Override
    public FFWriteRequest prepareUpdateBlob(byte[] blobData, String mimeType, Object blobOwningObject, String blobFieldName) throws FFException {
        if (this.url != null) throw new IllegalStateException("Request already has a target URL");
        this.payload = blobData;
        this.obj = blobOwningObject;
        this.ffMethod = QueuedMethod.UPDATE_BLOB;
        this.httpMethod = HttpMethod.PUT;
        this.blobMimeType = mimeType;
        this.blobMemberName = blobFieldName;

        // The object URL must be resolved first because setBlobUrl builds on url.
        String urlString = getFF().ffUrlForObj(blobOwningObject);
        setUrlFromUrlString(urlString, ExtensionOrResources.resources);
        setBlobUrl(blobFieldName);
        return this;
    }

    @Override
    public FFWriteRequest prepareDeleteBlob(Object blobOwningObject, String blobFieldName) throws FFException {
        if (this.url != null) throw new IllegalStateException("Request already has a target URL");
        this.payload = null;
        this.ffMethod = QueuedMethod.DELETE_BLOB;
        this.httpMethod = HttpMethod.DELETE;
        this.blobMemberName = blobFieldName;
        this.obj = blobOwningObject;

        setUrlFromUrlString(getFF().ffUrlForObj(blobOwningObject), ExtensionOrResources.resources);
        setBlobUrl(blobFieldName);
        return this;
    }
    
    @Override
    public FFWriteRequest prepareGrabBagAdd(Object grabBagItem, Object parentObj, String grabBagName) throws FFException {
        if (this.url != null) throw new IllegalStateException("Request already has a target URL");
        this.obj = null;
        this.ffMethod = QueuedMethod.GRABBAG_ADD;
        this.httpMethod = HttpMethod.POST;
        // Both grab-bag overloads end in the String-based helper, which sets the payload,
        // grabBagData and url.
        return setPayloadAndUrlForGrabBagOp(grabBagItem, parentObj, grabBagName);
    }

    @Override
    public FFWriteRequest prepareGrabBagAdd(String itemUrl, String parentUrl) throws FFException {
        if (this.url != null) throw new IllegalStateException("Request already has a target URL");
        this.obj = null;
        this.ffMethod = QueuedMethod.GRABBAG_ADD;
        this.httpMethod = HttpMethod.POST;
        return setPayloadAndUrlForGrabBagOp(itemUrl, parentUrl);
    }

    @Override
    public FFWriteRequest prepareGrabBagRemove(Object grabBagItem, Object parentObj, String grabBagName) throws FFException {
        if (this.url != null) throw new IllegalStateException("Request already has a target URL");
        this.obj = null;
        this.ffMethod = QueuedMethod.GRABBAG_REMOVE;
        // httpMethod is set to POST by the shared helper, not here.
        return setPayloadAndUrlForGrabBagOp(grabBagItem, parentObj, grabBagName);
    }

    @Override
    public FFWriteRequest prepareGrabBagRemove(String itemUrl, String parentUrl) throws FFException {
        if (this.url != null) throw new IllegalStateException("Request already has a target URL");
        this.obj = null;
        this.ffMethod = QueuedMethod.GRABBAG_REMOVE;
        return setPayloadAndUrlForGrabBagOp(itemUrl, parentUrl);
    }

    @Override
    public FFWriteRequest prepareSetPermission(Object obj, List<FFUser> readUsers, List<FFUserGroup> readGroups, List<FFUser> writeUsers, List<FFUserGroup> writeGroups) throws FFException {
        // Throws before any state changes if the object has no metadata.
        FFMetaData ffmd = getFF().getMetaDataOrThrowException(obj);

        // Each list becomes a list of guids, so a null list is sent as an empty list.
        HashMap<String, List<String>> requestMap = new HashMap<>();
        requestMap.put("readUsers", getGuids(readUsers));
        requestMap.put("readGroups", getGuids(readGroups));
        requestMap.put("writeUsers", getGuids(writeUsers));
        requestMap.put("writeGroups", getGuids(writeGroups));

        // Store the payload and queued method
        try {
            this.payload = getFF().getObjectMapper().getObjMapperForSerialization().writeValueAsString(requestMap).getBytes();
        } catch (IOException e) {
            throw new FFException("Failed to serialize setPermission request : " + e.getMessage(), e);
        }
        this.obj = null;
        this.ffMethod = QueuedMethod.SET_PERMISSION;
        this.httpMethod = HttpMethod.PUT;

        setUrlFromUrlString(ffmd.getFfUrl(), ExtensionOrResources.resources);
        return this;
    }

    @Override
    public FFWriteRequest prepareSetDefaultPermission(Object obj) throws FFException {

        FFMetaData ffmd = getFF().getMetaDataOrThrowException(obj);

        // Store the payload and queued method
        this.payload = "{}".getBytes();
        this.obj = null;
        this.ffMethod = QueuedMethod.SET_DEFAULT_PERMISSION;
        this.httpMethod = HttpMethod.PUT;

        setUrlFromUrlString(ffmd.getFfUrl(), ExtensionOrResources.resources);
        return this;
    }

    @Override
    public FFWriteRequest prepareSetPermission(String objUrl, String payload) throws FFException {
        if (this.url != null) throw new IllegalStateException("Request already has a target URL");
        // The caller's string is sent as it stands, with no check of its contents.
        this.payload = payload.getBytes();
        this.obj = null;
        this.ffMethod = QueuedMethod.SET_PERMISSION;
        this.httpMethod = HttpMethod.PUT;
        setUrlFromUrlString(objUrl, ExtensionOrResources.resources);
        return this;
    }

    @Override
    public FFWriteRequest prepareSetDefaultPermission(String objUrl) throws FFException {
        if (this.url != null) throw new IllegalStateException("Request already has a target URL");
        this.payload = "{}".getBytes();
        this.obj = null;
        this.ffMethod = QueuedMethod.SET_DEFAULT_PERMISSION;
        this.httpMethod = HttpMethod.PUT;
        setUrlFromUrlString(objUrl, ExtensionOrResources.resources);
        return this;
    }
    /**
     * Maps each object to the guid in its metadata, keeping list order and duplicates. A null list
     * gives an empty list, and an object without metadata throws.
     */
    public final List<String> getGuids(List objs) throws FFException {
        List<String> guids = new ArrayList<String>();
        if (objs == null) {
            return guids;
        }
        for (Object obj : objs) {
            guids.add(getFF().getMetaDataOrThrowException(obj).getGuid());
        }
        return guids;
    }

    private FFWriteRequest setPayloadAndUrlForGrabBagOp(Object grabBagItem, Object parentObj, String grabBagName) throws FFException {
        String itemUrl = getFF().getMetaDataOrThrowException(grabBagItem).getFfUrl();
        // For example, parent URL /Parents/p1 and grab-bag name tags give the target
        // /Parents/p1/tags.
        String parentGrabBagUrl = getFF().getMetaDataOrThrowException(parentObj).getFfUrl() + "/" + grabBagName;
        return setPayloadAndUrlForGrabBagOp(itemUrl, parentGrabBagUrl);
    }

    private FFWriteRequest setPayloadAndUrlForGrabBagOp(String itemUrl, String parentGrabBagUrl) throws FFException {
        this.httpMethod = HttpMethod.POST;
        String addOrRemove;
        // ffMethod must already be set by the calling prepare method, or this throws.
        switch (ffMethod) {
            case GRABBAG_ADD: addOrRemove = "ADD"; break;
            case GRABBAG_REMOVE: addOrRemove = "REMOVE"; break;
            default: throw new RuntimeException("Trying to set payload for grab bag op but the op is actually a " + ffMethod);
        }

        // Store the payload and queued method
        try {
            HashMap<String, String> requestMap = new HashMap<String, String>();
            requestMap.put("ffUrl", itemUrl);
            requestMap.put("AddOrRemove", addOrRemove);
            // The body is a two-entry map: ffUrl naming the item, and AddOrRemove holding ADD or
            // REMOVE.
            this.payload = getFF().getObjectMapper().getObjMapperForSerialization().writeValueAsString(requestMap).getBytes();
            this.grabBagData = new FFQueuedOperation.GrabBagData(itemUrl, parentGrabBagUrl);
            setUrlFromUrlString(parentGrabBagUrl, ExtensionOrResources.resources);
            return this;
        } catch (Throwable t) {
            // Any failure while serializing or resolving the URL is wrapped in FFException naming
            // ADD or REMOVE.
            throw new FFException("Exception [" + t.toString() + "] while preparing grabBag" + addOrRemove + " request", t);
        }
    }

    //================================================================================
    // Support methods
    //================================================================================

    private void setUrlFromUrlString(String urlString, ExtensionOrResources extensionOrResources) throws FFException {
        // Every prepare method sets url through here, resolved by getURL for the chosen area.
        url = getURL(getFF(), urlString, extensionOrResources);
    }

    private void setBlobUrl(String blobFieldName) throws FFException {
        // Must run after url is set. For example, object URL .../Items/abc and field photo give
        // .../Items/abc/photo.
        String urlString = url.toString() + "/" + blobFieldName;
        try {
            blobUrl = new URL(urlString);
        } catch (MalformedURLException e) {
            throw new FFException("MalformedURLException when trying to create URL from " + urlString + " : " + e.getMessage(), e);
        }
    }
}
