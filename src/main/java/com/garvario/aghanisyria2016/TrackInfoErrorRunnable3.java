/*
 * Fallback when the track info cannot be read: it closes the progress dialog and shows the info
 * dialog with only the item's title and details.
 */
package com.garvario.aghanisyria2016;

final class TrackInfoErrorRunnable3 implements Runnable
{
  final Audio69923 audio;
  final AudioItem item;

  TrackInfoErrorRunnable3(Audio69923 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio69923.GETTING_TRACK_INFO_DIALOG_ID);
    this.audio.trackInfoTask = null;
    // Runs before the fields are set, unlike the metadata path, which clears it after them.
    this.audio.pendingInfoItem = null;
    this.audio.trackInfoTitle = this.item.getTitle();
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.getDetails();
    // Reset so the info dialog opens scrolled to the top.
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio69923.SHOW_TRACK_INFO_DIALOG_ID);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
