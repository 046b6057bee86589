/*
 * A Runnable for the failure path of Audio69861's track info lookup. Unlike the success callback,
 * it leaves the track info fields, showingTrackInfo and the pending item untouched.
 */
package com.garvario.aghanisyria2016;

final class NullItemRunnable implements Runnable
{
	final Audio69861 activity;
	
	
	
	
	
	NullItemRunnable(final Audio69861 activity)
	{
		this.activity = activity;
	}
	
	
	
	
	
	public void run()
	{
		// Closes the progress dialog and shows a toast in place of the info dialog.
		this.activity.removeDialog(Audio69861.DIALOG_TRACK_INFO_PROGRESS);
		android.widget.Toast.makeText(this.activity, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
