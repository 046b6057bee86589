/*
 * Receives loaded media metadata for one item and fills the player's track-info fields from the
 * metadata and the item. It then swaps dialog 3 for dialog 2 and logs an analytics event.
 */
package com.garvario.aghanisyria2016;

final class MetadataCallbackB
implements MediaMetadataListener
{
    final Audio69980 audio;
    final AudioItem item;

    MetadataCallbackB(Audio69980 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final MediaMetadata metadata)
    {
        audio.removeDialog(3);
        audio.trackInfoLoader = null;
        audio.trackInfoTitle = item.getTitle();

        if (metadata != null)
        {
            audio.trackInfoArtist = metadata.getArtist();
            audio.trackInfoAlbum = metadata.getAlbum();
            audio.trackInfoYear = metadata.getYear();
        }
        else
        {
            // Null metadata leaves blank strings, so no artist, album or year from an earlier item
            // is shown.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDetails();
        // The scroll offset resets to 0 so the dialog opens at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.gettingTrackInfo = null;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
