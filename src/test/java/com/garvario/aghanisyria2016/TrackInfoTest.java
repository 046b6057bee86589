/*
 * Checks the Track info item of the long-press menu on every screen. A file track's tags come from
 * metadata the test registers for the asset's data source. A live stream's status page is served
 * by a local HTTP server, which can hold its reply until a latch is released. The dialog is
 * awaited as the first showing dialog that is not the progress one. The tests also cover a screen
 * recreated mid-lookup, an asset that cannot be opened and a cancelled lookup.
 */
package com.garvario.aghanisyria2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

/**
 * Long-press a row, Track info: the info dialog shows the file's tags or the live stream's status.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest
{
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Host.SCREENS.stream().map(s -> new Object[] { s }).collect(Collectors.toList());
    }

    private final Class<? extends Activity> type;
    private final Host host = new Host();
    private HttpServer server;
    /**
     * Holds a slow status reply until counted down; a second countDown on a released latch does
     * nothing.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    public TrackInfoTest(Class<? extends Activity> type)
    {
        this.type = type;
    }

    @After
    public void stopServer()
    {
        // Releasing first lets a reply still waiting in slow mode finish, so no server thread
        // stays blocked after the test.
        release.countDown();
        if (server != null)
            server.stop(0);
    }

    private static String text(Dialog dialog, int id)
    {
        // Throws if the view is missing or is not a TextView, which fails the test.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private Dialog infoDialog(Activity screen)
    {
        // The progress dialog shown during the lookup is also the latest dialog for a while, so it
        // is skipped; only a showing dialog of another kind counts.
        host.await(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** A screen showing one live stream whose status page is served on this machine. */
    private Activity streamScreen(boolean slow) throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try
            {
                // In slow mode the reply waits for release; an interrupt ends the wait, and the
                // reply is still sent.
                if (slow)
                    release.await();
            }
            catch (InterruptedException e)
            {
            }
            // The test expects the listeners 12 and 9, the bitrate 128 and the song "Artist -
            // Song" to be read from this line.
            byte[] body = "<html><body>12,1,30,100,9,128,Artist - Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Activity screen = host.open(type);
        // The stream URI carries this server's host and port, so the lookup's status request
        // reaches it.
        Host.usePlaylist(screen, new PlaylistBuilder("live", "Live").addTracks(
                new String[] { "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3" },
                new String[] { "Radio" }, new String[] { "A live stream" }, new String[] { "stream" }).build());
        return screen;
    }

    @Test
    public void assetTrackInfoShowsTheFileTags() throws Exception
    {
        // Asset file descriptors become data sources keyed "asset@<offset>", so the metadata added
        // for that key below is what the retriever returns for the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Activity screen = host.open(type);
        // The asset folder is built from the class's simple name. For "Audio69723", dropping its
        // first five characters gives "Audio69723/playlist_491690_499528_69723".
        String folder = type.getSimpleName() + "/playlist_491690_499528_" + type.getSimpleName().substring(5);
        // The start offset of track1.ogg inside the package is the number the transform puts in
        // the key.
        long offset = Host.app().getAssets().openFd(folder + "/track1.ogg").getStartOffset();
        DataSource source = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");

        assertTrue(host.contextMenu(screen, 0, R.string.audio_context_menu_track_info));
        Dialog dialog = infoDialog(screen);
        assertEquals("Song 1", text(dialog, R.id.title_text));
        assertEquals("Singer", text(dialog, R.id.artist_text));
        assertEquals("Album", text(dialog, R.id.album_text));
        assertEquals("2016", text(dialog, R.id.year_text));
        // A file track hides the stream status and shows its description.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.description_text).getVisibility());
    }

    @Test
    public void aRotationDuringTheLookupLooksTheTrackUpAgain() throws Exception
    {
        // The lookup waits, so the progress dialog is still open when the screen is recreated and
        // an expandable screen's playlist is loading again.
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTask background work now waits in this executor until runAll, so the lookup is
        // still pending across the recreate.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
        // Lets the startup work finish before the menu is used.
        host.run();
        assertTrue(host.contextMenu(controller.get(), 0, R.string.audio_context_menu_track_info));
        controller.recreate();
        // Robolectric leaves out the framework's restore of the open dialog; it is shown again here.
        controller.get().showDialog(3);
        // The lookup finishes only after recreation, so its result must reach the new screen's
        // dialog.
        background.runAll();
        assertEquals("Song 1", text(infoDialog(controller.get()), R.id.title_text));
    }

    @Test
    public void aLiveStreamShowsItsStatusLines() throws Exception
    {
        Activity screen = streamScreen(false);
        assertTrue(host.contextMenu(screen, 0, R.string.audio_context_menu_track_info));
        Dialog dialog = infoDialog(screen);
        // The title joins the track title with the song from the status page.
        assertTrue(text(dialog, R.id.title_text).startsWith("Radio"));
        assertTrue(text(dialog, R.id.title_text).endsWith("Artist - Song"));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.contains(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
        // A stream has no tags, so the artist row is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheTitleOnly() throws Exception
    {
        Activity screen = host.open(type);
        // The entry's file is not among the assets, so the lookup cannot open it.
        Host.usePlaylist(screen, new PlaylistBuilder("x", "X").addTracks(new String[] { "missing.ogg" },
                new String[] { "Lost" }, new String[] { "" }, new String[] { "file" }).build());
        assertTrue(host.contextMenu(screen, 0, R.string.audio_context_menu_track_info));
        Dialog dialog = infoDialog(screen);
        assertEquals("Lost", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        // The entry was given an empty description, so the description row is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.description_text).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception
    {
        Activity screen = streamScreen(true);
        assertTrue(host.contextMenu(screen, 0, R.string.audio_context_menu_track_info));
        // The server is holding the reply, so the progress dialog is still the latest dialog right
        // after the menu click.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        // The reply is let through only after cancelling, so the lookup ends after it was
        // cancelled.
        release.countDown();
        // About 400 ms of short waits, each followed by host.run, give the background work time to
        // end and let results posted to the main thread run.
        for (int i = 0; i < 20; i++)
        {
            Thread.sleep(20);
            host.run();
        }
        assertFalse(progress.isShowing());
        // Either no dialog was shown after the progress one, or the latest one is not showing.
        assertTrue(ShadowDialog.getLatestDialog() == progress || !ShadowDialog.getLatestDialog().isShowing());
    }
}
