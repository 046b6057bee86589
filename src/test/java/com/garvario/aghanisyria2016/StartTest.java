/*
 * Opens every screen through Host and checks its first state. The list holds three tracks, the
 * second titled "Song 2". Play is shown and pause hidden. The cache service has loaded the
 * screen's own file, and the audio service holds a playlist.
 */
package com.garvario.aghanisyria2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Each screen opens with its own tracks, shows play, and binds the player and its cache.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StartTest
{
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Host.SCREENS.stream().map(s -> new Object[] { s }).collect(Collectors.toList());
    }

    private final Class<? extends Activity> type;

    public StartTest(Class<? extends Activity> type)
    {
        this.type = type;
    }

    @Test
    public void opensWithItsTracksAndBindsItsServices()
    {
        Host host = new Host();
        Activity screen = host.open(type);
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        // getView with no recycled view builds row 1, the second track, as the list would.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Song 2", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertTrue(Host.shown(screen, R.id.play));
        assertFalse(Host.shown(screen, R.id.pause));
        // The cache file name is the screen class's simple name plus "_cache.dat", so each screen
        // loads its own cache.
        assertEquals(type.getSimpleName() + "_cache.dat", host.cacheService.loadedFileName);
        assertTrue(host.audioService.getPlaylist() != null);
    }
}
