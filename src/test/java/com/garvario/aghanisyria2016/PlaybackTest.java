/*
 * Parameterized over Host.SCREENS; each test opens a screen through a fresh Host and acts on its
 * rows, buttons, menu items and seek bar. It then checks the shared AudioService state against
 * what the screen shows. No real media plays: ShadowMediaPlayer gives every file Host.DURATION
 * milliseconds, and idle advances the main looper clock so a track can reach its end. Every screen
 * is expected to list Song 1 to Song 3 at positions 0 to 2.
 */
package com.garvario.aghanisyria2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Playback through a screen's controls, with the real AudioService bound.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest
{
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Host.SCREENS.stream().map(s -> new Object[] { s }).collect(Collectors.toList());
    }

    private final Class<? extends Activity> type;
    private final Host host = new Host();

    public PlaybackTest(Class<? extends Activity> type)
    {
        this.type = type;
    }

    private void idle(int millis)
    {
        // idleFor moves the looper clock forward, then run handles any services started meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    @Test
    public void tapPlaysAndButtonsFollowThePlayer()
    {
        Activity screen = host.open(type);
        host.tapRow(screen, 1);
        assertEquals(PlaybackState.Playing, host.audioService.getState());
        assertEquals("Song 2", host.audioService.getCurrentItem().getTitle());
        assertEquals("Song 2", Host.text(screen, R.id.track_title));
        // While playing, the pause button shows and play is hidden.
        assertTrue(Host.shown(screen, R.id.pause));
        assertFalse(Host.shown(screen, R.id.play));

        host.click(screen, R.id.pause);
        assertEquals(PlaybackState.Paused, host.audioService.getState());
        assertTrue(Host.shown(screen, R.id.play));
        // The paused row's icon shows the pause drawable.
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(indicator(screen, 1).getDrawable()).getCreatedFromResId());

        host.click(screen, R.id.play);
        assertEquals(PlaybackState.Playing, host.audioService.getState());
        assertEquals("Song 2", host.audioService.getCurrentItem().getTitle());

        // clickMenuItem does not call run, so the extra run handles the service work the stop
        // started.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(PlaybackState.Stopped, host.audioService.getState());
        assertTrue(Host.shown(screen, R.id.play));
        // After stop, the current time reads 0:00 and no row shows an indicator.
        assertEquals("0:00", Host.text(screen, R.id.time_current));
        for (int position = 0; position < 3; position++)
            assertNotEquals(View.VISIBLE, indicator(screen, position).getVisibility());
    }

    private static ImageView indicator(Activity screen, int position)
    {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // A fresh row view from the adapter, so the icon reflects the current state.
        return (ImageView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.icon);
    }

    @Test
    public void nextPreviousAndTheEndOfATrackFollowTheRepeatMode()
    {
        Activity screen = host.open(type);
        host.tapRow(screen, 1);
        host.click(screen, R.id.next);
        assertEquals("Song 3", host.audioService.getCurrentItem().getTitle());
        host.click(screen, R.id.prev);
        assertEquals("Song 2", host.audioService.getCurrentItem().getTitle());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        // Idling 3000 ms carries the track to its end; with single repeat the same song plays
        // again.
        idle(Host.DURATION);
        assertEquals("Song 2", host.audioService.getCurrentItem().getTitle());
        assertEquals(PlaybackState.Playing, host.audioService.getState());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        // With repeat off, tapping the last row (Song 3) and letting it end leaves the player
        // stopped.
        host.tapRow(screen, 2);
        idle(Host.DURATION);
        assertEquals(PlaybackState.Stopped, host.audioService.getState());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // With repeat all, the end of Song 3 wraps to Song 1.
        host.tapRow(screen, 2);
        idle(Host.DURATION);
        assertEquals("Song 1", host.audioService.getCurrentItem().getTitle());
        assertEquals(PlaybackState.Playing, host.audioService.getState());
    }

    @Test
    public void shuffleAndRepeatPersistAndShowTheirIndicators()
    {
        Activity screen = host.open(type);
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_indicator_shuffle_off, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
        // One click on each box turns shuffle on and moves repeat from off to one track.
        host.click(screen, R.id.indicator_shuffle_box);
        host.click(screen, R.id.indicator_repeat_box);
        assertEquals(R.drawable.ic_indicator_shuffle_on, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_indicator_repeat_one, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));

        // Further clicks cycle repeat from ONE_TRACK to ALL_TRACKS to OFF, each saved at once.
        host.click(screen, R.id.indicator_repeat_box);
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        host.click(screen, R.id.indicator_repeat_box);
        assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
        // Menu choices are saved too, and the new Host and screen below must read them back.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);

        Activity again = new Host().open(type);
        assertEquals(R.drawable.ic_indicator_repeat_all,
                shadowOf(((ImageView) again.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_indicator_shuffle_off,
                shadowOf(((ImageView) again.findViewById(R.id.indicator_shuffle)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anotherScreensSongKeepsPlayingAndThisScreenListsItsOwnSongs() throws ReflectiveOperationException
    {
        // Picks a screen other than the one under test to start playback.
        Class<? extends Activity> other = (type == Audio69723.class) ? Audio69714.class : Audio69723.class;
        host.tapRow(host.open(other), 1);
        AudioItem playing = host.audioService.getCurrentItem();
        // Opened, left and come back to, so the player connection also meets a loaded playlist.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
        host.run();
        // A full pause, stop, restart, start and resume round trip.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The list shows this screen's own playlist, whose folder starts with its simple name.
        assertTrue(Host.listed(controller.get()).getFolder().startsWith(type.getSimpleName() + "/"));
        // The same item instance means returning did not restart or replace the song.
        assertSame(playing, host.audioService.getCurrentItem());
        assertEquals(PlaybackState.Playing, host.audioService.getState());
    }

    @Test
    public void aPausedSongStaysPausedWhenTheScreenComesBack()
    {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
        host.run();
        host.tapRow(controller.get(), 1);
        host.click(controller.get(), R.id.pause);
        // The paused state and the play button must survive the round trip.
        controller.pause().stop().restart().start().resume();
        host.run();
        assertEquals(PlaybackState.Paused, host.audioService.getState());
        assertTrue(Host.shown(controller.get(), R.id.play));
    }

    @Test
    public void theSeekBarSeeksAndShowsTheTime()
    {
        Activity screen = host.open(type);
        host.tapRow(screen, 0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar's max equals the track length, and 3000 ms shows as "0:03".
        assertEquals(Host.DURATION, seekBar.getMax());
        assertEquals("0:03", Host.text(screen, R.id.time_total));
        // fromUser true mimics a drag to 2000 ms, which must seek the service and show "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, host.audioService.getPosition());
        assertEquals("0:02", Host.text(screen, R.id.time_current));
    }

    private android.content.SharedPreferences prefs()
    {
        // The preferences file where the shuffle and repeat modes are saved.
        return Host.app().getSharedPreferences("com.garvario.aghanisyria2016.AudioActivity", Context.MODE_PRIVATE);
    }
}
