/*
 * Copies Audio69866's audio service position into its seek bar and, formatted by TimeFormatter,
 * into the current time label. It then reposts the activity's progressUpdater field a second later
 * while the service plays.
 */
package com.garvario.aghanisyria2016;

/**
 * Updates the seek bar and the time label from the service position.
 */
final class ProgressUpdateRunnable22 implements Runnable
{
	final Audio69866 activity;
	
	
	
	
	
	ProgressUpdateRunnable22(final Audio69866 activity)
	{
		this.activity = activity;
	}
	
	
	
	
	
	public void run()
	{
		// A missing service or seek bar skips both the update and the repost, which ends the loop.
		if(this.activity.audioService != null)
		{
			if(this.activity.seekBar != null)
			{
				final int position = this.activity.audioService.getPosition();
				
				// -1 means no position. The bar is given -1, which it clamps to 0, and the label
				// shows 0:00.
				if(position != -1)
				{
					this.activity.seekBar.setProgress(position);
					this.activity.setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					this.activity.seekBar.setProgress(position);
					this.activity.setCurrentTime("0:00");
				}
				
				// Reposts itself every 1000 ms only while playing, so updates stop once paused.
				if(this.activity.audioService.isPlaying())
				{
					// Continue running while playing.
					this.activity.seekBar.postDelayed(this.activity.progressUpdater, 1000);
				}
			}
		}
	}
}
