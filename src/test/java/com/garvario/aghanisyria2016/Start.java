/*
 * Prints each launcher screen as a user would see it; nothing is asserted. It asks the package
 * manager for the package's launcher activities and, if a screen is wanted, keeps only the one
 * whose class name ends with it. It builds each screen from the launcher intent through to
 * resumed, then prints the title, each list row, and the visible player controls and times.
 */
package com.garvario.aghanisyria2016;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example, not a test: opens the launcher entries of the manifest (all, or the one named
 * by -Dscreen=Audio&lt;N&gt;) as the Android host would and prints what each screen shows.
 * Run with: mvn -q test -Dtest=Start [-Dscreen=Audio69723]
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.garvario.aghanisyria2016");
        // An empty value means no filter, so every launcher entry is shown.
        String wanted = System.getProperty("screen", "");
        for (ResolveInfo info : Host.app().getPackageManager().queryIntentActivities(launcher, 0))
        {
            String name = info.activityInfo.name;
            if (!wanted.isEmpty() && !name.endsWith("." + wanted))
                continue;
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            Host host = new Host();
            // setup takes the activity through create, start and resume. host.run then does the
            // work the start left pending, so the list is filled before it is read.
            Activity screen = Robolectric.buildActivity(type, new Intent(launcher).setClassName(Host.app(), name)).setup().get();
            host.run();
            System.out.println("== " + name.substring(name.lastIndexOf('.') + 1) + ": " + screen.getTitle());
            ListView list = (ListView) screen.findViewById(android.R.id.list);
            ListAdapter adapter = list.getAdapter();
            // A screen without an adapter prints no rows.
            for (int i = 0; (adapter != null) && (i < adapter.getCount()); i++)
            {
                View row = adapter.getView(i, null, list);
                System.out.println("  " + (i + 1) + ". " + text(row, android.R.id.text1) + " - " + text(row, android.R.id.text2));
            }
            System.out.println("  controls: " + shown(screen, R.id.prev, "prev") + shown(screen, R.id.play, "play")
                    + shown(screen, R.id.pause, "pause") + shown(screen, R.id.next, "next")
                    + text(screen.findViewById(R.id.time_current), 0) + " / " + text(screen.findViewById(R.id.time_total), 0));
        }
    }

    private static String text(View view, int id)
    {
        // An id of 0 means the view itself holds the text, as for the two time views.
        View text = (id != 0) ? view.findViewById(id) : view;
        return (text instanceof TextView) ? ((TextView) text).getText().toString() : "";
    }

    private static String shown(Activity screen, int id, String name)
    {
        View view = screen.findViewById(id);
        // A control that is missing or not visible adds nothing, so the line lists only what the
        // screen shows.
        return ((view != null) && (view.getVisibility() == View.VISIBLE)) ? "[" + name + "] " : "";
    }
}
