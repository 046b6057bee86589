/*
 * Implemented by AudioCacheMap. Getters never return null for an unknown uri, and the setters take
 * the same uri as their key.
 */
package com.garvario.aghanisyria2016;

/**
 * The audio cache as its users see it: one entry per uri with a status, a saved position
 * (progress), a file path and a downloaded flag. An unknown uri answers false, CacheState.NONE,
 * an empty string or CacheItem.empty(); a setter on an unknown uri creates its entry.
 */
public interface AudioCacheStore {
	boolean hasItem(String uri);

	/** The entry's downloaded flag. */
	boolean isCached(String uri);

	CacheState getStatus(String uri);

	String getFilePath(String uri);

	/** Name part of the entry's file path. */
	String getFileName(String uri);

	/** Path inside getCacheDirPath() where the file for uri is to be stored. */
	String generatePath(String uri);

	/**
	 * Takes the same uri as the other methods; an unknown one gives CacheItem.empty().
	 */
	CacheItem getItem(String key);

	/** Path of the folder downloads go to (a String, so it does not clash with Context.getCacheDir()). */
	String getCacheDirPath();

	void setListener(CacheListener listener);

	/**
	 * progress is the saved position, stored without changing the status.
	 */
	void setProgress(String key, int progress);

	/**
	 * Tells the listener only when the status actually changes.
	 */
	void setStatus(String key, CacheState status);

	void setProgressAndStatus(String key, int progress, CacheState status);

	void setFilePath(String key, String filePath);

	void setDownloaded(String key, boolean downloaded);
}
