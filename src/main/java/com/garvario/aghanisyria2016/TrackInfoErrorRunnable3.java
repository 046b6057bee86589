package com.garvario.aghanisyria2016;

final class TrackInfoErrorRunnable3 implements Runnable
{
  final Audio69923 audio;
  final AudioItem item;

  TrackInfoErrorRunnable3(Audio69923 paramAudio, AudioItem paramAudioItem)
  {
    this.audio = paramAudio;
    this.item = paramAudioItem;
  }

  /**
   * Used when the file can't be read: the dialog shows title and subtitle only.
   */
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio69923.clearTrackInfoState(this.audio);
    // Runs before the fields are set, unlike the metadata path, which calls it after binding.
    Audio69923.prepareTrackInfo(this.audio);
    this.audio.trackInfoTitle = this.item.getTitle();
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoSubtitle = this.item.getSubtitle();
    Audio69923.bindTrackInfoViews(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
