/*
 * Positive-button handler for an Audio69861 dialog; pressing it clears showingTrackInfo, as the
 * cancel listener does on back.
 */
package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

final class TrackInfoPositiveListener implements android.content.DialogInterface.OnClickListener
{
	final Audio69861 activity;
	
	
	
	
	
	TrackInfoPositiveListener(final Audio69861 activity)
	{
		this.activity = activity;
	}
	
	
	
	
	
	public void onClick(DialogInterface dialog, int whichButton)
	{
		this.activity.showingTrackInfo = false;
	}
}
