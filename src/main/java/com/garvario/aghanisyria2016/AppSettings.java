/*
 * Three static checks, each reading Environment.getExternalStorageState afresh, so their results
 * follow mount changes between calls. isAutoDownloadEnabled is the stricter one: a read-only mount
 * passes isAutoCacheEnabled but not it.
 */
package com.garvario.aghanisyria2016;

import android.os.Environment;

/**
 * Static answers on whether the audio cache may be used, read from the state of external storage,
 * where the cache folder lies.
 */
final class AppSettings {

	/**
	 * The private constructor keeps the class from being instantiated.
	 */
	private AppSettings() {
	}

	/**
	 * True when external storage is mounted for reading and writing.
	 */
	static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True when cached files can be kept in use: external storage is mounted, read-only or not.
	 * When false the cache-sync tasks clear every downloaded flag.
	 */
	static boolean isAutoCacheEnabled() {
		String state = Environment.getExternalStorageState();
		// For a state of MEDIA_MOUNTED_READ_ONLY this returns true while isStorageAvailable
		// returns false, so cached files stay in use but no download starts.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * True when queued items may be downloaded, that is when storage is writable. When true the
	 * cache-sync tasks start their queued remote items.
	 */
	static boolean isAutoDownloadEnabled() {
		return isStorageAvailable();
	}
}
