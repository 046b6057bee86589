/*
 * Copies the service's playback position to the seek bar and the time label, and reposts
 * positionUpdater every second while playing.
 */
package com.garvario.aghanisyria2016;

final class ProgressUpdateTask implements Runnable
{
    final Audio69980 player;

    ProgressUpdateTask(Audio69980 player)
    {
        this.player = player;
    }

	@Override
    public final void run()
    {
		if (player.audioService != null)
		{
			if (player.seekBar != null)
			{
				int pos = player.audioService.getPosition();

				// A position of -1 means there is none: the bar still gets -1, and the label shows
				// 0:00.
				if (pos != -1)
				{
					player.seekBar.setProgress(pos);
					player.setCurrentTime(TimeFormatter.format(pos));
				}
                else
				{
					player.seekBar.setProgress(pos);
					player.setCurrentTime("0:00");
				}

				if (player.audioService.isPlaying())
				{
					player.seekBar.postDelayed(player.positionUpdater, 1000L);
				}
			}
		}
    }
}
