/*
 * Any screen that is not tall counts as small, so a null context gives false.
 */
package com.garvario.aghanisyria2016;

import android.content.Context;

public final class ScreenHelper {
    public static boolean isSmallScreen(Context context) {
        return !DisplayHelper.isTallScreen(context);
    }
}
