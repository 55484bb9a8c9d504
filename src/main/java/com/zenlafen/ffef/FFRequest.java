package com.zenlafen.ffef;

/**
 * Base of read and write requests, giving the owning ZenlaFen instance.
 */
public interface FFRequest {
	ZenlaFen getFF();
}
