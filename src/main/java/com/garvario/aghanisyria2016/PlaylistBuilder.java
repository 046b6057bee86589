/*
 * Gathers metadata in a holder Playlist and tracks in a separate list, because a Playlist's tracks
 * are fixed when it is constructed. build then copies both into a new Playlist and fills a missing
 * id, name and folder from each other. Podcast feeds are fetched over HTTP and parsed with an
 * XmlPullParser inside addTracks, on the calling thread. The volatile state lets cancel stop the
 * file loop, the feed loop and build's result, and it reports progress through isPending and
 * isRunning.
 */
package com.garvario.aghanisyria2016;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a Playlist. A screen builds its template or static playlist with the Context constructor;
 * a PlaylistManager expands a playlist with the (id, name) constructor on its worker thread, where
 * each "podcast" track is replaced by the episodes of its RSS feed. cancel may be called from
 * another thread while build or addTracks runs.
 */
public class PlaylistBuilder
{
    private static final String TAG = "PlaylistBuilder";
    /**
     * Fifteen seconds, used for both the connect timeout and the read timeout of each feed.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Holds metadata only; its track list stays empty, and it is never returned.
     */
    private final Playlist playlist = new Playlist(null);
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * Volatile so that a cancel from another thread is seen by loops already running.
     */
    private volatile TaskState state = TaskState.PENDING;

    /**
     * Takes nothing from the context; every field comes from the setters.
     */
    PlaylistBuilder(Context context)
    {
    }

    PlaylistBuilder(String id, String name)
    {
        playlist.id = id;
        playlist.name = name;
    }

    /**
     * The asset folder of the playlist's files; it also names the playlist when no id is given.
     */
    PlaylistBuilder setFolder(String folder)
    {
        playlist.folder = folder;
        return this;
    }

    PlaylistBuilder setId(String id)
    {
        playlist.id = id;
        return this;
    }

    PlaylistBuilder setDescription(String description)
    {
        playlist.description = description;
        return this;
    }

    PlaylistBuilder setImage(String image)
    {
        playlist.image = image;
        return this;
    }

    PlaylistBuilder setType(String type)
    {
        playlist.type = type;
        return this;
    }

    PlaylistBuilder setSource(String source)
    {
        playlist.source = source;
        return this;
    }

    PlaylistBuilder setTimestamp(long timestamp)
    {
        playlist.timestamp = timestamp;
        return this;
    }

    PlaylistBuilder setLoadMode(PlaylistLoadMode mode)
    {
        playlist.loadMode = mode;
        return this;
    }

    PlaylistBuilder setPlaylistMode(PlaylistMode mode)
    {
        // The holder has no tracks, so this only records the mode; build draws the real order.
        playlist.setPlaylistMode(mode);
        return this;
    }

    PlaylistBuilder setRepeatMode(RepeatMode mode)
    {
        playlist.setRepeatMode(mode);
        return this;
    }

    /**
     * The class name of the screen that owns the playlist.
     */
    PlaylistBuilder setOwner(String className)
    {
        playlist.owner = className;
        return this;
    }

    /**
     * Replaces the tracks gathered so far.
     */
    PlaylistBuilder setTracks(List<AudioItem> items)
    {
        tracks.clear();
        if (items != null)
            tracks.addAll(items);
        return this;
    }

    /**
     * Adds the tracks named by the four resource arrays.
     */
    PlaylistBuilder setTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
    {
        Resources resources = context.getResources();
        // Arrays of different lengths are allowed; addTracks pads the shorter ones.
        return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
    }

    /**
     * Appends one track per file; a missing title, description or type is empty. A "podcast" file
     * is a feed URL: its episodes are appended in its place, and a feed that cannot be read adds
     * nothing. Stops early once cancelled.
     */
    PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
    {
        // Cancellation is checked before each file, so a cancel during a feed still ends this loop
        // once that feed returns.
        for (int i = 0; (files != null) && (i < files.length) && !isCancelled(); i++)
        {
            // Example: three files and two titles give the third track the title "".
            String title = ((titles != null) && (i < titles.length)) ? titles[i] : "";
            String description = ((descriptions != null) && (i < descriptions.length)) ? descriptions[i] : "";
            TrackType type = TrackType.fromName(((trackTypes != null) && (i < trackTypes.length)) ? trackTypes[i] : null);
            // The feed row's own title and description are not used; each episode brings its own.
            if (type == TrackType.PODCAST)
                addEpisodes(files[i]);
            else
                tracks.add(new AudioItem(files[i], title, description, type));
        }
        return this;
    }

