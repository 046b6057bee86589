/*
 * A single-method callback that carries the entry's uri and its new CacheState.
 */
package com.garvario.aghanisyria2016;

/**
 * Told by an AudioCacheMap whenever the status of one of its entries changes.
 */
public interface CacheListener {
	void onStatusChange(String uri, CacheState status);
}
