/*
 * Cancel handler that tells the Audio69866 screen, through showingTrackInfo, that its track-info
 * dialog is no longer shown.
 */
package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

final class DialogCancelFlagListener22 implements android.content.DialogInterface.OnCancelListener
{
	final Audio69866 activity;
	
	
	
	
	
	DialogCancelFlagListener22(final Audio69866 activity)
	{
		this.activity = activity;
	}
	
	
	
	
	
	public void onCancel(DialogInterface dialog)
	{
		// Cancelling the info dialog, e.g. with back, clears the shown flag.
		this.activity.showingTrackInfo = false;
	}
}
