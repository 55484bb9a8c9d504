/*
 * Declares a write result: a queued operation, and the resulting object or objects.
 */
package com.zenlafen.ffef;

import java.util.List;

public interface FFWriteResponse extends FFResponse {
	FFQueuedOperation getQueuedOperation();
	<T> T getObj();
	<T> List<T> getObjs();
}
