/*
 * Called with the tags of a track from Audio69861. It ends the pending lookup through the
 * activity's static helpers, fills the track info fields, then replaces the progress dialog with
 * the info dialog.
 */
package com.garvario.aghanisyria2016;

/**
 * Fills the track info fields from the file's media metadata, then shows the track info dialog.
 */
final class LocalTrackInfoCallback implements MediaMetadataListener
{
	final Audio69861 activity;
	final AudioItem item;
	
	
	
	
	
	LocalTrackInfoCallback(final Audio69861 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	
	
	
	
	public void onMetadataLoaded(MediaMetadata metadata)
	{
		this.activity.removeDialog(Audio69861.DIALOG_TRACK_INFO_PROGRESS);
		// Cleared before the dialog is shown, so no lookup is left marked pending.
		Audio69861.clearTrackInfoTask(this.activity);
		
		this.activity.trackInfoTitle = this.item.getTitle();
		
		// Null metadata leaves artist, album and year empty, but the dialog is still shown.
		if(metadata != null)
		{
			this.activity.trackInfoArtist = metadata.getArtist();
			this.activity.trackInfoAlbum = metadata.getAlbum();
			this.activity.trackInfoYear = metadata.getYear();
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		
		// Files have no stream status.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.getDetails();
		
		// The new dialog opens at the top rather than at an earlier track's scroll position.
		Audio69861.resetTrackInfoScrollY(this.activity);
		this.activity.showingTrackInfo = true;
		Audio69861.clearPendingTrackInfoItem(this.activity);
		this.activity.showDialog(Audio69861.DIALOG_TRACK_INFO);
		
		// Logged with the label MediaMetadata, the same event the other metadata callbacks send.
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
