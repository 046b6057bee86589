package com.garvario.aghanisyria2016;

/**
 * Fallback for a failed lookup. It shows the same dialog with only title and details filled in.
 */
final class TrackInfoErrorTaskB
implements Runnable
{
    final Audio69980 audio;
    final AudioItem item;

    TrackInfoErrorTaskB(Audio69980 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoLoader = null;
        // Here the pending item is cleared before the fields are set, while the metadata path
        // clears it after resetting the scroll offset.
        audio.gettingTrackInfo = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDetails();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
