/*
 * Receives media metadata for one item, removes the dialog with id 3, fills the track-info fields
 * and shows the dialog with id 2. Null metadata leaves artist, album and year empty. The stream
 * text is always cleared, and the description comes from the item.
 */
package com.garvario.aghanisyria2016;

final class TrackInfoCallback implements MediaMetadataListener {
	final Audio69714 audio;
	final AudioItem item;
	
	TrackInfoCallback(Audio69714 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(MediaMetadata metadata) {		
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		
		audio.trackInfoTitle = item.getTitle();
		if (metadata != null) {
			audio.trackInfoArtist = metadata.getArtist();
			audio.trackInfoAlbum = metadata.getAlbum();
			audio.trackInfoYear = metadata.getYear();
		} else {
			// Unable to get media metadata;
			// default to title only
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		// Stream values; not parsed for MediaMetadata
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDetails(); 
				
		// Have track info; update dialog
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoItem = null;
		audio.showDialog(2);	
		
		Analytics.trackEvent("Audio", 
				             "Show Track Info", 
				             "MediaMetadata");				
	}
	
}
