/*
 * Every method writes one info line under the Analytics tag and keeps no state, so calls may come
 * in any order, and an endSession without a startSession still just logs.
 */
package com.garvario.aghanisyria2016;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service, which cannot be had here: sessions and events are written
 * to the device log (android.util.Log) and nothing leaves the device, so analytics is always
 * enabled and no notice is required.
 */
final class Analytics
{
    private static final String TAG = "Analytics";

    static void init(Activity activity)
    {
        // Only the simple class name is logged, and a null activity throws NullPointerException
        // here.
        Log.i(TAG, "init " + activity.getClass().getSimpleName());
    }

    static void startSession(Activity activity, String folder)
    {
        // A null folder is printed as the word null.
        Log.i(TAG, "start session " + activity.getClass().getSimpleName() + " " + folder);
    }

    static void endSession(Activity activity)
    {
        Log.i(TAG, "end session " + activity.getClass().getSimpleName());
    }

    static void trackEvent(String category, String action, String label)
    {
        // String concatenation turns a null argument into the word null, so a null label gives an
        // entry ending in "/null".
        Log.i(TAG, "event " + category + "/" + action + "/" + label);
    }

    static void logEvent(String category, String action, String label)
    {
        // With a null label the trailing part is left out, so logEvent("Audio", "Play") writes
        // "log Audio/Play".
        Log.i(TAG, "log " + category + "/" + action + ((label != null) ? "/" + label : ""));
    }

    static void logEvent(String category, String action)
    {
        // Delegates with a null label, which gives the shorter log form.
        logEvent(category, action, null);
    }

    static boolean isEnabled()
    {
        return true;
    }

    /**
     * The context is not read.
     */
    static boolean isNoticeRequired(Context context)
    {
        return false;
    }
}
