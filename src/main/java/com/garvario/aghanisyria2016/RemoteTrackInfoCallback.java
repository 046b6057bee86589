/*
 * Callback for a live stream item on Audio69861. It closes the progress dialog, clears the
 * activity's task and pending item, writes title, status lines, description and blank tag fields
 * into the activity's trackInfo fields, resets the scroll offset and then shows the track info
 * dialog.
 */
package com.garvario.aghanisyria2016;

/**
 * Fills the track info fields for a live stream from its status, then shows the track info dialog.
 */
final class RemoteTrackInfoCallback implements StreamInfoCallback2
{
	final Audio69861 activity;
	final AudioItem item;
	
	
	
	
	
	RemoteTrackInfoCallback(final Audio69861 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	
	
	
	
	public void onStreamInfo(StreamInfo info)
	{
		this.activity.removeDialog(Audio69861.DIALOG_TRACK_INFO_PROGRESS);
		Audio69861.clearTrackInfoTask(this.activity);
		
		// Null, or the shared empty instance (compared by identity), means no status: only the
		// item title is shown and there are no stream lines.
		if(info != null && info != StreamInfo.empty())
		{
			final String newLine = System.getProperty("line.separator");
			
			// Title, blank line, song title, e.g. "Radio" + 2 separators + "Song".
			if(info.getSongTitle().length() > 0)
			{
				this.activity.trackInfoTitle = this.item.getTitle() + newLine + newLine + info.getSongTitle();
			}
			else
			{
				this.activity.trackInfoTitle = this.item.getTitle();
			}
			
			// A non-zero status reads as online. Five lines are joined with the platform line
			// separator.
			this.activity.trackInfoShoutcast = (info.getStatus() != 0 ? this.activity.getString(R.string.metadata_status_online) : this.activity.getString(R.string.metadata_status_offline)) + newLine +
				this.activity.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + newLine +
				this.activity.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + newLine +
				this.activity.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + newLine +
				this.activity.getString(R.string.metadata_bitrate, info.getBitrate());
		}
		else
		{
			this.activity.trackInfoTitle = this.item.getTitle();
			this.activity.trackInfoShoutcast = "";
		}
		
		// Streams carry no artist, album or year.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		// The description always comes from the item, whether or not any status was read.
		this.activity.trackInfoDescription = this.item.getDetails();
		
		// The scroll reset, showing flag and cleared pending item all come before showDialog, so
		// the dialog opens at the top with the new fields.
		Audio69861.resetTrackInfoScrollY(this.activity);
		this.activity.showingTrackInfo = true;
		Audio69861.clearPendingTrackInfoItem(this.activity);
		this.activity.showDialog(Audio69861.DIALOG_TRACK_INFO);
		
		// The "7.html" label marks info taken from the stream status page, unlike the "Error
		// (AssetFileDescriptor)" label logged when an asset cannot be opened.
		Analytics.trackEvent("Audio", "Show Track Info", "7.html");
	}
}
