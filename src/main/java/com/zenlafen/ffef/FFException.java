package com.zenlafen.ffef;

/**
 * Checked exception for every failure of the library. It carries the HTTP status code of the
 * response that caused it, or -1 when there was none: a code of 0 or less means the server could
 * not be reached.
 */
@SuppressWarnings("serial")
public class FFException extends Exception {
    private int httpStatusCode = -1;

    public FFException(String message) {
        super(message);
    }

    public FFException(String message, int httpStatusCode) {
        super(message);
        this.httpStatusCode = httpStatusCode;
    }

    public FFException(String message, Throwable cause) {
        super(message, cause);
    }

    public FFException(String message, Throwable cause, int httpStatusCode) {
        super(message, cause);
        this.httpStatusCode = httpStatusCode;
    }

    public FFException(Throwable cause) {
        super(cause);
    }

    public FFException(Throwable cause, int httpStatusCode) {
        super(cause);
        this.httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
