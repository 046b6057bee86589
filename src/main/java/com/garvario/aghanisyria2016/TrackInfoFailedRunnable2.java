/*
 * Failure runnable for Audio69866; unlike the fallback runnables, it leaves the info fields and
 * showingTrackInfo untouched and opens no info dialog.
 */
package com.garvario.aghanisyria2016;

final class TrackInfoFailedRunnable2 implements Runnable
{
	final Audio69866 activity;
	
	
	
	
	
	TrackInfoFailedRunnable2(final Audio69866 activity)
	{
		this.activity = activity;
	}
	
	
	
	
	
	public void run()
	{
		// Closes dialog 3 and shows a toast in place of the info dialog.
		this.activity.removeDialog(3);
		android.widget.Toast.makeText(this.activity, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
