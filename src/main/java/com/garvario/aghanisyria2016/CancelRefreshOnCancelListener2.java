/*
 * Cancel handler of the Audio69866 screen that stops a running track-info load when its dialog is
 * cancelled.
 */
package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

final class CancelRefreshOnCancelListener2 implements DialogInterface.OnCancelListener
{
	final Audio69866 activity;
	
	
	
	
	
	CancelRefreshOnCancelListener2(final Audio69866 activity)
	{
		this.activity = activity;
	}
	
	
	
	
	
	public void onCancel(DialogInterface dialog)
	{
		// With no running loader, cancelling does nothing.
		if(this.activity.trackInfoLoader != null)
		{
			// Aborts the loader and interrupts it if running, then resets the info and drops
			// dialog 3.
			this.activity.trackInfoLoader.cancel(true);
			this.activity.trackInfoItem = null;
			this.activity.trackInfoLoader = null;
			// removeDialog drops the managed dialog, so it is built again the next time it is
			// shown instead of being reused.
			this.activity.removeDialog(3);
		}
	}
}
