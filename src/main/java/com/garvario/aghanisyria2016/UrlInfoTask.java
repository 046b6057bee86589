/*
 * doInBackground runs on a worker thread. It points a MediaMetadataRetriever at the uri, lets
 * MediaMetadata.read pull the tags and always releases the retriever. onPostExecute then passes
 * whatever came back, null included, to the listener on the UI thread.
 */
package com.garvario.aghanisyria2016;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a track given by uri in the background and hands
 * them to its listener on the UI thread, or null when the track could not be read.
 */
final class UrlInfoTask extends TrackInfoTask<String, MediaMetadata> {
	private static final String TAG = "UrlInfoTask";

	private final MediaMetadataListener listener;

	UrlInfoTask(MediaMetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected MediaMetadata doInBackground(String... urls) {
		// A missing or null uri yields null without creating a retriever.
		if (urls == null || urls.length == 0 || urls[0] == null) {
			return null;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A bad or unreachable source throws IllegalArgumentException, a RuntimeException, and
			// the catch turns that into null.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return MediaMetadata.read(retriever);
		} catch (RuntimeException e) {
			Log.w(TAG, "Unable to read the tags of " + urls[0], e);
			return null;
		} finally {
			try {
				// A failed release is only logged, so the result already chosen still stands.
				retriever.release();
			} catch (IOException e) {
				Log.w(TAG, "Unable to release the retriever", e);
			}
		}
	}

	@Override
	protected void onPostExecute(MediaMetadata metadata) {
		listener.onMetadataLoaded(metadata);
	}
}
