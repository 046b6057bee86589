/*
 * Once the tags for a track have loaded, closes the loading dialog, clears the activity's pending
 * task, copies the item's title and details plus the tags into the activity's track info fields,
 * and opens the track info dialog. The activity is the shared state: every field is written before
 * showDialog, which is why the dialog sees this track's values.
 */
package com.garvario.aghanisyria2016;

/**
 * Fills the track info fields from loaded media tags and then shows dialog 2 in place of dialog 3.
 */
final class Audio69974TrackInfoCallback
implements MediaMetadataListener
{
    final Audio69974 audio;
    final AudioItem item;

    Audio69974TrackInfoCallback(Audio69974 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final MediaMetadata metadata)
    {
        audio.removeDialog(Audio69974.DIALOG_GETTING_TRACK_INFO);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.getTitle();

        // When metadata is null, artist, album and year are left blank, so the dialog still opens
        // with only the title.
        if (metadata != null)
        {
            audio.trackInfoArtist = metadata.getArtist();
            audio.trackInfoAlbum = metadata.getAlbum();
            audio.trackInfoYear = metadata.getYear();
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // Tag lookups carry no stream status, so that field is always blank here.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDetails();
        // Starts the dialog's scroll at the top rather than at an earlier offset.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoItem = null;
        // Comes last so that the fields above are already filled when the dialog is created.
        audio.showDialog(Audio69974.DIALOG_TRACK_INFO);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
