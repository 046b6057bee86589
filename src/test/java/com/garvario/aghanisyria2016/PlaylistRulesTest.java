/*
 * Checks PlaylistBuilder and Playlist directly, without a screen. A podcast entry fetched from a
 * local HTTP server becomes its episodes. A shuffled order plays every track once, starting with
 * the current one, then wraps on a manual step. Sequential order and previous also wrap at the
 * ends.
 */
package com.garvario.aghanisyria2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * The rules playlists rest on: podcast expansion, play order and repeat.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest
{
    @Test
    public void aPodcastEntryIsReplacedByItsEpisodesAndAnUnreadableFeedAddsNothing() throws Exception
    {
        // Port 0 lets the system pick a free port, and the feed URL is built from the port
        // actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // Only two of the three items carry an enclosure, so only two episodes are expected.
            // The first item also gives padded details and a pubDate, and the channel gives a
            // title and an author.
            byte[] body = ("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Show</title><itunes:author>Host</itunes:author>"
                    + "<item><title>Episode 1</title><description> First </description><pubDate>Tue, 10 Jun 2003 04:00:00 GMT</pubDate>"
                    + "<enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>No audio</title></item>"
                    + "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1/e2.mp3\"/></item></channel></rss>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try
        {
            String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
            // The third entry requests a path the server has no context for, so its feed cannot be
            // read.
            Playlist playlist = new PlaylistBuilder("id", "name")
                    .addTracks(new String[] { "a.ogg", feed, feed.replace("feed", "missing") },
                            new String[] { "A", "Feed", "Gone" }, new String[] { "", "", "" },
                            new String[] { "file", "podcast", "podcast" })
                    .build();
            // One plain file plus two episodes: the item without audio and the unreadable feed add
            // nothing.
            assertEquals(3, playlist.size());
            assertEquals("a.ogg", playlist.getItem(0).getUri());
            AudioItem episode = playlist.getItem(1);
            assertEquals("Episode 1", episode.getTitle());
            assertEquals("http://127.0.0.1/e1.mp3", episode.getUri());
            // Details are expected trimmed, the artist from the channel author, the album from the
            // channel title and the year from the pubDate.
            assertEquals("First", episode.getDetails());
            assertEquals("Host", episode.getArtist());
            assertEquals("Show", episode.getAlbum());
            assertEquals("2003", episode.getYear());
            assertTrue(episode.isCacheable());
            assertEquals("Episode 2", playlist.getItem(2).getTitle());
            assertEquals("id", playlist.getFolder());
            // With null titles, details and types, an entry is still built, and it is not remote.
            assertFalse(new PlaylistBuilder("id", "name").addTracks(new String[] { "x" }, null, null, null).build().getItem(0).isRemote());
        }
        finally
        {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void aShuffledOrderPlaysTheCurrentTrackFirstAndEveryTrackOnce()
    {
        String[] files = { "1", "2", "3", "4", "5", "6" };
        Playlist playlist = new PlaylistBuilder("id", "name").addTracks(files, files, null, null).build();
        playlist.setCurrentIndex(3);
        // Shuffle mode is set before shuffle(), so the order is built around the current track,
        // index 3.
        playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
        playlist.shuffle();
        Set<Integer> seen = new HashSet<>();
        seen.add(playlist.getCurrentIndex());
        for (int i = 1; i < files.length; i++)
        {
            // Five steps after the current track cover the other five, so the set of indices must
            // reach six.
            assertTrue(playlist.next(AdvanceReason.TRACK_ENDED));
            seen.add(playlist.getCurrentIndex());
        }
        assertEquals(files.length, seen.size());
        // At the end of the shuffled order, the end of a track stops play, while a manual step
        // wraps to the first track, which is the one that was current when shuffled.
        assertFalse(playlist.next(AdvanceReason.TRACK_ENDED));
        assertTrue(playlist.next(AdvanceReason.MANUAL));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.setPlaylistMode(PlaylistMode.SEQUENTIAL);
        playlist.next(AdvanceReason.MANUAL);
        assertEquals(4, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        // In sequential mode, previous from index 0 wraps to the last index, 5.
        playlist.previous();
        assertEquals(5, playlist.getCurrentIndex());
    }
}
