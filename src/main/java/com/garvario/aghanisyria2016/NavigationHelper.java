/*
 * A thin wrapper over Activity.getParentActivityIntent, which builds the intent from the
 * manifest's parent declaration.
 */
package com.garvario.aghanisyria2016;

import android.app.Activity;
import android.content.Intent;

/**
 * Finds a screen's parent as declared in the manifest (android:parentActivityName).
 */
final class NavigationHelper
{
    /**
     * An intent for the parent screen, or null when the screen has none.
     */
    static Intent getParentActivityIntent(Activity activity)
    {
        return activity.getParentActivityIntent();
    }
}
