/*
 * Failure path for an Audio69861 track-info lookup. It uses the screen's static helpers and named
 * dialog constants instead of raw fields and ids, then opens the info dialog with only a title and
 * details.
 */
package com.garvario.aghanisyria2016;

/**
 * Fallback used when the asset cannot be opened: the dialog shows only the title and details.
 */
final class TrackInfoErrorRunnableA implements Runnable
{
	final Audio69861 activity;
	final AudioItem item;
	
	
	
	
	
	TrackInfoErrorRunnableA(final Audio69861 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	
	
	
	
	public void run()
	{
		this.activity.removeDialog(Audio69861.DIALOG_TRACK_INFO_PROGRESS);
		// The task and the pending item are cleared before the fields are refilled.
		Audio69861.clearTrackInfoTask(this.activity);
		Audio69861.clearPendingTrackInfoItem(this.activity);
		this.activity.trackInfoTitle = this.item.getTitle();
		// Blank tags keep a previous track's values out of the dialog.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.getDetails();
		Audio69861.resetTrackInfoScrollY(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Audio69861.DIALOG_TRACK_INFO);
		
		// The label marks this path in analytics.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
