/*
 * Checks, on every screen, the three long-press items that make a track the default ringtone,
 * notification sound or alarm sound. A content provider registered under the "media" authority
 * records what is inserted. The test then reads the row written, checks that the copied file
 * exists in the matching public folder, and checks the default sound URI set for each type. A live
 * stream track, or removed external storage, must only show a toast and start no service.
 */
package com.garvario.aghanisyria2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Long-press a row, Ringtone / Notification sound / Alarm sound: SetRingtoneService copies the
 * track and makes it the default sound.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest
{
    /** The host's media store: keeps the rows it is given and opens their files. */
    public static class MediaStoreStandIn extends ContentProvider
    {
        /**
         * Each insert appends here, so row n of a URI sits at index n - 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            rows.add(values);
            // Returns the given URI with the new row count appended, so the first insert gives
            // ".../1" and the second ".../2".
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
        {
            // Reverses insert: the last segment minus 1 picks the row, and its DATA column gives
            // the file to open read-only. A segment that is not a number, or is out of range,
            // throws.
            File file = new File(rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1).getAsString(MediaStore.MediaColumns.DATA));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
        {
            // Queries, type lookups, deletes and updates are not needed by these tests and return
            // null or 0.
            return null;
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return 0;
        }
    }

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Host.SCREENS.stream().map(s -> new Object[] { s }).collect(Collectors.toList());
    }

    private final Class<? extends Activity> type;
    private final Host host = new Host();

    public RingtoneTest(Class<? extends Activity> type)
    {
        this.type = type;
    }

    @Test
    public void eachTypeMakesTheCopiedTrackTheDefaultSound()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering under "media" routes the media store's content URIs to this provider for the
        // test.
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        Activity screen = host.open(type);
        int[] titles = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        // The four arrays are parallel: index i gives the menu title, the RingtoneManager type,
        // the flag column and the public folder for the same sound.
        for (int i = 0; i < 3; i++)
        {
            // Row 1 is the second track, whose file is track2.ogg.
            assertTrue(host.contextMenu(screen, 1, titles[i]));
            // The sound is set in the background, and the toast is the sign that it has finished.
            host.await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(screen.getString(R.string.ringtone_set), ShadowToast.getTextOfLatestToast());
            // Each round inserts one row, so round i reads rows[i].
            ContentValues row = media.rows.get(i);
            assertTrue(row.getAsBoolean(flags[i]));
            File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "track2.ogg"), copy);
            assertTrue(copy.length() > 0);
            // Insert appends the row number i + 1, so the default for round i points at the row
            // that round wrote.
            assertEquals("content://media/external/audio/media/" + (i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]).toString());
            // Clears the toast so the next round's await waits for a new one.
            ShadowToast.reset();
        }
    }

    @Test
    public void aLiveStreamOrMissingStorageOnlyToasts() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity screen = host.open(type);
        // One stream-type entry replaces the screen's tracks, so row 0 is a live stream.
        Host.usePlaylist(screen, new PlaylistBuilder("live", "Live").addTracks(new String[] { "http://127.0.0.1:9/" },
                new String[] { "Radio" }, new String[] { "" }, new String[] { "stream" }).build());
        assertTrue(host.contextMenu(screen, 0, R.string.audio_context_menu_alarm_sound));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // With storage removed, the notification item is refused with the storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(host.contextMenu(screen, 0, R.string.audio_context_menu_notification_sound));
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // Neither refusal starts a service.
        assertNull(shadowOf(Host.app()).peekNextStartedService());
    }
}
