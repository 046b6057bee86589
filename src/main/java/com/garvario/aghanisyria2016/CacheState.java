/*
 * Download and playback states share one enum, so a single status field covers both.
 */
package com.garvario.aghanisyria2016;

/**
 * State of one audio cache entry: where its download stands and what the player does with it.
 * The name of the constant travels in the STATUS extra of the STATUS_CHANGE broadcast.
 */
public enum CacheState {
	/**
	 * The state of a new CacheItem.
	 */
	NONE,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	CANCELLED,
	ERROR,
	READY,
	PLAYING,
	STREAMING,
	PAUSED,
	STOPPED
}
