/*
 * Button handler of the Audio69866 track-info dialog; together with the cancel listener, it resets
 * showingTrackInfo however the dialog closes.
 */
package com.garvario.aghanisyria2016;

import android.content.DialogInterface;

final class DialogClickFlagListener22 implements android.content.DialogInterface.OnClickListener
{
	final Audio69866 activity;
	
	
	
	
	
	DialogClickFlagListener22(final Audio69866 activity)
	{
		this.activity = activity;
	}
	
	
	
	
	
	public void onClick(DialogInterface dialog, int whichButton)
	{
		// Any button clears the flag, whichever one was pressed.
		this.activity.showingTrackInfo = false;
	}
}
