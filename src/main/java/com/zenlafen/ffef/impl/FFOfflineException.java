/*
 * An FFException subtype for the offline case; its six constructors add no state and only forward
 * message, cause and an optional HTTP status code to the matching FFException constructors.
 */
package com.zenlafen.ffef.impl;

import com.zenlafen.ffef.FFException;

public class FFOfflineException extends FFException {

    public FFOfflineException(String message) {
        super(message);
    }

    /**
     * The forms without httpStatusCode leave the status to whatever FFException sets.
     */
    public FFOfflineException(String message, int httpStatusCode) {
        super(message, httpStatusCode);
    }

    public FFOfflineException(String message, Throwable cause) {
        super(message, cause);
    }

    public FFOfflineException(String message, Throwable cause, int httpStatusCode) {
        super(message, cause, httpStatusCode);
    }

    public FFOfflineException(Throwable cause) {
        super(cause);
    }

    public FFOfflineException(Throwable cause, int httpStatusCode) {
        super(cause, httpStatusCode);
    }
}
