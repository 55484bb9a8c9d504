/*
 * Declares a read result: whether it came from cache, whether null results are tolerated, and
 * typed or raw content.
 */
package com.zenlafen.ffef;

import java.util.List;

public interface FFReadResponse extends FFResponse {
	boolean responseCameFromCache();

	FFReadResponse setNullResponseAllowed(boolean b);
	boolean isNullResponseAllowed();

	<T> List<T> getObjs() throws FFException;
	<T> T getObj() throws FFException;
	byte[] getRawResponse() throws FFException;
}
