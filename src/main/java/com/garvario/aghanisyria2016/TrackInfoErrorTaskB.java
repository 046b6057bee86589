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
        audio.clearTrackInfoState();
        // Here prepareTrackInfo runs before the fields are set, while the metadata path runs it
        // after updateTrackInfoLayout.
        audio.prepareTrackInfo();
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDetails = item.getDetails();
        audio.updateTrackInfoLayout();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
