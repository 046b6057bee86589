/*
 * Cancel handler for Audio69861's progress dialog. It stops the running track-info task with
 * cancel(true), which may also interrupt the task's thread, so no result reaches the screen after
 * the user backs out.
 */
package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener
{
	final Audio69861 activity;
	
	
	
	
	
	TrackInfoProgressCancelListener(final Audio69861 activity)
	{
		this.activity = activity;
	}
	
	
	
	
	
	public void onCancel(DialogInterface dialog)
	{
		// With no running task, cancelling does nothing.
		if(this.activity.trackInfoTask != null)
		{
			// Aborts the task, drops the pending item and the task, then the progress dialog.
			this.activity.trackInfoTask.cancel(true);
			Audio69861.clearPendingTrackInfoItem(this.activity);
			Audio69861.clearTrackInfoTask(this.activity);
			this.activity.removeDialog(Audio69861.DIALOG_TRACK_INFO_PROGRESS);
		}
	}
}
