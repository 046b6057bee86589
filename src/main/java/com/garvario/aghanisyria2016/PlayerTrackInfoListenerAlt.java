/*
 * Takes the result of a metadata lookup for one AudioItem of an Audio69723 player and turns it
 * into dialog state. The progress dialog is removed and the task reference dropped first. Every
 * trackInfo field is then overwritten, so no value from an earlier track remains. Only after that
 * is DIALOG_TRACK_INFO shown.
 */
package com.garvario.aghanisyria2016;

/**
 * Fills the track-info fields from file metadata and opens the info dialog once metadata arrives.
 */
final class PlayerTrackInfoListenerAlt implements MediaMetadataListener {

	PlayerTrackInfoListenerAlt(Audio69723 audio, AudioItem item) {
		this.player = audio;
        this.item = item;
    }

	@Override
	public final void onMetadataLoaded(MediaMetadata metadata) {
		player.removeDialog(Audio69723.DIALOG_TRACK_INFO_PROGRESS);
		player.infoTask = null;
		player.trackInfoTitle = item.getTitle();
		// When metadata is null, the dialog still opens, with the title and details only.
		if (metadata != null) {
			player.trackInfoArtist = metadata.getArtist();
			player.trackInfoAlbum = metadata.getAlbum();
			player.trackInfoYear = metadata.getYear();
		} else {
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		// The stream status text is always cleared on this path.
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.getDetails();
	    player.trackInfoScrollY = 0;
	    player.showingTrackInfo = true;

		// trackInfoItem is cleared before showDialog, so the pending lookup is no longer recorded
		// once the dialog opens.
		player.trackInfoItem = null;
		player.showDialog(Audio69723.DIALOG_TRACK_INFO);

	    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

    final Audio69723 player;
    final AudioItem  item;
}
