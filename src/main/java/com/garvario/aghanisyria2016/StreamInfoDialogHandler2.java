/*
 * Turns stream status for one item into the activity's track-info fields. It removes dialog 3,
 * clears the loader and pending item, and shows dialog 2. Valid info adds the stream's song title
 * and a multi-line status block. Null or the StreamInfo.empty() object falls back to the item
 * title with no status text.
 */
package com.garvario.aghanisyria2016;

final class StreamInfoDialogHandler2 implements StreamInfoCallback2
{
	final Audio69866 activity;
	final AudioItem item;
	
	
	
	
	
	StreamInfoDialogHandler2(final Audio69866 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	
	
	
	
	public void onStreamInfo(StreamInfo info)
	{
		this.activity.removeDialog(3);
		this.activity.trackInfoLoader = null;
		
		// The comparison with StreamInfo.empty() is by reference.
		if(info != null && info != StreamInfo.empty())
		{
			final String newLine = System.getProperty("line.separator");
			
			if(info.getSongTitle().length() > 0)
			{
				// Append stream title after the item title.
				this.activity.trackInfoTitle = this.item.getTitle() + newLine + newLine + info.getSongTitle();
			}
			else
			{
				this.activity.trackInfoTitle = this.item.getTitle();
			}
			
			// Five localized lines joined by the platform line separator: online if status is
			// nonzero and offline otherwise, then current and unique listeners, peak, max and
			// bitrate. For example, status 0 puts the offline string first.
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
		
		// Streams carry no artist, album or year. The description comes from the item details.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoDescription = this.item.getDetails();
		
		this.activity.trackInfoScrollY = 0;
		// The flag is set before the pending item is cleared.
		this.activity.showingTrackInfo = true;
		this.activity.trackInfoItem = null;
		this.activity.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "7.html");
	}
}
