/*
 * Fills the track-info fields of an Audio69887 activity from the item's title and details alone,
 * empties artist, album, year and shoutcast, then replaces the loading dialog with the track-info
 * dialog.
 */
package com.garvario.aghanisyria2016;

/**
 * Both fields are final and set once, so each instance reports one item to one activity.
 */
final class AssetInfoRunnable2 implements Runnable {
    final Audio69887 activity;
    final AudioItem item;

    AssetInfoRunnable2(Audio69887 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Used when no metadata could be read. The dialog shows only title and path, and analytics
     * records this path as an error.
     */
    public final void run() {
        // The loading dialog is removed before the info dialog is shown, so the two do not stay
        // open together.
        activity.removeDialog(Audio69887.LOADING_TRACK_INFO_DIALOG_ID);
        activity.infoTask = null;
        // Dropping the task and item references leaves the activity with no pending info request.
        activity.trackInfoItem = null;
        activity.trackInfoTitle = this.item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.getDetails();
        // The scroll position is reset, so the dialog opens at the top of the text.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio69887.TRACK_INFO_DIALOG_ID);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
