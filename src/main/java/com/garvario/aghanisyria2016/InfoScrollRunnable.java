/*
 * Reads scrollY when run, not when built, so a value changed after the runnable was created is the
 * one applied. The horizontal scroll always goes to 0.
 */
package com.garvario.aghanisyria2016;

import android.widget.ScrollView;

/**
 * Restores the saved vertical scroll of the track info dialog, read when the task runs.
 */
final class InfoScrollRunnable implements Runnable
{
    final Audio71036 activity;
    final ScrollView scrollView;

    InfoScrollRunnable(Audio71036 activity, ScrollView scrollView)
    {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, activity.scrollY);
    }
}
