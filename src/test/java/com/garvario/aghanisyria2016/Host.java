/*
 * Each test builds one Host. Its fields create a real AudioService and AudioCacheService, and the
 * constructor registers their binders with the shadow application for the two START intents and
 * fixes every media file's length. The actions open, tapRow, click and contextMenu each end with
 * run, which idles the main looper and hands the next started service intent to handle until none
 * is left. That way assertions see the state after all follow-up work. await repeats run with
 * short sleeps for work on other threads, and the static helpers read views and swap or read a
 * screen's playlist by reflection.
 */
package com.garvario.aghanisyria2016;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The screens the tests run on, and plays the Android host's part that Robolectric leaves out: one real AudioService and one real
 * AudioCacheService answer every bind and start, and each started IntentService runs its intent.
 * Media files last DURATION milliseconds for ShadowMediaPlayer.
 */
class Host
{
    static final int DURATION = 3000;
    /**
     * The screens every parameterized test runs against.
     */
    static final List<Class<? extends Activity>> SCREENS = Arrays.<Class<? extends Activity>>asList(Audio69714.class,
            Audio69719.class, Audio69723.class, Audio69861.class, Audio69865.class, Audio69866.class, Audio69887.class,
            Audio69919.class, Audio69923.class, Audio69974.class, Audio69980.class, Audio71036.class);
    /** The screens whose shipped data holds a podcast entry. */
    static final List<Class<? extends Activity>> EXPANDABLE = Arrays.<Class<? extends Activity>>asList(Audio69723.class,
            Audio69861.class, Audio69866.class, Audio69919.class, Audio69974.class, Audio71036.class);

    final Application app = app();
    /**
     * Created once per Host; every bind to either START intent gets this instance's binder, so
     * tests read the same service the screens use.
     */
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();

    Host()
    {
        // The second MediaInfo argument is the preparation delay, 0, so prepare completes at once
        // and a track ends after 3000 ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowApplication shadow = shadowOf(app);
        shadow.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.garvario.aghanisyria2016.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadow.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.garvario.aghanisyria2016.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Delivers pending broadcasts and runs every started service until none is left.
     */
    void run()
    {
        // At most 50 intents per call, so services that keep starting each other cannot loop
        // forever.
        for (int round = 0; round < 50; round++)
        {
            // Idling first lets posted callbacks and broadcasts from the last handled intent run,
            // and these may start more services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            handle(intent);
        }
    }

    /**
     * Waits for background work (AsyncTasks, IntentServices) until the condition holds.
     */
    void await(java.util.function.BooleanSupplier condition)
    {
        // Up to 500 tries with 20 ms sleeps, roughly ten seconds plus the time spent in run.
        for (int i = 0; (i < 500) && !condition.getAsBoolean(); i++)
        {
            run();
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        // Checked once more because the loop also stops after its last try.
        if (!condition.getAsBoolean())
            throw new AssertionError("timed out");
    }

    /**
     * Shows another playlist in the screen, as a loaded playlist would be.
     */
    static void usePlaylist(Activity screen, Playlist playlist) throws IllegalAccessException
    {
        // Sets only fields declared on the screen's own class, not inherited ones; the adapter
        // then gets the same playlist so the list and the fields agree.
        for (java.lang.reflect.Field field : screen.getClass().getDeclaredFields())
        {
            if (field.getType() == Playlist.class)
            {
                field.setAccessible(true);
                field.set(screen, playlist);
            }
        }
        ((PlaylistAdapter) ((ListView) screen.findViewById(android.R.id.list)).getAdapter()).setPlaylist(playlist);
    }

    /**
     * The playlist the screen's list shows.
     */
    static Playlist listed(Activity screen) throws ReflectiveOperationException
    {
        // Reads the adapter's private playlist field.
        java.lang.reflect.Field field = PlaylistAdapter.class.getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(((ListView) screen.findViewById(android.R.id.list)).getAdapter());
    }

    <T extends Activity> T open(Class<T> type)
    {
        // setup takes the screen through create to resume, and run then handles the services it
        // started while binding.
        T screen = Robolectric.buildActivity(type).setup().get();
        run();
        return screen;
    }

    /**
     * Taps the row at position, as a user would.
     */
    void tapRow(Activity screen, int position)
    {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // The position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        run();
    }

    void click(Activity screen, int id)
    {
        screen.findViewById(id).performClick();
        run();
    }

    /**
     * Long-presses the row at position and chooses the context menu entry titled titleId; false
     * when the menu does not offer it.
     */
    boolean contextMenu(Activity screen, int position, int titleId)
    {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        View row = list.getAdapter().getView(position, null, list);
        // Asks the screen to fill the menu as a long press would, with the row's position in the
        // menu info.
        screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(row, position, position));
        for (int i = 0; i < menu.size(); i++)
        {
            // Items are matched by title text, so if two share a title the first one is chosen.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId)))
            {
                screen.onContextItemSelected(menu.getItem(i));
                run();
                return true;
            }
        }
        return false;
    }

    static String text(Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity screen, int id)
    {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @SuppressWarnings("unchecked")
    private void handle(Intent intent)
    {
        String name = intent.getComponent().getClassName();
        // Both bound services get flags 0 and start id 1 for every command.
        if (name.equals(AudioService.class.getName()))
            audioService.onStartCommand(intent, 0, 1);
        else if (name.equals(AudioCacheService.class.getName()))
            cacheService.onStartCommand(intent, 0, 1);
        else
        {
            try
            {
                Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(name);
                // Any other component is treated as an IntentService, built fresh and made to
                // handle this one intent.
                Robolectric.buildIntentService(type, intent).create().handleIntent();
            }
            catch (ClassNotFoundException e)
            {
                throw new AssertionError(e);
            }
        }
    }
}
