/*
 * Replaces Audio71036's getting-track-info dialog with its track info dialog, first writing this
 * item's values into the activity's info fields.
 */
package com.garvario.aghanisyria2016;

/**
 * Posted when the asset cannot be opened: shows dialog 2 with only the title and details.
 */
final class PostErrorRunnable implements Runnable
{
    final Audio71036 activity;
    final AudioItem item;

    PostErrorRunnable(Audio71036 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio71036.DIALOG_GETTING_TRACK_INFO);
        activity.infoTitle = item.getTitle();
        // Artist, album, year and stream text are blanked so values from an earlier track never
        // carry over.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.getDetails();
        // Resets the saved scroll offset to the top and marks the info as showing before the
        // dialog opens.
        activity.scrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio71036.DIALOG_TRACK_INFO);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
