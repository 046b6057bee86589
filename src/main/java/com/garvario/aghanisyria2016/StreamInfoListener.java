/*
 * Handles the result of a stream info lookup. After removing the progress dialog and dropping the
 * task, it builds the title and a multi-line status block from the StreamInfo. It then blanks
 * artist, album and year and opens the track-info dialog.
 */
package com.garvario.aghanisyria2016;

/**
 * Shows the track info dialog for a stream, with status lines in place of artist, album and year.
 */
final class StreamInfoListener implements StreamInfoCallback2 {

	StreamInfoListener(Audio69723 audio, AudioItem item) {
		this.player = audio;
        this.item = item;
    }

	@Override
	public final void onStreamInfo(StreamInfo streamMetadata) {
		player.removeDialog(Audio69723.DIALOG_TRACK_INFO_PROGRESS);
		player.infoTask = null;
		// Both null and the shared StreamInfo.empty() instance fall back to the plain item title
		// with no status text; the comparison is by reference, not by content.
		if ((streamMetadata != null) && (streamMetadata != StreamInfo.empty())) {
			String separator = System.getProperty("line.separator");
            if (streamMetadata.getSongTitle().length() > 0) {
            	// The title and song are joined by two line separators. For example, an item
            	// titled "Radio" playing "Song" shows "Radio", a blank line, then "Song". An empty
            	// song title leaves the item title alone.
            	player.trackInfoTitle = item.getTitle() + separator + separator + streamMetadata.getSongTitle();
            } else {
            	player.trackInfoTitle = item.getTitle();
            }
			// Builds five lines: online if the status is nonzero and offline otherwise, then
			// current and unique listeners, peak listeners, max listeners and bitrate, each from
			// its own format string.
			player.trackInfoShoutcast = ((streamMetadata.getStatus() != 0) ? player.getString(R.string.metadata_status_online) : player.getString(R.string.metadata_status_offline)) + separator +
					player.getString(R.string.metadata_current_listeners, streamMetadata.getCurrentListeners(), streamMetadata.getUniqueListeners()) + separator +
					player.getString(R.string.metadata_peak_listeners, streamMetadata.getPeakListeners()) + separator +
					player.getString(R.string.metadata_max_listeners, streamMetadata.getMaxListeners()) + separator +
					player.getString(R.string.metadata_bitrate, streamMetadata.getBitrate());
		} else {
			player.trackInfoTitle = item.getTitle();
			player.trackInfoShoutcast = "";
		}
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoDescription = item.getDetails();
	    player.trackInfoScrollY = 0;
	    player.showingTrackInfo = true;

		player.trackInfoItem = null;
		player.showDialog(Audio69723.DIALOG_TRACK_INFO);
	
	    Analytics.trackEvent("Audio", "Show Track Info", "7.html");
	}

    final Audio69723 player;
    final AudioItem  item;
}
