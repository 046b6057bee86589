package com.garvario.aghanisyria2016;

import android.widget.SeekBar;

final class PlaybackSeekBarListener
  implements SeekBar.OnSeekBarChangeListener
{
  final Audio69923 audio;

  PlaybackSeekBarListener(Audio69923 paramAudio)
  {
    this.audio = paramAudio;
  }

  @Override
  public final void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean)
  {
    // Only user drags act, so the progress updater's setProgress calls never trigger a seek.
    if ((paramBoolean) && (this.audio.audioService != null))
    {
      // Without an active playlist the label still follows the thumb, but nothing seeks.
      if (this.audio.isPlaylistActive())
        this.audio.audioService.seekTo(paramInt);
      this.audio.setCurrentTime(TimeFormatter.format(paramInt));
    }
  }

  @Override
  public final void onStartTrackingTouch(SeekBar paramSeekBar)
  {
  }

  @Override
  public final void onStopTrackingTouch(SeekBar paramSeekBar)
  {
  }
}
