/*
 * Describes one write kept for later replay. The FFQueueManagerDefaultImpl loop passes each
 * operation to replay. Replay uses queuedMethod to choose the direct ZenlaFen call and feeds it
 * the object, uri or blob fields stored here. The operation is dequeued after a success, or once
 * it has used up its allowed answered failures. The queue methods of ZenlaFenBaseImpl fill the
 * fields before the operation is enqueued.
 */
package com.zenlafen.ffef;

import java.util.Map;

/**
 * A write that is waiting in the offline queue: the method to replay, its object and uri, and for
 * a blob update the blob, its mime type and the member name. The local storage id is -1 until the
 * operation has been stored.
 */
public class FFQueuedOperation {
    /**
     * Chooses the call in replay. CREATE_OBJ and POST_OBJ use queuedUri, while UPDATE_OBJ and
     * DELETE_OBJ act on the object alone and are queued with a null uri. UPDATE_BLOB uses
     * queuedBlob, queuedMimeType and queuedMemberName.
     */
    public enum QueuedMethod { CREATE_OBJ, POST_OBJ, UPDATE_OBJ, UPDATE_BLOB, DELETE_OBJ }

    /**
     * Only failures that carry an HTTP status count down from this value; failures where the
     * server could not be reached never count. With 3, the fourth answered failure removes the
     * operation.
     */
    public static final int DEFAULT_FAILS_BEFORE_DELETION = 3;

    private QueuedMethod queuedMethod;
    private Object queuedObj;
    private String queuedUri;
    /**
     * Set by queueUpdateBlob; toString prints the blob details only when this is non-null.
     */
    private byte[] queuedBlob;
    private String queuedMimeType;
    private String queuedMemberName;
    private String queuedSessionId;
    private String queuedUserGuid;
    private long queuedLocalStorageId = -1;
    /**
     * Blobs of a map object, keyed by member name, that are uploaded after its CREATE_OBJ replay,
     * each as application/octet-stream. A blob that fails there is queued again as its own
     * UPDATE_BLOB operation.
     */
    private Map<String, byte[]> queuedObjBlobs;
    /**
     * Replay subtracts one for each answered failure, writes the result back, and dequeues the
     * operation once the count would drop below zero.
     */
    private int remainingFailsBeforeDeletion = DEFAULT_FAILS_BEFORE_DELETION;

    public FFQueuedOperation(QueuedMethod queuedMethod, Object queuedObj, String queuedUri) {
        this.queuedMethod = queuedMethod;
        this.queuedObj = queuedObj;
        this.queuedUri = queuedUri;
    }

    public QueuedMethod getQueuedMethod() {
        return queuedMethod;
    }

    public void setQueuedMethod(QueuedMethod queuedMethod) {
        this.queuedMethod = queuedMethod;
    }

    public Object getQueuedObj() {
        return queuedObj;
    }

    public void setQueuedObj(Object queuedObj) {
        this.queuedObj = queuedObj;
    }

    public String getQueuedUri() {
        return queuedUri;
    }

    public void setQueuedUri(String queuedUri) {
        this.queuedUri = queuedUri;
    }

    public byte[] getQueuedBlob() {
        return queuedBlob;
    }

    public void setQueuedBlob(byte[] queuedBlob) {
        this.queuedBlob = queuedBlob;
    }

    public String getQueuedMimeType() {
        return queuedMimeType;
    }

    public void setQueuedMimeType(String queuedMimeType) {
        this.queuedMimeType = queuedMimeType;
    }

    public String getQueuedMemberName() {
        return queuedMemberName;
    }

    public void setQueuedMemberName(String queuedMemberName) {
        this.queuedMemberName = queuedMemberName;
    }

    public String getQueuedSessionId() {
        return queuedSessionId;
    }

    public void setQueuedSessionId(String queuedSessionId) {
        this.queuedSessionId = queuedSessionId;
    }

    public String getQueuedUserGuid() {
        return queuedUserGuid;
    }

    public void setQueuedUserGuid(String queuedUserGuid) {
        this.queuedUserGuid = queuedUserGuid;
    }

    public long getQueuedLocalStorageId() {
        return queuedLocalStorageId;
    }

    public void setQueuedLocalStorageId(long queuedLocalStorageId) {
        this.queuedLocalStorageId = queuedLocalStorageId;
    }

    public Map<String, byte[]> getQueuedObjBlobs() {
        return queuedObjBlobs;
    }

    public void setQueuedObjBlobs(Map<String, byte[]> queuedObjBlobs) {
        this.queuedObjBlobs = queuedObjBlobs;
    }

    public int getRemainingFailsBeforeDeletion() {
        return remainingFailsBeforeDeletion;
    }

    public void setRemainingFailsBeforeDeletion(int remainingFailsBeforeDeletion) {
        this.remainingFailsBeforeDeletion = remainingFailsBeforeDeletion;
    }

    @Override
    public String toString() {
        return "FFQueuedOperation[" + queuedMethod + " obj=" + queuedObj + " uri=" + queuedUri +
                (queuedBlob != null ? " blob=" + queuedBlob.length + " bytes " + queuedMimeType + " member=" + queuedMemberName : "") +
                " localStorageId=" + queuedLocalStorageId + " remainingFails=" + remainingFailsBeforeDeletion + "]";
    }
}
