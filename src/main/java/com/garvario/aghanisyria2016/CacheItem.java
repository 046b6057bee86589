/*
 * A plain holder whose package-private fields are written in place by the cache code.
 */
package com.garvario.aghanisyria2016;

/**
 * One entry of the audio cache map. The map changes its fields; callers get copies from
 * AudioCacheStore.getItem.
 */
public final class CacheItem {
	CacheState state = CacheState.NONE;
	int progress;
	/**
	 * Starts as an empty string, not null.
	 */
	String filePath = "";
	boolean downloaded;

	CacheItem() {
	}

	/**
	 * Copies every field, so changes made to the entry afterwards do not show in the copy.
	 */
	CacheItem(CacheItem other) {
		this.state = other.state;
		this.progress = other.progress;
		this.filePath = other.filePath;
		this.downloaded = other.downloaded;
	}

	/**
	 * A new entry with no status, no position, no file and not downloaded.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	public CacheState getState() {
		return this.state;
	}

	/**
	 * The downloaded flag, set by AudioCacheStore.setDownloaded.
	 */
	public boolean isCached() {
		return this.downloaded;
	}
}
