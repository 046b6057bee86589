/*
 * Runs on Audio69866 when a track-info lookup fails. It closes dialog 3, drops the loader and
 * opens dialog 2 with empty tag fields.
 */
package com.garvario.aghanisyria2016;

/**
 * Fallback used when the file cannot be opened: the dialog shows only the title and details.
 */
final class TrackInfoErrorRunnable22 implements Runnable
{
	final Audio69866 activity;
	final AudioItem item;
	
	
	
	
	
	TrackInfoErrorRunnable22(final Audio69866 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	
	
	
	
	public void run()
	{
		this.activity.removeDialog(3);
		// Nulling the loader records that no lookup is running for this screen.
		this.activity.trackInfoLoader = null;
		// Here the pending item is cleared before the fields are refilled, not after as in the other
		// handlers.
		this.activity.trackInfoItem = null;
		this.activity.trackInfoTitle = this.item.getTitle();
		// Tags are blanked so values from a previously shown track do not appear.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.getDetails();
		// The new dialog content starts scrolled to the top, and the flag is raised before
		// showDialog reads it.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
		
		// The label marks this path in analytics.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
