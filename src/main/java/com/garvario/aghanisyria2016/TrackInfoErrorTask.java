package com.garvario.aghanisyria2016;

/**
 * Fallback for a failed lookup. It shows the same dialog with only title and details filled in.
 */
final class TrackInfoErrorTask
implements Runnable
{
    final Audio69974 audio;
    final AudioItem item;

    TrackInfoErrorTask(Audio69974 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio69974.DIALOG_GETTING_TRACK_INFO);
        audio.trackInfoTask = null;
        // Here the pending item is cleared before the fields are set, while the metadata path clears
        // it after the scroll reset.
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDetails();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio69974.DIALOG_TRACK_INFO);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
