/*
 * Handles stream info for Audio69974. It closes the progress dialog, builds the title and a
 * stream-status block from the info, and shows the track-info dialog.
 */
package com.garvario.aghanisyria2016;

final class StreamInfoListener2 implements StreamInfoCallback2
{
  final Audio69974 audio;
  final AudioItem item;

  StreamInfoListener2(Audio69974 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo info)
  {
    this.audio.removeDialog(Audio69974.DIALOG_GETTING_TRACK_INFO);
    this.audio.trackInfoTask = null;
    // Null, and the StreamInfo.empty() object compared by identity, both fall back to the
    // title alone.
    if ((info != null) && (info != StreamInfo.empty()))
    {
      // Uses the platform line separator for the blank line and the line breaks below.
      String newline = System.getProperty("line.separator");
      // For example, a title "Radio" with song "Tune" gives "Radio", a blank line, then "Tune".
      if (info.getSongTitle().length() > 0)
        this.audio.trackInfoTitle = (this.item.getTitle() + newline + newline + info.getSongTitle());
      else
        this.audio.trackInfoTitle = this.item.getTitle();
      // Builds five lines. The first reads online when getStatus() is non-zero and offline when it
      // is 0. The others give current and unique listeners, peak listeners, maximum listeners and
      // bitrate, each from a formatted string resource.
      this.audio.trackInfoShoutcast = new StringBuilder()
        .append(info.getStatus() != 0 ? this.audio.getString(R.string.metadata_status_online)
          : this.audio.getString(R.string.metadata_status_offline)).append(newline)
        .append(this.audio.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners()) })).append(newline)
        .append(this.audio.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.getPeakListeners()) })).append(newline)
        .append(this.audio.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.getMaxListeners()) })).append(newline)
        .append(this.audio.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.getBitrate()) })).toString();
    }
    else
    {
      this.audio.trackInfoTitle = this.item.getTitle();
      this.audio.trackInfoShoutcast = "";
    }
    // Artist, album and year are always blank on this path, whatever the stream info holds.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoDescription = this.item.getDetails();
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.trackInfoItem = null;
    this.audio.showDialog(Audio69974.DIALOG_TRACK_INFO);
    Analytics.trackEvent("Audio", "Show Track Info", "7.html");
  }
}
