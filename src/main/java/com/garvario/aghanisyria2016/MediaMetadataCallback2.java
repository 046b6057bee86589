/*
 * Audio69887's handler for loaded tags. It closes the loading dialog by the activity's named IDs,
 * clears infoTask and trackInfoItem, fills the track info fields and opens the info dialog.
 */
package com.garvario.aghanisyria2016;

/**
 * Fills track info from the item's tag metadata, then shows the info dialog.
 */
final class MediaMetadataCallback2 implements MediaMetadataListener {
    final Audio69887 activity;
    final AudioItem item;

    MediaMetadataCallback2(Audio69887 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    public final void onMetadataLoaded(MediaMetadata metadata) {
        activity.removeDialog(Audio69887.LOADING_TRACK_INFO_DIALOG_ID);
        // Cleared first, so the activity no longer sees a tag lookup in progress.
        activity.infoTask = null;
        activity.trackInfoTitle = this.item.getTitle();
        // Null metadata keeps the title and path but blanks artist, album and year.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.getArtist();
            activity.trackInfoAlbum = metadata.getAlbum();
            activity.trackInfoYear = metadata.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Stream details never apply here, so they are always blanked.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.getDetails();
        // Reset so the info dialog opens at the top for this track.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // The pending item is dropped once its info is copied into the fields the dialog uses.
        activity.trackInfoItem = null;
        activity.showDialog(Audio69887.TRACK_INFO_DIALOG_ID);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
