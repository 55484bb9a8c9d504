/*
 * FFException subtype whose only constructor passes the given text and the fixed code 401 up.
 */
package com.zenlafen.ffef.impl;

import com.zenlafen.ffef.FFException;

public class FFSessionExpiredException  extends FFException {

    public FFSessionExpiredException (String cause) {
        super(cause, 401);
    }
}
