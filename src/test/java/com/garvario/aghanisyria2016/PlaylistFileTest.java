/*
 * Checks, for each screen that expands its playlist, how the playlist JSON file in the app's files
 * folder is written, reloaded, refreshed, judged stale and refused. Each test opens the screen
 * through Host, then reads or edits the file and the shared preferences, and reopens with a fresh
 * Host. Outcomes are read from the broadcasts PlaylistManager sends, matched by action and STATUS
 * extra. Broadcasts are cleared before the step under test, so only that step's broadcasts count.
 */
package com.garvario.aghanisyria2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The playlist file of an expandable screen: expand, save and load through its PlaylistManager.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistFileTest
{
    /**
     * Keeps the order of Host.SCREENS and drops the screens not in Host.EXPANDABLE, so each run is
     * named by its class.
     */
    static final List<Class<? extends Activity>> EXPANDABLE = Host.SCREENS.stream()
            .filter(s -> Host.EXPANDABLE.contains(s)).collect(Collectors.toList());

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return EXPANDABLE.stream().map(s -> new Object[] { s }).collect(Collectors.toList());
    }

    private final Class<? extends Activity> type;
    private final String name;
    private final Host host = new Host();

    public PlaylistFileTest(Class<? extends Activity> type)
    {
        this.type = type;
        this.name = type.getSimpleName();
    }

    private File file()
    {
        // The file every test reads and rewrites, e.g. "Audio69723_playlist.json" for a screen
        // class with that simple name.
        return new File(Host.app().getFilesDir(), name + "_playlist.json");
    }

    /** The STATUS extra of the last broadcast with this action, or null. */
    private String lastStatus(String action)
    {
        // Later matches overwrite earlier ones, so the last broadcast wins. String.valueOf turns a
        // missing STATUS extra into the text "null". So "null" means the broadcast came without a
        // status, while a null return means no such broadcast came at all.
        String status = null;
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents())
        {
            if (("com.garvario.aghanisyria2016." + name + ".PlaylistManager.broadcast." + action).equals(intent.getAction()))
                status = String.valueOf(intent.getStringExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.STATUS"));
        }
        return status;
    }

    @Test
    public void aMissingFileIsExpandedAndSavedAndTheNextStartLoadsIt() throws Exception
    {
        Activity screen = host.open(type);
        // The first start finds no file, reports NOT_FOUND, expands the playlist to its three
        // tracks and writes the file.
        assertEquals("NOT_FOUND", lastStatus("PLAYLIST_NOT_LOADED"));
        assertTrue(file().exists());
        assertEquals(3, ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount());

        // The file gets more tracks, so that a shuffled order cannot pass for the list order, and
        // shuffle is on when the next start loads it.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
        JSONArray tracks = json.getJSONArray("tracks");
        // Copies of track 0 bring the file to 20 tracks, each with its own uri, track3.ogg to
        // track19.ogg. The copy is made through toString, so changing its uri leaves track 0 as it
        // was.
        for (int i = tracks.length(); i < 20; i++)
            tracks.put(new JSONObject(tracks.getJSONObject(0).toString()).put("uri", "track" + i + ".ogg"));
        Files.write(file().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        // commit writes synchronously, so the mode is in place before the next start reads it.
        Host.app().getSharedPreferences("com.garvario.aghanisyria2016.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").commit();
        shadowOf(Host.app()).clearBroadcastIntents();
        // A new Host stands for a fresh start that reads the saved file instead of expanding
        // again.
        Activity again = new Host().open(type);
        assertEquals("null", lastStatus("PLAYLIST_LOADED"));
        assertNull(lastStatus("PLAYLIST_NOT_LOADED"));
        assertEquals(20, ((ListView) again.findViewById(android.R.id.list)).getAdapter().getCount());
        Playlist playlist = Host.listed(again);
        playlist.setCurrentIndex(0);
        // listOrder stays true only if each of the 19 manual steps lands on the next list index,
        // 1, 2, ..., 19, as sequential play would.
        boolean listOrder = true;
        for (int i = 1; i < 20; i++)
        {
            playlist.next(AdvanceReason.MANUAL);
            listOrder &= (playlist.getCurrentIndex() == i);
        }
        assertFalse(listOrder);
    }

    @Test
    public void refreshExpandsAgainAndRewritesTheFile() throws Exception
    {
        Activity screen = host.open(type);
        // The assertion requires the change of the file's modification time to succeed before the
        // refresh.
        assertTrue(file().setLastModified(0));
        long before = new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8)).getLong("timestamp");
        // Waits a few milliseconds so the rewritten timestamp, in milliseconds, can be strictly
        // greater than the one just read.
        Thread.sleep(5);
        shadowOf(Host.app()).clearBroadcastIntents();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Runs the work the refresh item queued, so the file is rewritten before it is read again.
        host.run();
        assertEquals("null", lastStatus("PLAYLIST_EXPANDED"));
        long after = new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8)).getLong("timestamp");
        assertTrue(after > before);
        assertEquals(3, ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void aFileOlderThanTheMaximumAgeIsStaleAndExpandedAgain() throws Exception
    {
        host.open(type);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
        // 25L keeps the product in long arithmetic: 25 * 3,600,000 = 90,000,000 ms, a timestamp 25
        // hours in the past.
        json.put("timestamp", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        Files.write(file().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        shadowOf(Host.app()).clearBroadcastIntents();
        new Host().open(type);
        assertEquals("STALE", lastStatus("PLAYLIST_NOT_LOADED"));
        // The stale file is reported as not loaded, and the playlist is then expanded again.
        assertEquals("null", lastStatus("PLAYLIST_EXPANDED"));
    }

    @Test
    public void anEmptyFileNameIsAnErrorForLoadAndSave()
    {
        String prefix = "com.garvario.aghanisyria2016." + name + ".PlaylistManager.action.";
        host.open(type);
        shadowOf(Host.app()).clearBroadcastIntents();
        // Broadcasts are not cleared between LOAD and SAVE. lastStatus takes the last ERROR
        // broadcast, so the SAVE round sees its own.
        for (String action : new String[] { "LOAD", "SAVE" })
        {
            // The intent names the manager service class "<screen>_PlaylistManager" directly, and
            // both actions must refuse the empty FILENAME extra.
            Intent intent = new Intent(prefix + action).setClassName(Host.app(), "com.garvario.aghanisyria2016." + name + "_PlaylistManager");
            intent.putExtra("com.garvario.aghanisyria2016.PlaylistManager.extra.FILENAME", "");
            Host.app().startService(intent);
            host.run();
            assertEquals(action.equals("LOAD") ? "ERROR_LOADING" : "ERROR_SAVING", lastStatus("ERROR"));
        }
    }
}
