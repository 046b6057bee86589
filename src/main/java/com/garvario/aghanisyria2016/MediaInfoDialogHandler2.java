/*
 * Used by Audio69866 when a track's tags arrive. It clears the loader and the pending item, fills
 * the info fields and shows the result, writing the fields directly on the activity.
 */
package com.garvario.aghanisyria2016;

/**
 * Fills the track info fields from the file's media metadata, then shows dialog 2.
 */
final class MediaInfoDialogHandler2 implements MediaMetadataListener
{
	final Audio69866 activity;
	final AudioItem item;
	
	
	
	
	
	MediaInfoDialogHandler2(final Audio69866 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	
	
	
	
	public void onMetadataLoaded(MediaMetadata metadata)
	{
		this.activity.removeDialog(3);
		// Nulled so the activity no longer treats a tag lookup as running.
		this.activity.trackInfoLoader = null;
		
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
		
		// Files have no stream statistics.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.getDetails();
		
		// The scroll returns to the top for the new track.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		// trackInfoItem is cleared once the result is about to be shown.
		this.activity.trackInfoItem = null;
		this.activity.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
