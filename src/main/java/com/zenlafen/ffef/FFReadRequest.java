/*
 * Declares a read request with four cache flags, an optional query name, one target set by a
 * prepare method, and execute, which returns the FFReadResponse.
 */
package com.zenlafen.ffef;

import com.zenlafen.ffef.impl.FFNoLocalStorageException;

import java.net.URL;

public interface FFReadRequest extends FFRequest {

	boolean isCacheResponse();
	/**
	 * The cache setters are declared to throw FFNoLocalStorageException; FFHttpReadRequest throws
	 * it when a flag is enabled while no local storage is configured.
	 */
	FFReadRequest setCacheResponse(boolean b) throws FFNoLocalStorageException;
	
	boolean isUseCachedOnly();
	FFReadRequest setUseCachedOnly(boolean b) throws FFNoLocalStorageException;

	boolean isUseCachedIfOffline();
	FFReadRequest setUseCachedIfOffline(boolean b) throws FFNoLocalStorageException;

	boolean isUseCachedIfCached();
	FFReadRequest setUseCachedIfCached(boolean b) throws FFNoLocalStorageException;

	String getQueryName();
	FFReadRequest setQueryName(String query);
	
	FFReadResponse execute() throws FFException;

	FFReadRequest prepareGetFromURL(URL url);
	FFReadRequest prepareGetFromUri(String uri);
	FFReadRequest prepareGetFromCollection(String uri);
	FFReadRequest prepareGetFromExtension(String uri);
	FFReadRequest prepareGrabBagGetAll(Object parentObj, String gbName) throws FFException;
	FFReadRequest prepareGrabBagGetAllForQuery(Object parentObj, String gbName, String query) throws FFException;

}
