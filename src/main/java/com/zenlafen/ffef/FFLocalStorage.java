/*
 * Declares a local store with two parts. One holds queued operations, which are loaded, stored and
 * removed per ZenlaFen instance. The other is a byte cache keyed by permanent id, temp id and user
 * guid; FFHttpReadRequest passes one cache key as both ids.
 */
package com.zenlafen.ffef;

import java.util.List;

public interface FFLocalStorage {
	List<FFQueuedOperation> loadQueuedOperationsFromLocalStorage(ZenlaFen ff) throws FFException;
	void storeQueuedOperationToLocalStorage(ZenlaFen ff, FFQueuedOperation ffQueuedOperation) throws FFException;
	void removeQueuedOperationFromLocalStorage(ZenlaFen ff, FFQueuedOperation ffQueuedOperation) throws FFException;
	
	byte[] loadDataFromCache(String permanentId, String tempId, String suppliedUserGuid) throws FFException;
	void storeDataToCache(byte[] data, String permanentId, String tempId, String suppliedUserGuid) throws FFException;
	void removeDataFromCache(String permanentId, String tempId) throws FFException;

	void wipeAllData() throws FFException;
	void wipeQueuedOperations() throws FFException;
	void wipeCache() throws FFException;

	boolean isDebug();
	FFLocalStorage setDebug(boolean b);
}
