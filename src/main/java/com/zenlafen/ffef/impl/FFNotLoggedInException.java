/*
 * An FFException subtype for the not-logged-in case; its six constructors add no state and hand
 * message, cause and an optional HTTP status code straight to the matching FFException
 * constructors.
 */
package com.zenlafen.ffef.impl;

import com.zenlafen.ffef.FFException;

public class FFNotLoggedInException extends FFException {

    public FFNotLoggedInException(String message) {
        super(message);
    }

    /**
     * Only the forms taking httpStatusCode pass a status on.
     */
    public FFNotLoggedInException(String message, int httpStatusCode) {
        super(message, httpStatusCode);
    }

    public FFNotLoggedInException(String message, Throwable cause) {
        super(message, cause);
    }

    public FFNotLoggedInException(String message, Throwable cause, int httpStatusCode) {
        super(message, cause, httpStatusCode);
    }

    public FFNotLoggedInException(Throwable cause) {
        super(cause);
    }

    public FFNotLoggedInException(Throwable cause, int httpStatusCode) {
        super(cause, httpStatusCode);
    }
}
