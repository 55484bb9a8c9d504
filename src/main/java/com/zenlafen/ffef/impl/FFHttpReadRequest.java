/*
 * Builds and runs one HTTP GET against the ZenlaFen service, with optional local caching. The
 * constructor copies the instance's cache defaults through the setters, and one prepare method
 * fixes the target. Execute runs once, chooses between the local cache and the network, and wraps
 * the result in an FFHttpReadResponse. Execute calls local storage without a null check, relying
 * on the setters having refused any enabled flag while no storage was configured.
 */
package com.zenlafen.ffef.impl;

import com.zenlafen.ffef.FFException;
import com.zenlafen.ffef.FFReadRequest;
import com.zenlafen.ffef.FFReadResponse;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FFHttpReadRequest implements FFReadRequest {

    private ZenlaFenHttpImpl ff;

    /**
     * Set from the ZenlaFen defaults in the constructor. The setters reject true when no local
     * storage is configured.
     */
    private boolean cacheResponse;
    /**
     * These initialisers are overwritten by the constructor with the instance defaults.
     */
    private boolean useCachedIfOffline = false;
    private boolean useCachedOnly = false;
    private boolean useCachedIfCached = false;
    private String queryName = null;
    private Map<String, String> params = new HashMap<String, String>();
    /**
     * Null until a prepare method sets it; execute refuses to run while it is null.
     */
    private URL url = null;
    private boolean sent = false;

    private FFHttpReadResponse response = null;

    /**
     * ff is assigned first because every setter reads ff.getLocalStorage(). A default flag that is
     * true while no local storage is configured makes construction throw
     * FFNoLocalStorageException.
     */
    public FFHttpReadRequest(ZenlaFenHttpImpl ff) throws FFNoLocalStorageException {
        this.ff = ff;
        setCacheResponse(ff.isDefaultCacheResponse());
        setUseCachedIfCached(ff.isDefaultUseCachedIfCached());
        setUseCachedIfOffline(ff.isDefaultUseCachedIfOffline());
        setUseCachedOnly(ff.isDefaultUseCachedOnly());
    }

    public ZenlaFenHttpImpl getFF() {
        return ff;
    }

    /**
     * Only enabling is checked, so false is always accepted. True requires local storage, which
     * execute then uses for storeDataToCache. The other three cache setters keep the same rule.
     */
    public FFReadRequest setCacheResponse(boolean b) throws FFNoLocalStorageException {
        if (b) {
            if (ff.getLocalStorage() == null) {
                throw new FFNoLocalStorageException("Local storage not configured");
            }
        }
        cacheResponse = b;
        return this;
    }

    public boolean isCacheResponse() {
        return cacheResponse;
    }

    public FFReadRequest setUseCachedOnly(boolean b) throws FFNoLocalStorageException {
        if (b) {
            if (ff.getLocalStorage() == null) {
                throw new FFNoLocalStorageException("Local storage not configured");
            }
        }
        useCachedOnly = b;
        return this;
    }

    @Override
    public boolean isUseCachedOnly() {
        return useCachedOnly;
    }

    public FFReadRequest setUseCachedIfOffline(boolean b) throws FFNoLocalStorageException {
        if (b) {
            if (ff.getLocalStorage() == null) {
                throw new FFNoLocalStorageException("Local storage not configured");
            }
        }
        useCachedIfOffline = b;
        return this;
    }

    @Override
    public boolean isUseCachedIfOffline() {
        return useCachedIfOffline;
    }

    public FFReadRequest setUseCachedIfCached(boolean b) throws FFNoLocalStorageException {
        if (b) {
            if (ff.getLocalStorage() == null) {
                throw new FFNoLocalStorageException("Local storage not configured");
            }
        }
        useCachedIfCached = b;
        return this;
    }

    @Override
    public boolean isUseCachedIfCached() {
        return useCachedIfCached;
    }

    /**
     * A name starting with '/' is rejected. Null is allowed and makes execute use the URL string
     * as the cache key.
     */
    public FFReadRequest setQueryName(String queryName) {
        if (queryName != null && queryName.startsWith("/")) {
            throw new IllegalArgumentException("queryName may not begin with a '/'");
        }

        this.queryName = queryName;
        return this;
    }

    public String getQueryName() {
        return queryName;
    }

    /**
     * Every prepare method ends here, so a request takes one target: a second call throws
     * IllegalStateException, and a null URL throws IllegalArgumentException.
     */
    public FFReadRequest prepareGetFromURL(URL url) {
        if (this.url != null) {
            throw new IllegalStateException("Request already has a target URL");
        }
        if (url == null) {
            throw new IllegalArgumentException("URL may not be null");
        }

        this.url = url;
        return this;
    }

    /**
     * The uri is appended to getSslUri() with no separator inserted, so base B and uri /x give
     * B/x. A malformed result becomes an IllegalArgumentException.
     */
    public FFReadRequest prepareGetFromUri(String uri) {
        try {
            return prepareGetFromURL(new URL(ff.getSslUri().toString() + uri));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Failed to construct target URL", e);
        }
    }

    /**
     * Passes the uri through prefixUrlAndReplaceSpaces with the resources choice before
     * prepareGetFromUri; the extension variant below uses ext.
     */
    public FFReadRequest prepareGetFromCollection(String uri) {
        return prepareGetFromUri(ZenlaFenBaseImpl.prefixUrlAndReplaceSpaces(uri, ZenlaFenBaseImpl.ExtensionOrResources.resources));
    }

    public FFReadRequest prepareGetFromExtension(String uri) {
        return prepareGetFromUri(ZenlaFenBaseImpl.prefixUrlAndReplaceSpaces(uri, ZenlaFenBaseImpl.ExtensionOrResources.ext));
    }

    public FFReadRequest prepareGrabBagGetAll(Object parentObj, String gbName) throws FFException {
        return prepareGrabBagGetAllForQuery(parentObj, gbName, null);
    }


    /**
     * Builds the parent's ffUrl, then /gbName, then /(query) if a query is given, and hands the
     * result to prepareGetFromCollection. For example, parent P, name kids and query age>3 give
     * P/kids/(age>3).
     */
    public FFReadRequest prepareGrabBagGetAllForQuery(Object parentObj, String gbName, String query) throws FFException {
        String uri = ff.getMetaDataOrThrowException(parentObj).getFfUrl() + "/" + gbName;
        if (query != null) {
            uri += "/(" + query + ")";
        }
        return prepareGetFromCollection(uri);
    }


    /**
     * With only useCachedIfOffline set, for example, the cache is read and the GET still runs; the
     * cached bytes are served only if the GET raises FFOfflineException.
     */
    public FFReadResponse execute() throws FFException {
        if (sent) {
            throw new IllegalStateException("Request has already been sent");
        }
        if (url == null) {
            throw new IllegalStateException("Request cannot yet be sent, no target URI");
        }
        // Marked before any I/O, so a request whose execute failed cannot be executed again.
        sent = true;


        byte[] responseFromCache = null;
        // The query name, when set, is the cache key; otherwise the full URL string is, so unnamed
        // requests for the same URL share one entry.
        String cacheKey = queryName == null ? url.toString() : queryName;

        if (getFF().isDebug()) System.out.println("*** " + this.getClass().getSimpleName() + " *** " + " **************************************");

        if (getFF().isDebug()) System.out.println("*** " + this.getClass().getSimpleName() + " *** " + " Begin FFHttpReadRequest.execute() ");
        // The cache is read whenever any use-cached flag is set, even when the network will be
        // hit, so an offline fallback has bytes ready. The key fills both ids and is scoped by the
        // logged-in user guid.
        if (isUseCachedOnly() || isUseCachedIfOffline() || isUseCachedIfCached()) {
            if (getFF().isDebug()) System.out.println("*** " + this.getClass().getSimpleName() + " *** " + " Checking cache for request " + cacheKey);
            responseFromCache = ff.getLocalStorage().loadDataFromCache(cacheKey, cacheKey, ff.getLoggedInUserGuid());
        }

        // The network is skipped only when useCachedOnly is set or useCachedIfCached found a hit.
        // useCachedOnly with a miss reaches the else branch with null bytes, which the response
        // reports as FFExceptionNotCached unless null responses are allowed.
        if (!isUseCachedOnly() && (responseFromCache == null || !isUseCachedIfCached())) {
            ZenlaFenHttpImpl.FFResponseHolder ffrh = null;

            try {
                if (getFF().isDebug()) System.out.println("*** " + this.getClass().getSimpleName() + " *** " + " Hitting network for request " + cacheKey);
                ffrh = new ZenlaFenHttpImpl.FFResponseHolder(ff, ff.invokeHttpRequest("GET", url, null), false);
            } catch (FFOfflineException e) {
                // we're offline, see if we can serve a cached version
                if (isUseCachedIfOffline() && responseFromCache != null) {
                    if (getFF().isDebug()) System.out.println("*** " + this.getClass().getSimpleName() + " *** " + " Offline - serving cached response for request " + cacheKey);
                    if (getFF().isDebug()) System.out.println("*** " + this.getClass().getSimpleName() + " *** " + " End   FFHttpReadRequest.execute() ");
                    if (getFF().isDebug()) System.out.println("*** " + this.getClass().getSimpleName() + " *** " + " **************************************");
                    response = new FFHttpReadResponse(this, responseFromCache);
                    return response;
                } else {
                    if (getFF().isDebug()) System.out.println("*** " + this.getClass().getSimpleName() + " *** " + " Offline - and nothing in cache for " + cacheKey + " - throwing exception");
                    if (getFF().isDebug()) System.out.println("*** " + this.getClass().getSimpleName() + " *** " + " End   FFHttpReadRequest.execute() ");
                    if (getFF().isDebug()) System.out.println("*** " + this.getClass().getSimpleName() + " *** " + " **************************************");
                    // Without usable cached bytes, the offline error is rethrown with the cache
                    // key in its message and the original as cause.
                    throw new FFOfflineException("Offline (" + e.getMessage() + "), and nothing in cache for " + cacheKey, e);
                }
            } catch (FFException e) {
                // A 404 is not raised: it becomes a response holding an empty list, so getObjs
                // yields no objects and getRawResponse returns null. Other statuses are rethrown
                // unchanged.
                if (e.getHttpStatusCode() == 404) {
                    if (getFF().isDebug()) System.out.println("*** " + this.getClass().getSimpleName() + " *** " + " 404 response - returning empty ArrayList");
                    if (getFF().isDebug()) System.out.println("*** " + this.getClass().getSimpleName() + " *** " + " End   FFHttpReadRequest.execute() ");
                    if (getFF().isDebug()) System.out.println("*** " + this.getClass().getSimpleName() + " *** " + " **************************************");
                    response = new FFHttpReadResponse(this, new ArrayList(), ffrh != null ? ffrh.getStatusMessage() : "No status message");
                    return response;
                } else {
                    throw e;
                }
            }
            if (getFF().isDebug()) System.out.println("*** " + this.getClass().getSimpleName() + " *** " + " Got network response for request " + cacheKey);
            if (isCacheResponse()) {
                if (getFF().isDebug()) System.out.println("*** " + this.getClass().getSimpleName() + " *** " + " Caching network response for request " + cacheKey);
                // Encodes the JSON in the platform default charset, which FFHttpReadResponse
                // decodes the same way. Only successful GETs reach here, so 404s and failures are
                // never cached.
                ff.getLocalStorage().storeDataToCache(ffrh.getResponseJson().getBytes(), cacheKey, cacheKey, ff.getLoggedInUserGuid());
            }
            if (getFF().isDebug()) System.out.println("*** " + this.getClass().getSimpleName() + " *** " + " End   FFHttpReadRequest.execute() ");
            if (getFF().isDebug()) System.out.println("*** " + this.getClass().getSimpleName() + " *** " + " **************************************");
            response = new FFHttpReadResponse(this, ffrh);
            return response;
        } else {
            if (getFF().isDebug()) System.out.println("*** " + this.getClass().getSimpleName() + " *** " + " Serving request " + cacheKey + " from cache");
            if (getFF().isDebug()) System.out.println("*** " + this.getClass().getSimpleName() + " *** " + " End   FFHttpReadRequest.execute() ");
            if (getFF().isDebug()) System.out.println("*** " + this.getClass().getSimpleName() + " *** " + " **************************************");
            response = new FFHttpReadResponse(this, responseFromCache);
            return response;
        }

    }
}
