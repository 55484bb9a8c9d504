/*
 * Declares what a response exposes: its owning ZenlaFen and a status message.
 */
package com.zenlafen.ffef;

public interface FFResponse {
	ZenlaFen getFF();
	String getStatusMessage() ;
}
