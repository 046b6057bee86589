/*
 * Static helpers the screens call to share one look: theme choice, action bar flags and subtitle,
 * the About item and the handling of About and home. addMenuItems and handleMenuItem pair up,
 * since the item added under R.id.about is the one handleMenuItem answers. configureActionBar's
 * homeAsUp is what makes the android.R.id.home selection reachable.
 */
package com.garvario.aghanisyria2016;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * The screens' shared look: theme, action bar, the About menu item and the home (up) button.
 */
final class ThemeHelper
{
    /** Dialog id every screen gives its About dialog. */
    private static final int DIALOG_ABOUT = 0;

    static int getThemeId(Context context)
    {
        // Every context gets the same theme resource.
        return R.style.AppTheme;
    }

    static void configureActionBar(ActionBar actionBar, boolean useLogo, boolean homeAsUp)
    {
        actionBar.setDisplayUseLogoEnabled(useLogo);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        // The same flag shows the up arrow and makes the home icon clickable.
        actionBar.setHomeButtonEnabled(homeAsUp);
    }

    /**
     * Shows the screen's label with the app name under it.
     */
    static void applyTheme(Activity activity, ActionBar actionBar, int themeId)
    {
        actionBar.setTitle(activity.getTitle());
        actionBar.setSubtitle(getAppName(activity, themeId));
    }

    static void updateActionBar(ActionBar actionBar, int themeId)
    {
        if (actionBar != null)
        {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    static void addMenuItems(MenuInflater inflater, Menu menu)
    {
        // CATEGORY_SECONDARY places About after items in the default category.
        menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY, R.string.about);
    }

    /**
     * About opens the About dialog; home goes up to the parent screen, or closes this one when it
     * has none. Returns true when the item was handled.
     */
    static boolean handleMenuItem(Activity activity, MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.about)
        {
            // showDialog(0) makes the activity's onCreateDialog build the dialog under id 0 the
            // first time, so each screen must create its About dialog for that id.
            activity.showDialog(DIALOG_ABOUT);
            return true;
        }
        if (id == android.R.id.home)
        {
            Intent parent = NavigationHelper.getParentActivityIntent(activity);
            if (parent != null)
            {
                // CLEAR_TOP returns to an existing parent instance instead of stacking a new one.
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(parent);
            }
            // Runs whether or not a parent exists, so home always leaves this screen.
            activity.finish();
            return true;
        }
        return false;
    }

    static String getAppName(Context context, int themeId)
    {
        return context.getString(R.string.app_name);
    }
}
