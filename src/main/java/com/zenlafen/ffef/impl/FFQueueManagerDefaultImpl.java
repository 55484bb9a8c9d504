package com.zenlafen.ffef.impl;

import com.zenlafen.ffef.FFException;
import com.zenlafen.ffef.FFMetaData;
import com.zenlafen.ffef.FFQueuedOperation;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Replays queued write operations through the direct calls of its ZenlaFen instance, in the order
 * they were queued. The queue lives in memory and, when the instance was made with an Android
 * context and key, also in an FFLocalQueuedOperationStore.
 */
public class FFQueueManagerDefaultImpl implements FFQueueManager {
    private static final int ONLINE_SLEEP_TIME = 1000;
    private static final int OFFLINE_SLEEP_TIME = 5000;

    private List<FFQueuedOperation> queuedOps = new CopyOnWriteArrayList<FFQueuedOperation>();
    private ZenlaFenBaseImpl ff;
    private FFLocalQueuedOperationStore localStore;
    private volatile boolean cancelQueueProcessing = false;

    public FFQueueManagerDefaultImpl(ZenlaFenBaseImpl ff) {
        this.ff = ff;
    }

    public FFQueueManagerDefaultImpl(ZenlaFenBaseImpl ff, Object androidContext, String key) {
        this.ff = ff;
        this.localStore = new FFLocalQueuedOperationStore(ff, key, androidContext);
    }

    public FFLocalQueuedOperationStore getLocalStore() {
        return localStore;
    }

    public List<FFQueuedOperation> getQueuedOperations() {
        return Collections.unmodifiableList(queuedOps);
    }

    //Stored first, then added to the in-memory queue; a storage error is only logged
    public void enqueue(FFQueuedOperation op) {
        if (ff.isDebug()) {
            System.out.println("ZenlaFen: En-queuing " + op);
        }
        if (localStore != null) {
            try {
                localStore.storeQueuedOperationToLocalStorage(op);
            } catch (FFException e) {
                System.err.println("Caught exception storing queued operation: " + e.getMessage());
            }
        }
        queuedOps.add(op);
    }

    //Removed from the store and the in-memory queue, then the queue delegate is told
    public void dequeue(FFQueuedOperation op) {
        if (ff.isDebug()) {
            System.out.println("ZenlaFen: De-queuing " + op);
        }
        if (localStore != null) {
            try {
                localStore.removeQueuedOperationFromLocalStorage(op);
            } catch (FFException e) {
                System.err.println("Caught exception removing queued operation: " + e.getMessage());
            }
        }
        queuedOps.remove(op);
        if (ff.getQueueDelegate() != null) {
            ff.getQueueDelegate().operationCompleted(op);
        }
    }

    public void cancelQueueProcessing() {
        cancelQueueProcessing = true;
    }

    public void run() {
        if (localStore != null) {
            try {
                queuedOps.addAll(localStore.loadQueuedOperationsFromLocalStorage());
            } catch (FFException e) {
                System.err.println("Caught exception loading queued operations: " + e.getMessage());
            }
        }
        while (!cancelQueueProcessing) {
            boolean offline = false;
            try {
                for (FFQueuedOperation op : queuedOps) {
                    if (cancelQueueProcessing) {
                        return;
                    }
                    if (!replay(op)) {
                        offline = true;
                        break;
                    }
                }
            } catch (Throwable t) {
                System.err.println("FFQueueManagerDefaultImpl caught exception " + t + " - continuing");
            }
            try {
                Thread.sleep(offline ? OFFLINE_SLEEP_TIME : ONLINE_SLEEP_TIME);
            } catch (InterruptedException ignore) {
            }
        }
    }

    //Replays one operation; returns false when the server could not be reached
    private boolean replay(FFQueuedOperation op) {
        if (ff.isDebug()) {
            System.out.println("Processing operation " + op);
        }
        Object obj = op.getQueuedObj();
        FFMetaData md = ff.getMetaDataForObj(obj);
        boolean localMd = md != null && md.isFfLocalMetaData();
        // An object first created offline is known by its server metadata once its create is done
        if (localMd && ff.haveRealMetaData(md.getFfUrl())) {
            ff.setMetaDataForObj(ff.getRealMetaData(md.getFfUrl()), obj);
        }
        try {
            switch (op.getQueuedMethod()) {
                case CREATE_OBJ:
                    ff.createObjAtUri(obj, op.getQueuedUri());
                    if (localMd) {
                        ff.addRealMetaData(md.getFfUrl(), ff.getMetaDataForObj(obj));
                    }
                    Map<String, byte[]> objBlobs = op.getQueuedObjBlobs();
                    if (ZenlaFenHttpImpl.objectIsJsonMap(obj) && objBlobs != null) {
                        for (String blobMember : objBlobs.keySet()) {
                            try {
                                ff.updateBlob(objBlobs.get(blobMember), "application/octet-stream", obj, blobMember);
                            } catch (FFException e) {
                                // The object is created: only the blob is tried again, as an operation of its own
                                ff.queueUpdateBlob(objBlobs.get(blobMember), "application/octet-stream", obj, blobMember);
                            }
                        }
                    }
                    break;
                case POST_OBJ:
                    ff.postObjToExtension(obj, op.getQueuedUri());
                    break;
                case UPDATE_OBJ:
                    ff.updateObj(obj);
                    break;
                case UPDATE_BLOB:
                    ff.updateBlob(op.getQueuedBlob(), op.getQueuedMimeType(), obj, op.getQueuedMemberName());
                    break;
                case DELETE_OBJ:
                    ff.deleteObj(obj);
                    break;
            }
            dequeue(op);
        } catch (FFException ffe) {
            // no HTTP status means the server could not be reached
            if (ffe.getHttpStatusCode() <= 0) {
                return false;
            }
            int count = op.getRemainingFailsBeforeDeletion() - 1;
            if (ff.isDebug()) {
                System.out.println("Operation failed (" + ffe.getMessage() + ") : remaining fails before deletion: " + count);
            }
            if (count < 0) {
                dequeue(op);
            } else {
                op.setRemainingFailsBeforeDeletion(count);
            }
        }
        return true;
    }
}
