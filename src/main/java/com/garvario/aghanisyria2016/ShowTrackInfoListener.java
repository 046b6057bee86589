/*
 * Handles loaded media metadata for Audio69923. It closes the progress dialog, fills the
 * track-info fields from the item and the metadata, and shows the info dialog.
 */
package com.garvario.aghanisyria2016;

final class ShowTrackInfoListener implements MediaMetadataListener
{
  final Audio69923 audio;
  final AudioItem item;

  ShowTrackInfoListener(Audio69923 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(MediaMetadata metadata)
  {
    // The progress dialog is removed and the task reference cleared before the info dialog opens.
    this.audio.removeDialog(Audio69923.GETTING_TRACK_INFO_DIALOG_ID);
    this.audio.trackInfoTask = null;

    this.audio.trackInfoTitle = this.item.getTitle();//set strings for the dialog
    if (metadata != null)
    {
      this.audio.trackInfoArtist = metadata.getArtist();
      this.audio.trackInfoAlbum = metadata.getAlbum();
      this.audio.trackInfoYear = metadata.getYear();
    }
    else
    {
      // Null metadata leaves these fields blank rather than null.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.getDetails();
    // Reset to 0 so the new dialog starts scrolled to the top, since ScrollToOffsetRunnable
    // restores this offset.
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.pendingInfoItem = null;
    this.audio.showDialog(Audio69923.SHOW_TRACK_INFO_DIALOG_ID);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
