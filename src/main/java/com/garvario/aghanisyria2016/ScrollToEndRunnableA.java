/*
 * Moves a ScrollView to the vertical offset stored in Audio69861's trackInfoScrollY, reading the
 * field when it runs rather than when it is built.
 */
package com.garvario.aghanisyria2016;

final class ScrollToEndRunnableA implements Runnable
{
	final Audio69861 activity;
	final android.widget.ScrollView view;
	
	
	
	
	
	ScrollToEndRunnableA(final Audio69861 activity, final android.widget.ScrollView view)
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
