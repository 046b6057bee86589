/*
 * Toggles Audio69861's current time view on each run and keeps the state in the activity's
 * timeHidden flag, so a repeating caller makes the time blink; a missing view skips the run
 * without flipping the flag.
 */
package com.garvario.aghanisyria2016;

import android.view.View;

/**
 * Each run flips the visibility of the current time view.
 */
final class ProgressTickCallback implements Runnable
{
	final Audio69861 activity;
	
	
	
	
	
	ProgressTickCallback(final Audio69861 activity)
	{
		this.activity = activity;
	}
	
	
	
	
	
	public void run()
	{
		if(this.activity.currentTimeView != null)
		{
			// Shows or hides the view, then flips the flag, so repeated runs make it blink.
			if(this.activity.timeHidden) this.activity.currentTimeView.setVisibility(View.VISIBLE);
			else this.activity.currentTimeView.setVisibility(View.INVISIBLE);
			this.activity.timeHidden = !this.activity.timeHidden;
		}
	}
}
