package com.garvario.aghanisyria2016;

/**
 * Used when metadata cannot be read: the info dialog still opens with title and path only, and every
 * other field is empty.
 */
final class TrackInfoErrorRunnableAlt implements Runnable {

	TrackInfoErrorRunnableAlt(Audio69723 audio, AudioItem item) {
		this.player = audio;
        this.item = item;
    }

	@Override
	public final void run() {
		player.removeDialog(Audio69723.DIALOG_TRACK_INFO_PROGRESS);
		player.infoTask = null;
	    player.trackInfoItem = null;
	    player.trackInfoTitle = item.getTitle();
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.getDetails();
	    player.trackInfoScrollY = 0;
	    player.showingTrackInfo = true;
	    player.showDialog(Audio69723.DIALOG_TRACK_INFO);

	    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

    final Audio69723 player;
    final AudioItem  item;
}
