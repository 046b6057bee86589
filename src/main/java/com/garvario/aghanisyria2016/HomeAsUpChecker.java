/*
 * Works out once whether home-as-up applies, and caches the answer. It is off only when the value
 * is "none" and the activity has no parent intent.
 */
package com.garvario.aghanisyria2016;

import android.app.Activity;

public final class HomeAsUpChecker {
    private boolean homeAsUp;
    private boolean homeAsUpChecked;

    public final boolean shouldUseHomeAsUp(Activity activity, String homeAsUpValue) {
        // Later calls return the first answer, whatever activity or value they pass.
        if (this.homeAsUpChecked) {
            return this.homeAsUp;
        }
        boolean noHomeAsUp = "none".equals(homeAsUpValue) && NavigationHelper.getParentActivityIntent(activity) == null;
        this.homeAsUp = !noHomeAsUp;
        this.homeAsUpChecked = true;
        return this.homeAsUp;
    }
}
