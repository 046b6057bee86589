/*
 * Parameterized over Host.SCREENS, so every test runs once per screen class with a fresh Host.
 * Each test opens the screen, triggers a menu item through the Robolectric shadow and checks what
 * the screen did. The checks cover the items offered, the About dialog and home, the selected row,
 * the text of the ACTION_SEND intent and the broadcasts of a cancelled playlist refresh.
 */
package com.garvario.aghanisyria2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The options menu (share, refresh, stop, modes, go to current track, About, up) and the row's
 * share entry.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MenuTest
{
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        // One parameter array per screen, and the class name labels each run.
        return Host.SCREENS.stream().map(s -> new Object[] { s }).collect(Collectors.toList());
    }

    private final Class<? extends Activity> type;
    private final Host host = new Host();

    public MenuTest(Class<? extends Activity> type)
    {
        this.type = type;
    }

    private String sharedText()
    {
        // Takes the next started activity off the shadow queue, so each call checks the share that
        // came just before it.
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theOptionsMenuOffersItsItemsAndRefreshOnlyWhenExpandable()
    {
        Activity screen = host.open(type);
        MenuBuilder menu = new MenuBuilder(screen);
        // Builds the options menu the way the framework does before showing it.
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        for (int id : new int[] { R.id.share, R.id.stop, R.id.shuffle_mode, R.id.repeat_mode, R.id.goto_current_track, R.id.about })
            assertNotNull(menu.findItem(id));
        // Refresh is offered exactly when the screen is in EXPANDABLE.
        assertEquals(Host.EXPANDABLE.contains(type), menu.findItem(R.id.refresh) != null);
    }

    @Test
    public void aboutShowsTheAppVersionAndUpLeavesTheScreen()
    {
        Activity screen = host.open(type);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.about));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The version text must contain "1.0".
        assertTrue(((TextView) dialog.findViewById(R.id.app_version)).getText().toString().contains("1.0"));
        dialog.dismiss();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void goToCurrentTrackSelectsThePlayingRowOrToasts()
    {
        Activity screen = host.open(type);
        // With nothing played yet, the item only shows a toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        host.tapRow(screen, 2);
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // Moving the selection away first means position 2 afterwards shows that the menu moved it
        // back.
        list.setSelection(0);
        ShadowToast.reset();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(2, list.getSelectedItemPosition());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheRowOrTheAppName()
    {
        Activity screen = host.open(type);
        shadowOf(screen).clickMenuItem(R.id.share);
        // Before any playback, the shared text names the app.
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), sharedText());
        host.tapRow(screen, 1);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Song 2"), sharedText());
        // Row 2, "Song 3", is shared from its context menu even though row 1 is the one playing.
        assertTrue(host.contextMenu(screen, 2, R.string.audio_context_menu_share));
        assertEquals(screen.getString(R.string.listening_to, "Song 3"), sharedText());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRefreshCancelledBeforeItRunsIsReportedOnceAsCancelled() throws Exception
    {
        // Action names carry the screen's simple name, while the STATUS extra key read below does
        // not.
        String prefix = "com.garvario.aghanisyria2016." + type.getSimpleName() + ".PlaylistManager.";
        Activity screen = host.open(type);
        shadowOf(Host.app()).clearBroadcastIntents();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh's service is built here instead of through Host.run, so CANCEL can reach it
        // before its intent is handled.
        Intent expand = shadowOf(Host.app()).getNextStartedService();
        IntentServiceController<? extends IntentService> manager = Robolectric.buildIntentService(
                (Class<? extends IntentService>) Class.forName(expand.getComponent().getClassName()), expand).create();
        // CANCEL arrives through onStartCommand before handleIntent runs the expand.
        manager.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        manager.handleIntent();
        List<String> errors = new ArrayList<>();
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents())
        {
            if ((prefix + "broadcast.ERROR").equals(intent.getAction()))
                errors.add(intent.getStringExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.STATUS"));
        }
        // Exactly one ERROR broadcast is expected, and its status must be CANCELLED_EXPANDING.
        assertEquals(Arrays.asList("CANCELLED_EXPANDING"), errors);
    }
}
