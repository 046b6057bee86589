/*
 * Moves Audio69861's seek bar and current time label to the audio service position. While the
 * service plays, it reposts the activity's progressRunnable a second later, so one call starts a
 * loop that ends on pause.
 */
package com.garvario.aghanisyria2016;

/**
 * Updates the seek bar and the time label from the service position.
 */
final class ProgressRunnable implements Runnable
{
	final Audio69861 activity;
	
	
	
	
	
	ProgressRunnable(final Audio69861 activity)
	{
		this.activity = activity;
	}
	
	
	
	
	
	public void run()
	{
		// If the service or seek bar is missing, nothing is updated or reposted, which also ends
		// the loop.
		if(this.activity.audioService != null && this.activity.seekBar != null)
		{
			final int position = this.activity.audioService.getPosition();
			
			// -1 means no position: the bar is clamped to 0 and the label shows 0:00.
			if(position != -1)
			{
				this.activity.seekBar.setProgress(position);
				Audio69861.setCurrentTime(this.activity, Audio69861.formatTime(position));
			}
			else
			{
				this.activity.seekBar.setProgress(position);
				Audio69861.setCurrentTime(this.activity, "0:00");
			}
			
			// Reposts itself every 1000 ms only while playing, so updates stop once paused.
			if(this.activity.audioService.isPlaying())
			{
				this.activity.seekBar.postDelayed(this.activity.progressRunnable, 1000);
			}
		}
	}
}
