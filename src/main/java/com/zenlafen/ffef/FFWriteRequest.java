/*
 * Declares a write request, configured through chaining setters that return the request: caching
 * on completion, queuing when offline, and a supplied session id and user guid. One of the prepare
 * methods sets up the operation: create, post to an extension, update, blob update, delete,
 * grab-bag add or remove, or permission setting. Execute then returns an FFWriteResponse.
 */
package com.zenlafen.ffef;

import com.zenlafen.ffef.impl.FFNoLocalStorageException;

import java.util.List;

public interface FFWriteRequest extends FFRequest {
	public boolean isStoreToCacheWhenComplete();
	public FFWriteRequest setStoreToCacheWhenComplete(boolean storeToCacheWhenComplete) throws FFNoLocalStorageException;
	
	boolean isQueueWhenOffline();
	FFWriteRequest setQueueWhenOffline(boolean queueWhenOffline);
	
	FFWriteRequest setSessionId(String suppliedSessionId);
	String getSessionId();

	FFWriteRequest setUserGuid(String suppliedUserGuid);
	String getUserGuid();

	FFWriteResponse execute() throws FFException;

	FFWriteRequest prepareCreateObjAtUri(Object obj, String uri) throws FFException;
	FFWriteRequest preparePostObjToExtension(Object obj, String uri) throws FFException;
	FFWriteRequest prepareUpdateObj(Object obj) throws FFException;
	FFWriteRequest prepareUpdateObjAtUri(Object obj, String uri) throws FFException;
	FFWriteRequest prepareUpdateBlob(byte[] content, String contentType, Object obj, String fieldName) throws FFException;
	FFWriteRequest prepareDeleteObj(Object obj) throws FFException;
	FFWriteRequest prepareDeleteObjAtUri(String uri) throws FFException;
	FFWriteRequest prepareDeleteBlob(Object obj, String fieldName) throws FFException;
	FFWriteRequest prepareGrabBagAdd(Object parentObj, Object childObj, String name) throws FFException;
	FFWriteRequest prepareGrabBagRemove(Object parentObj, Object childObj, String name) throws FFException;
	/**
	 * These String overloads take the parent and child URLs directly, where the Object overloads
	 * above take the objects and a grab-bag name.
	 */
	FFWriteRequest prepareGrabBagAdd(String parentObjUrl, String childObjUrl) throws FFException;
	FFWriteRequest prepareGrabBagRemove(String parentObjUrl, String childObjUrl) throws FFException;
	FFWriteRequest prepareSetPermission(Object obj, List<FFUser> readList, List<FFUserGroup> readGroupList, List<FFUser> writeList, List<FFUserGroup> writeGroupList) throws FFException;
	FFWriteRequest prepareSetDefaultPermission(Object obj) throws FFException;
	/**
	 * Permissions here come as one CSV ACL string rather than as separate user and group lists.
	 */
	FFWriteRequest prepareSetPermission(String objUri, String csvAclString) throws FFException;
	FFWriteRequest prepareSetDefaultPermission(String objUri) throws FFException;
}
