package com.garvario.aghanisyria2016;

/**
 * Fallback after metadata reading failed: only the title and path are shown.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio69714 audio;
	final AudioItem item;
	
	TrackInfoErrorRunnable(Audio69714 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		// Here the reset runs before the fields are filled. The success callbacks reset only after
		// updating the views.
		audio.trackInfoItem = null;
		
		// Unable to get data for AssetFileDescriptor;
		// default to title only
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";				
		audio.trackInfoDescription = item.getDetails(); 
				
		// Had an error while reading metadata; update dialog
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);		
		
		Analytics.trackEvent("Audio", 
	  	                     "Show Track Info", 
				             "Error (AssetFileDescriptor)");	
	}
}
