/*
 * Seek bar listener for Audio69866 that turns each user move into a seekTo on the audio service
 * and a TimeFormatter label. Its touch start and stop callbacks are empty, so seeking follows the
 * thumb continuously rather than on release.
 */
package com.garvario.aghanisyria2016;

import android.widget.SeekBar;

final class SeekBarChangeHandler2 implements android.widget.SeekBar.OnSeekBarChangeListener
{
	final Audio69866 activity;
	
	
	
	
	
	SeekBarChangeHandler2(final Audio69866 activity)
	{
		this.activity = activity;
	}
	
	
	
	
	
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Only user drags seek. Progress set by the updater is ignored, so updates never trigger
		// seeks.
		if(fromUser)
		{
			// With no service bound, a drag moves only the thumb and the label stays as it was.
			if(this.activity.audioService != null)
			{
				// The service seeks only while this playlist plays, but the label always follows
				// the drag.
				if(this.activity.isPlayingPlaylist())
				{
					this.activity.audioService.seekTo(progress);
				}
				this.activity.setCurrentTime(TimeFormatter.format(progress));
			}
		}
	}
	
	
	
	
	
	public void onStartTrackingTouch(SeekBar seekBar) {}
	public void onStopTrackingTouch(SeekBar seekBar) {}
}
