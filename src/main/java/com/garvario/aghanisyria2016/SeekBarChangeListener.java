/*
 * Seek bar listener for Audio69861 that treats the progress as a playback position. Each user move
 * seeks the audio service there and sets the label through the activity's static formatTime and
 * setCurrentTime helpers; touch start and stop do nothing.
 */
package com.garvario.aghanisyria2016;

import android.widget.SeekBar;

final class SeekBarChangeListener implements android.widget.SeekBar.OnSeekBarChangeListener
{
	final Audio69861 activity;
	
	
	
	
	
	SeekBarChangeListener(final Audio69861 activity)
	{
		this.activity = activity;
	}
	
	
	
	
	
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Only user drags seek, and the service seeks only while this playlist plays; the label
		// always follows the drag.
		if(fromUser)
		{
			// With no service bound nothing changes, not even the label.
			if(this.activity.audioService != null)
			{
				if(this.activity.isPlayingPlaylist())
				{
					this.activity.audioService.seekTo(progress);
				}
				Audio69861.setCurrentTime(this.activity, Audio69861.formatTime(progress));
			}
		}
	}
	
	
	
	
	
	public void onStartTrackingTouch(SeekBar seekBar) {}
	public void onStopTrackingTouch(SeekBar seekBar) {}
}
