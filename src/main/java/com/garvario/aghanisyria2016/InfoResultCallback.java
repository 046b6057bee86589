/*
 * Called with the tags of a looked-up track. It ends the lookup state (progress dialog, task and
 * pending item) and fills the activity's info fields before showing the result dialog.
 */
package com.garvario.aghanisyria2016;

/**
 * Fills the track info fields from the file's metadata and shows dialog 2 in place of dialog 3.
 */
final class InfoResultCallback implements MediaMetadataListener
{
    final Audio71036 activity;
    final AudioItem item;

    InfoResultCallback(Audio71036 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata)
    {
        activity.removeDialog(Audio71036.DIALOG_GETTING_TRACK_INFO);
        // Nulled so that InfoCancelRunnable finds no pending lookup, and does nothing if a cancel
        // arrives later.
        activity.infoLoadTask = null;
        activity.infoTitle = item.getTitle();

        // Null metadata still opens the dialog, with empty artist, album and year.
        if (metadata != null)
        {
            activity.infoArtist = metadata.getArtist();
            activity.infoAlbum = metadata.getAlbum();
            activity.infoYear = metadata.getYear();
        }
        else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }

        // Always empty here, since file metadata carries no stream details.
        activity.infoShoutcast = "";
        activity.infoDescription = item.getDetails();
        // Back to the top, and InfoScrollRunnable later scrolls to this value.
        activity.scrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingInfoItem = null;
        activity.showDialog(Audio71036.DIALOG_TRACK_INFO);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
