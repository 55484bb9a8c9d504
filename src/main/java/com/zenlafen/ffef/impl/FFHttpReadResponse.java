/*
 * Wraps the outcome of one FFHttpReadRequest in one of three forms: cached bytes (possibly null),
 * a network response holder, or a substitute object list used for a 404. getObjs, getObj and
 * getRawResponse branch on that form and decode or return the content. When cached content is
 * missing, the nullResponseAllowed flag decides between returning null and throwing.
 */
package com.zenlafen.ffef.impl;

import com.zenlafen.ffef.FFException;
import com.zenlafen.ffef.FFReadResponse;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class FFHttpReadResponse implements FFReadResponse {

	private FFHttpReadRequest request;
	private byte[] responseFromCache = null;
	private List fakeObjs;

	private ZenlaFenHttpImpl.FFResponseHolder ffrh = null;
	private boolean responseCameFromCache;
	private String statusMessage = "n/a";
	private boolean nullResponseAllowed = false;
	
	public FFHttpReadResponse(FFHttpReadRequest request, byte[] responseFromCache) {
		this.request = request;
		this.responseFromCache = responseFromCache;
		this.responseCameFromCache = true;
		this.statusMessage = "Response came from cache";
	}
	public FFHttpReadResponse(FFHttpReadRequest request, ZenlaFenHttpImpl.FFResponseHolder ffrh) {
		this.request = request;
		this.ffrh = ffrh;
		this.responseCameFromCache = false;
	}
	/**
	 * This form leaves responseCameFromCache false and holds no bytes, so getObjs returns the list
	 * and getRawResponse returns null.
	 */
	public FFHttpReadResponse(FFHttpReadRequest request, List fakeObjs, String statusMessage) {
		this.request = request;
		this.fakeObjs = fakeObjs;
		this.statusMessage = statusMessage;
	}
	
	public boolean responseCameFromCache() {
		return responseCameFromCache;
	}

	/**
	 * Must be set before getObjs, getObj or getRawResponse is called to change their null
	 * handling.
	 */
	public FFReadResponse setNullResponseAllowed(boolean b) {
		nullResponseAllowed = b;
		return this;
	}
	public boolean isNullResponseAllowed() {
		return nullResponseAllowed;
	}

	public String getStatusMessage() {
		return statusMessage;
	}
	
	public <T> List<T> getObjs() throws FFException {

		if (responseCameFromCache) {
			if (responseFromCache == null) {
				if (!isNullResponseAllowed()) {
					throw new FFExceptionNotCached("Nothing was found in cache");
				} else {
					return null;
				}
			} else {
				// Decoded with the platform default charset, matching how execute encoded the
				// cached JSON.
				String json = new String(responseFromCache);
				ObjectMapper mapper = getFF().getObjectMapper().getObjMapperForDeserialization();
				try {
					JsonNode jsonRootNode = mapper.readValue(json, JsonNode.class);
					List<T> objects = getFF().bindObjectsFromJson(jsonRootNode, null, null);
					for (Object object : objects) {
						// Cached objects get attachReferencedObjects with true and false, while
						// the network objects below get false plus the request's cacheResponse
						// flag.
						getFF().attachReferencedObjects(object, true, false);
					}
					return objects;
				} catch (IOException e) {
					throw new FFException("Failed to deserialize JSON - " + e.getMessage(), e);
				}
			}
		} else if (fakeObjs != null) {
			// If we simulated a response (e.g. for a 404), return that.
			return fakeObjs;
		} else {
			// The holder is deserialized on each call, and the status message is replaced by the
			// holder's only after this succeeds.
			ffrh.deserializeAndProcessResponse();
			for (Object retrievedObj : ffrh.getObjs()) {
				getFF().attachReferencedObjects(retrievedObj, false, request.isCacheResponse());
			}
			statusMessage =  ffrh.getStatusMessage();
			return ffrh.getObjs();
		}
	}
	/**
	 * Rejects more than one result: a list of 2 throws an FFException naming 2. An empty list
	 * gives null only if null responses are allowed, and otherwise throws FFException. A null list
	 * from an empty cache follows the same flag.
	 */
	public <T> T getObj() throws FFException {
		List<T> list = getObjs();
		if (list == null) {
			if (!isNullResponseAllowed()) {
				throw new FFExceptionNotCached("Nothing was found in cache");
			} else {
				return null;
			}
		} else {
			if (list.size() > 1) {
				throw new FFException("getObj() should return at most one object - actually retrieved " + list.size());
			}
			if (list.size() == 0 && !nullResponseAllowed) {
				throw new FFException("getObj() returned null ");
			}
			return list.size() == 0 ? null : list.get(0);
		}
	}

	public ZenlaFenHttpImpl getFF() {
		return request.getFF();
	}

	public byte[] getRawResponse() throws FFException {
		if (responseCameFromCache) {
			if (responseFromCache == null) {
				if (!isNullResponseAllowed()) {
					throw new FFExceptionNotCached("Nothing was found in cache");
				} else {
					return null;
				}
			} else {
				return responseFromCache;
			}
		} else if (fakeObjs != null) {
			// A simulated response (e.g. for a 404) has no raw data
			return null;
		} else {
			return ffrh.getRawResponse();
		}
	
	}

}
