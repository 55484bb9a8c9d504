/*
 * Signals that caching on completion was requested while the instance has no local storage.
 * FFHttpWriteRequest throws it from setStoreToCacheWhenComplete, and so from its constructor when
 * the instance default asks for caching. Each constructor passes its arguments straight to the
 * matching FFException constructor.
 */
package com.zenlafen.ffef.impl;

import com.zenlafen.ffef.FFException;

/**
 * Thrown when caching on completion is requested but the ZenlaFen instance has no local storage
 * configured.
 */
public class FFNoLocalStorageException extends FFException {

    public FFNoLocalStorageException(String message) {
        super(message);
    }

    public FFNoLocalStorageException(String message, int httpStatusCode) {
        super(message, httpStatusCode);
    }

    public FFNoLocalStorageException(String message, Throwable cause) {
        super(message, cause);
    }

    public FFNoLocalStorageException(String message, Throwable cause, int httpStatusCode) {
        super(message, cause, httpStatusCode);
    }

    public FFNoLocalStorageException(Throwable cause) {
        super(cause);
    }

    public FFNoLocalStorageException(Throwable cause, int httpStatusCode) {
        super(cause, httpStatusCode);
    }
}
