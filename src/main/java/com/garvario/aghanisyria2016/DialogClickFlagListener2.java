/*
 * Clears showingTrackInfo on any button click of the attached dialog, whichever button it was.
 */
package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

final class DialogClickFlagListener2 implements android.content.DialogInterface.OnClickListener
{
	final Audio69865 activity;
	
	
	
	
	
	DialogClickFlagListener2(final Audio69865 activity)
	{
		this.activity = activity;
	}
	
	
	
	
	
	public void onClick(DialogInterface dialog, int whichButton)
	{
		this.activity.showingTrackInfo = false;
	}
}
