/*
 * Each run flips the current-time view between visible and invisible, so posting it repeatedly
 * makes the time blink.
 */
package com.garvario.aghanisyria2016;

import android.view.View;

final class BlinkRunnable22 implements Runnable
{
	final Audio69866 activity;
	
	
	
	
	
	BlinkRunnable22(Audio69866 activity)
	{
		this.activity = activity;
	}
	
	
	
	
	
	public void run()
	{
		if(this.activity.timeCurrentView != null)
		{
			if(this.activity.timeHidden) this.activity.timeCurrentView.setVisibility(View.VISIBLE);
			else this.activity.timeCurrentView.setVisibility(View.INVISIBLE);
			// The flag changes only when a view exists, so it keeps matching the view's actual
			// visibility.
			this.activity.timeHidden = !this.activity.timeHidden;
		}
	}
}
