/*
 * doInBackground takes the first descriptor, points a MediaMetadataRetriever at its byte range,
 * and reads the tags through MediaMetadata.read on the background thread. onPostExecute passes the
 * result, or null, to the listener. Failures are logged, and none is thrown to the caller.
 */
package com.garvario.aghanisyria2016;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of an asset in the background and hands them to its
 * listener on the UI thread, or null when the asset could not be read. The descriptor is closed
 * once read.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, MediaMetadata> {
	private static final String TAG = "AssetInfoTask";

	private final MediaMetadataListener listener;

	AssetInfoTask(MediaMetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected MediaMetadata doInBackground(AssetFileDescriptor... descriptors) {
		// Null or empty input, or a null first descriptor, gives null before any resource is
		// opened, and only descriptors[0] is ever read.
		if (descriptors == null || descriptors.length == 0 || descriptors[0] == null) {
			return null;
		}
		AssetFileDescriptor fd = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length limit the read to the asset's own bytes within the file that
			// holds it.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return MediaMetadata.read(retriever);
		} catch (RuntimeException e) {
			Log.w(TAG, "Unable to read the tags of an asset", e);
			return null;
		} finally {
			try {
				// Release and close each have their own try, so a failure in one does not skip the
				// other, on success and failure alike.
				retriever.release();
			} catch (IOException e) {
				Log.w(TAG, "Unable to release the retriever", e);
			}
			try {
				fd.close();
			} catch (IOException e) {
				Log.w(TAG, "Unable to close the asset", e);
			}
		}
	}

	@Override
	protected void onPostExecute(MediaMetadata metadata) {
		// Called with null as well, so the listener has to handle a failed read.
		listener.onMetadataLoaded(metadata);
	}
}
