/*
 * Sets the window of the given activity to the RGBA_8888 pixel format in one static call and keeps
 * no state between calls.
 */
package com.garvario.aghanisyria2016;

import android.app.Activity;
import android.graphics.PixelFormat;

/**
 * Common window set-up of the screens: a 32-bit window format, so background images show
 * without banding.
 */
final class ActivityHelper
{
    static void setup(Activity activity)
    {
        activity.getWindow().setFormat(PixelFormat.RGBA_8888);
    }
}
