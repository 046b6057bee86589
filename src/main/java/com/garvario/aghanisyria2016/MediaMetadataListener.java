package com.garvario.aghanisyria2016;

/**
 * Receives, on the UI thread, the tags read by AssetInfoTask or UrlInfoTask.
 */
interface MediaMetadataListener {

	/**
	 * @param metadata the tags read, or null when the source could not be read
	 */
	void onMetadataLoaded(MediaMetadata metadata);
}
