/*
 * load reads the whole file into memory, parses it as UTF-8 JSON and keeps the result for
 * toPlaylist, recording the saved time in timestamp; save does the reverse for the playlist given
 * to the constructor. Only the id, the descriptive fields, the timestamp and the per-track data
 * are written. A loaded playlist therefore comes back sequential, with repeat off, no current
 * track, no owner and the default load mode. state moves from PENDING through RUNNING to FINISHED,
 * FAILED or CANCELLED.
 */
package com.garvario.aghanisyria2016;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves a Playlist as a JSON file in the app's files dir, with the time it was saved, and loads it
 * back. A PlaylistManager runs load and save on its worker thread; another thread may set state to
 * CANCELLED meanwhile, and a load then ends without a playlist.
 */
public class PlaylistStore
{
    volatile TaskState state = TaskState.PENDING;
    /**
     * The save time in milliseconds: set by save before writing, or read back by load.
     */
    long timestamp;
    private Playlist playlist;

    PlaylistStore()
    {
    }

    PlaylistStore(Playlist playlist)
    {
        this.playlist = playlist;
    }

    /**
     * Reads the file. A missing file throws FileNotFoundException; a file that is not a saved
     * playlist leaves the store failed.
     */
    void load(Context context, String filename) throws FileNotFoundException, IOException
    {
        // A store cancelled before starting never opens the file and keeps the state CANCELLED.
        if (isCancelled())
            return;
        state = TaskState.RUNNING;
        InputStream in = context.openFileInput(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks with a cancel check between them; a cancel leaves the bytes
            // unparsed.
            for (int n = in.read(buffer); (n != -1) && !isCancelled(); n = in.read(buffer))
                bytes.write(buffer, 0, n);
        }
        finally
        {
            in.close();
        }
        if (isCancelled())
            return;
        try
        {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            List<AudioItem> items = new ArrayList<AudioItem>();
            // A missing tracks, uri or timestamp key throws JSONException, which leaves playlist
            // unchanged with the state FAILED.
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++)
            {
                JSONObject track = tracks.getJSONObject(i);
                // Here a missing title or description becomes "", unlike the playlist fields,
                // which become null through the helper.
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                        track.optString("description"), TrackType.fromName(track.optString("type")));
                item.artist = optString(track, "artist");
                item.album = optString(track, "album");
                item.year = optString(track, "year");
                items.add(item);
            }
            Playlist result = new Playlist(items);
            result.id = optString(json, "id");
            result.name = optString(json, "name");
            result.folder = optString(json, "folder");
            result.description = optString(json, "description");
            result.image = optString(json, "image");
            result.type = optString(json, "type");
            result.source = optString(json, "source");
            result.timestamp = json.getLong("timestamp");
            timestamp = result.timestamp;
            playlist = result;
            // A cancel that arrives during parsing still keeps the parsed playlist, but the state
            // stays CANCELLED.
            if (!isCancelled())
                state = TaskState.FINISHED;
        }
        catch (JSONException e)
        {
            state = TaskState.FAILED;
        }
    }

    /**
     * Writes the playlist given to the constructor, stamped with the current time.
     */
    void save(Context context, String filename) throws IOException
    {
        state = TaskState.RUNNING;
        // The time is taken before serializing and goes both into the file and into this field.
        timestamp = System.currentTimeMillis();
        String text;
        try
        {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.getTracks())
            {
                // org.json drops a key whose value is null, so null fields are simply absent and
                // load reads them back as null.
                tracks.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
                        .put("description", item.getDetails()).put("type", item.getType().name())
                        .put("artist", item.getArtist()).put("album", item.getAlbum()).put("year", item.getYear()));
            }
            text = new JSONObject().put("timestamp", timestamp).put("id", playlist.getId())
                    .put("name", playlist.getName()).put("folder", playlist.getFolder())
                    .put("description", playlist.getDescription()).put("image", playlist.getImage())
                    .put("type", playlist.getType()).put("source", playlist.getSource())
                    .put("tracks", tracks).toString();
        }
        catch (JSONException e)
        {
            state = TaskState.FAILED;
            // Wrapping in IOException gives callers one exception type for both encoding and
            // writing failures.
            throw new IOException(e.toString());
        }
        // MODE_PRIVATE replaces any earlier file of that name.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try
        {
            out.write(text.getBytes("UTF-8"));
        }
        finally
        {
            out.close();
        }
        state = TaskState.FINISHED;
    }

    /**
     * The playlist read by load, or null.
     */
    Playlist toPlaylist(Context context)
    {
        return playlist;
    }

    boolean isCancelled()
    {
        return state == TaskState.CANCELLED;
    }

    boolean isFailed()
    {
        return state == TaskState.FAILED;
    }

    boolean isPending()
    {
        return state == TaskState.PENDING;
    }

    boolean isRunning()
    {
        return state == TaskState.RUNNING;
    }

    private static String optString(JSONObject json, String key)
    {
        // isNull is true for a missing key or a JSON null; without it, a JSON null would come back
        // as the text "null".
        return json.isNull(key) ? null : json.optString(key, null);
    }
}
