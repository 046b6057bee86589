/*
 * Scrolls a ScrollView to Audio69866's trackInfoScrollY, reading the field at run time so an
 * offset saved after construction is still applied.
 */
package com.garvario.aghanisyria2016;

final class ScrollToPositionRunnable3 implements Runnable
{
	final Audio69866 activity;
	final android.widget.ScrollView view;
	
	
	
	
	
	ScrollToPositionRunnable3(final Audio69866 activity, final android.widget.ScrollView view)
	{
		this.activity = activity;
		this.view = view;
	}
	
	
	
	
	
	public void run()
	{
		// Restores the saved vertical offset. The horizontal offset stays 0.
		this.view.scrollTo(0, this.activity.trackInfoScrollY);
	}
}
