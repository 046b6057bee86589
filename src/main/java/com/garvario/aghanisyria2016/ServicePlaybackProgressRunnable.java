/*
 * Same once-per-second progress loop as for Audio69923, but for Audio69974's seek bar and time
 * text; it reposts progressRunnable only while playing.
 */
package com.garvario.aghanisyria2016;

final class ServicePlaybackProgressRunnable
  implements Runnable
{
  final Audio69974 audio;

  ServicePlaybackProgressRunnable(Audio69974 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    if (this.audio.audioService != null)
    {
      if (this.audio.seekBar != null)
      {
        // For -1, the seek bar still receives -1, and the time text is set to "0:00".
        int position = this.audio.audioService.getPosition();
        if (position != -1)
        {
          this.audio.seekBar.setProgress(position);
          this.audio.setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          this.audio.seekBar.setProgress(position);
          this.audio.setCurrentTime("0:00");
        }
        // When playback is not playing, nothing is reposted and the updates stop.
        if (this.audio.audioService.isPlaying())
          this.audio.seekBar.postDelayed(this.audio.progressRunnable, 1000L);
      }
    }
  }
}
