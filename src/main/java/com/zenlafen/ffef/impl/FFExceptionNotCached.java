/*
 * An FFException that FFHttpReadResponse throws when a cached read found nothing and a null
 * response is not allowed.
 */
package com.zenlafen.ffef.impl;

import com.zenlafen.ffef.FFException;

@SuppressWarnings("serial")
public class FFExceptionNotCached extends FFException {
	/**
	 * Each constructor passes its message, cause and HTTP status code straight to the matching
	 * FFException constructor.
	 */
	public FFExceptionNotCached(String message) {
		super(message);
	}
	public FFExceptionNotCached(String message,int httpStatusCode) {
		super(message,httpStatusCode);
	}
	public FFExceptionNotCached(String message, Throwable cause) {
		super(message, cause);
	}
	public FFExceptionNotCached(String message, Throwable cause,int httpStatusCode) {
		super(message, cause,httpStatusCode);
	}
	public FFExceptionNotCached(Throwable cause) {
		super(cause);
	}
	public FFExceptionNotCached(Throwable cause,int httpStatusCode) {
		super(cause,httpStatusCode);
	}

}