    /**
     * Returns the playlist, or null once cancelled. The id defaults to the folder and the folder to
     * the id, so an expanded playlist keeps the folder of its template.
     */
    Playlist build()
    {
        state = TaskState.RUNNING;
        // Example: a null id with folder "songs" gives id and name "songs"; with both id and
        // folder null, all three stay null.
        if (playlist.id == null)
            playlist.id = playlist.folder;
        if (playlist.name == null)
            playlist.name = playlist.id;
        if (playlist.folder == null)
            playlist.folder = playlist.id;
        // The new Playlist copies the tracks, so later setTracks or addTracks calls do not alter a
        // built playlist.
        Playlist result = new Playlist(tracks);
        result.id = playlist.id;
        result.name = playlist.name;
        result.folder = playlist.folder;
        result.description = playlist.description;
        result.image = playlist.image;
        result.type = playlist.type;
        result.source = playlist.source;
        result.owner = playlist.owner;
        result.timestamp = playlist.timestamp;
        result.loadMode = playlist.loadMode;
        result.setRepeatMode(playlist.getRepeatMode());
        // The playlist mode is set on the result, which already has its tracks, so a shuffle
        // covers all of them.
        result.setPlaylistMode(playlist.getPlaylistMode());
        if (result.getPlaylistMode() == PlaylistMode.SHUFFLE)
            result.shuffle();
        // Checked only after the copy is built: a cancel that arrives during build discards the
        // finished work and returns null.
        if (isCancelled())
            return null;
        state = TaskState.FINISHED;
        return result;
    }

    void cancel()
    {
        state = TaskState.CANCELLED;
    }

    boolean isCancelled()
    {
        return state == TaskState.CANCELLED;
    }

    boolean isPending()
    {
        return state == TaskState.PENDING;
    }

    boolean isRunning()
    {
        return state == TaskState.RUNNING;
    }

    /**
     * Reads an RSS feed: each item with an enclosure becomes a "url" track titled by the item, its
     * description as details, the item's author (or the feed's) as artist, the feed's title as
     * album and the year of its publication date.
     */
    private void addEpisodes(String feedUrl)
    {
        HttpURLConnection connection = null;
        try
        {
            // A malformed URL raises MalformedURLException, which is an IOException, so it is
            // logged and skipped like a network failure.
            connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            InputStream in = connection.getInputStream();
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);
            String feedTitle = null, feedAuthor = null;
            String title = null, description = null, author = null, date = null, enclosure = null;
            boolean inItem = false;
            // Cancellation is checked on each parser event, so a cancel stops mid-feed and keeps
            // the episodes already added.
            for (int event = parser.getEventType(); (event != XmlPullParser.END_DOCUMENT) && !isCancelled(); event = parser.next())
            {
                // getName is null for text events, which no equals check below matches.
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG)
                {
                    if ("item".equals(tag))
                    {
                        inItem = true;
                        // The fields are reset at each item, so one episode's values never carry
                        // over to the next.
                        title = description = author = date = enclosure = null;
                    }
                    else if ("enclosure".equals(tag) && inItem)
                        enclosure = parser.getAttributeValue(null, "url");
                    else if ("title".equals(tag))
                    {
                        // nextText leaves the parser on the closing tag, so the loop's next()
                        // moves past it without reading the text twice.
                        String text = parser.nextText();
                        // Only the first title outside an item names the feed; later titles
                        // outside items are ignored.
                        if (inItem)
                            title = text;
                        else if (feedTitle == null)
                            feedTitle = text;
                    }
                    else if ("description".equals(tag) && inItem)
                        description = parser.nextText();
                    else if ("pubDate".equals(tag) && inItem)
                        date = parser.nextText();
                    else if ("author".equals(tag))
                    {
                        // Outside an item each author overwrites the one before, so the last one
                        // is kept as the fallback artist.
                        String text = parser.nextText();
                        if (inItem)
                            author = text;
                        else
                            feedAuthor = text;
                    }
                }
                else if ((event == XmlPullParser.END_TAG) && "item".equals(tag))
                {
                    inItem = false;
                    // Items without an enclosure url, or with an empty one, add no track.
                    if ((enclosure != null) && (enclosure.length() > 0))
                    {
                        AudioItem item = new AudioItem(enclosure, (title != null) ? title : "",
                                (description != null) ? description.trim() : "", TrackType.URL);
                        // feedAuthor only holds authors read before this item ends, so a channel
                        // author placed after the items never reaches them.
                        item.artist = (author != null) ? author : feedAuthor;
                        item.album = feedTitle;
                        item.year = yearOf(date);
                        tracks.add(item);
                    }
                }
            }
            in.close();
        }
        catch (IOException e)
        {
            // Episodes added before a read or parse error stay in the list.
            Log.w(TAG, "Unable to read feed " + feedUrl + ": " + e);
        }
        catch (XmlPullParserException e)
        {
            Log.w(TAG, "Unable to parse feed " + feedUrl + ": " + e);
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * The four-digit year of an RSS date such as "Tue, 10 Jun 2003 04:00:00 GMT", or null.
     */
    private static String yearOf(String date)
    {
        if (date != null)
        {
            // Takes the first standalone run of four digits: in "Tue, 10 Jun 2003 04:00:00 GMT"
            // the day and time parts are too short, so 2003 is returned.
            Matcher matcher = Pattern.compile("\\b(\\d{4})\\b").matcher(date);
            if (matcher.find())
                return matcher.group(1);
        }
        return null;
    }
}
