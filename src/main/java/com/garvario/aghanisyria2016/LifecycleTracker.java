/*
 * Static helpers that each screen calls from its matching lifecycle method. Start and stop move
 * one shared counter, and every step except restart logs the step name, the screen's class name
 * and the counter.
 */
package com.garvario.aghanisyria2016;

import android.app.Activity;
import android.util.Log;

/**
 * Writes each screen's lifecycle steps to the device log and keeps count of the started screens.
 */
final class LifecycleTracker
{
    private static final String TAG = "Lifecycle";
    /**
     * Counts onStart calls not yet matched by onStop, across all screens.
     */
    private static int startedScreens;

    static void onCreate(Activity activity)
    {
        log("create", activity);
    }

    static void onStart(Activity activity)
    {
        startedScreens++;
        log("start", activity);
    }

    static void onRestart()
    {
        Log.d(TAG, "restart");
    }

    static void onResume(Activity activity)
    {
        log("resume", activity);
    }

    static void onPause(Activity activity)
    {
        log("pause", activity);
    }

    static void onStop(Activity activity)
    {
        // Clamped so that an onStop with 0 started screens logs 0, not -1.
        startedScreens = Math.max(0, startedScreens - 1);
        log("stop", activity);
    }

    static void onDestroy(Activity activity)
    {
        log("destroy", activity);
    }

    static void onBackPressed(Activity activity)
    {
        log("back", activity);
    }

    private static void log(String step, Activity activity)
    {
        Log.d(TAG, step + " " + activity.getClass().getSimpleName() + " (" + startedScreens + " started)");
    }
}
