/*
 * Handles one request at a time on the IntentService worker thread. copyTrack writes the audio
 * into the folder publicFolder picks for the type, a MediaStore row flagged for that type points
 * at the copy, and RingtoneManager makes its content uri the default. Whether any step throws
 * decides which broadcast goes out.
 */
package com.garvario.aghanisyria2016;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it (the asset from its
 * playlist folder, or a remote track's cached file, else the remote file itself) into the
 * matching public folder of external storage, adds it to the MediaStore with the matching flag
 * and sets it as the default. Answers with the RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService
{
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.garvario.aghanisyria2016.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The action starts as ERROR and becomes RINGTONE_SET only after the last step succeeds,
        // so any exception leaves the error broadcast.
        String action = PREFIX + "ERROR";
        try
        {
            if (item == null)
                throw new IOException("No track");
            File file = copyTrack(item, folder, publicFolder(type));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            String title = item.getTitle();
            // A missing or empty title falls back to the file name, for example "song.mp3".
            values.put(MediaStore.MediaColumns.TITLE, ((title != null) && (title.length() > 0)) ? title : file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(file.getName()));
            // One flag is true for each standard type; any other type sets none of them, though
            // publicFolder still stores the file under Ringtones.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null uri from insert becomes an IOException, so it also ends in the ERROR
            // broadcast.
            if (uri == null)
                throw new IOException("Not added to the media store: " + file);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = PREFIX + "RINGTONE_SET";
        }
        catch (IOException e)
        {
            // Both branches only log; callers learn of a failure only through the ERROR broadcast.
            Log.w(TAG, "Unable to set sound: " + e);
        }
        catch (RuntimeException e)
        {
            Log.w(TAG, "Unable to set sound: " + e);
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Restricting the broadcast to this package keeps it from reaching other apps.
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }

    private static File publicFolder(int type)
    {
        String name = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION)
            name = Environment.DIRECTORY_NOTIFICATIONS;
        else if (type == RingtoneManager.TYPE_ALARM)
            name = Environment.DIRECTORY_ALARMS;
        return Environment.getExternalStoragePublicDirectory(name);
    }

    private File copyTrack(AudioItem item, String folder, File directory) throws IOException
    {
        String uri = item.getUri();
        // The file name is the last path segment, so "a/b/song.mp3" gives "song.mp3", while a uri
        // ending in "/" gives "" and fails.
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        if (name.length() == 0)
            throw new IOException("No file name in " + uri);
        InputStream in;
        File cached = new File(new AudioCacheMap().generatePath(uri));
        // An asset opens from the playlist folder when one is given, so folder "f" and uri "a.mp3"
        // give "f/a.mp3". A remote track uses its cached file if present and is otherwise
        // downloaded from the uri.
        if (item.isAsset())
            in = getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + uri : uri);
        else if (cached.isFile())
            in = new FileInputStream(cached);
        else
            in = new URL(uri).openStream();
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Cannot create " + directory);
        // A file of the same name already there is overwritten.
        File file = new File(directory, name);
        OutputStream out = new FileOutputStream(file);
        try
        {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer))
                out.write(buffer, 0, n);
        }
        finally
        {
            in.close();
            out.close();
        }
        return file;
    }

    private static String mimeType(String name)
    {
        // Matching is case-insensitive, and any extension other than .ogg or .wav, such as
        // "tone.m4a", is labelled audio/mpeg.
        String lower = name.toLowerCase();
        if (lower.endsWith(".ogg"))
            return "audio/ogg";
        if (lower.endsWith(".wav"))
            return "audio/wav";
        return "audio/mpeg";
    }
}
