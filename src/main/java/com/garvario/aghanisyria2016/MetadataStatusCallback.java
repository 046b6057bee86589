/*
 * Receives stream status for one item and fills the player's track-info fields. These are the
 * title and, when status is present, a block of listener and bitrate lines; it then shows dialog
 * 2.
 */
package com.garvario.aghanisyria2016;

final class MetadataStatusCallback implements StreamInfoCallback2
{
    final Audio69980 audio;
    final AudioItem item;

    MetadataStatusCallback(Audio69980 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

	@Override
    public final void onStreamInfo(final StreamInfo status)
    {
        audio.removeDialog(3);
        audio.trackInfoLoader = null;

        // This compares by reference, so only the very object that StreamInfo.empty() returns
        // counts as empty.
        if (status != null && status != StreamInfo.empty())
		{
			final String eol = System.getProperty("line.separator");
            
            if (status.getSongTitle().length() > 0)
			{
                // Two separators leave a blank line, for example "Title", an empty line, then
                // "Song".
                audio.trackInfoTitle = item.getTitle() + eol + eol + status.getSongTitle();
			}
			else
			{
                audio.trackInfoTitle = item.getTitle();
			}

			// Any nonzero status reads as online. The five lines are joined with no trailing
			// separator.
			audio.trackInfoShoutcast = ((status.getStatus() != 0) ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline)) + eol +
					audio.getString(R.string.metadata_current_listeners, status.getCurrentListeners(), status.getUniqueListeners()) + eol +
					audio.getString(R.string.metadata_peak_listeners, status.getPeakListeners()) + eol +
					audio.getString(R.string.metadata_max_listeners, status.getMaxListeners()) + eol +
					audio.getString(R.string.metadata_bitrate, status.getBitrate());
		}
		else
		{
            audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		}

        // Stream status carries no artist, album or year, so these fields are blanked.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDetails();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.gettingTrackInfo = null;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }
}
