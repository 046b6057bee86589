/*
 * Sends seek-bar drags on Audio69923 to the service and mirrors the dragged position in the time
 * text.
 */
package com.garvario.aghanisyria2016;

import android.widget.SeekBar;

final class PlaybackSeekBarListener
  implements SeekBar.OnSeekBarChangeListener
{
  final Audio69923 audio;

  PlaybackSeekBarListener(Audio69923 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    // The fromUser check keeps programmatic setProgress calls from the progress runnable from
    // turning into seeks.
    if ((fromUser) && (this.audio.audioService != null))
    {
      // When the playlist is not active, the label still follows the drag, but no seek is sent.
      if (this.audio.isPlaylistActive())
        this.audio.audioService.seekTo(progress);
      this.audio.setCurrentTime(TimeFormatter.format(progress));
    }
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar)
  {
  }
}
