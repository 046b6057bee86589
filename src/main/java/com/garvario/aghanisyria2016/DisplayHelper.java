/*
 * Decides whether a screen counts as tall by comparing the display height in pixels with a fixed
 * 500-pixel threshold. For an activity it reads the default display's metrics; for any other
 * context it reads the metrics from resources.
 */
package com.garvario.aghanisyria2016;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class DisplayHelper {
    public static boolean isTallScreen(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (context != null) {
            if (context instanceof Activity) {
                ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            } else {
                Resources res = context.getResources();
                displayMetrics = new DisplayMetrics();
                if (res != null) {
                    displayMetrics = res.getDisplayMetrics();
                }
            }
        }
        int tallThreshold = 500;
        boolean isTall = false;
        // With no context at all, the screen is assumed to be tall.
        if (context == null || displayMetrics == null) {
            isTall = true;
        } else {
            // The comparison is strict, so a height of exactly 500 gives false and 501 gives true.
            isTall = displayMetrics.heightPixels > tallThreshold;
        }
        return isTall;
    }
}
