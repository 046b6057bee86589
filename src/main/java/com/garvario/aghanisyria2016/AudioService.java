/*
 * Plays one track at a time from the Playlist that a bound screen sets, and builds a fresh
 * MediaPlayer for every track, which it prepares asynchronously. Screens bind to read state and to
 * set the playlist, index and modes, and they send started intents to act. onStartCommand routes
 * those intents to play, playTrack, pause and stop. Every state change goes through setState,
 * which writes the state into the playlist and broadcasts it, so the service, the playlist and
 * receivers stay in step. The prepared flag guards each call on the player; only onPrepared sets
 * it and only releasePlayer clears it.
 */
package com.garvario.aghanisyria2016;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it with a MediaPlayer: asset tracks from the playlist's
 * folder, other tracks from their URL. Screens bind to it with the START action and drive it with
 * the play, pause, stop, next and previous actions; it reports through the STATE_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR broadcasts. When a track
 * ends it moves on as the playlist's repeat and shuffle modes say.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * The action strings are private; screens get them through the getPlayAction family to build
     * command intents.
     */
    private static final String ACTION_PLAY = "com.garvario.aghanisyria2016.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.garvario.aghanisyria2016.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.garvario.aghanisyria2016.audio.action.STOP";
    private static final String ACTION_NEXT = "com.garvario.aghanisyria2016.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.garvario.aghanisyria2016.audio.action.PREVIOUS";
    /**
     * play reads this extra, and a missing extra gives -1, meaning the playlist's current track.
     */
    private static final String EXTRA_TRACK_INDEX = "com.garvario.aghanisyria2016.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.garvario.aghanisyria2016.extra.PLAYER_TYPE";

    /**
     * A new instance for each track, and null after releasePlayer, so calls that need a loaded
     * track check prepared first.
     */
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * The track last started; only stop sets it back to null, so after fail it still names the
     * failed track and refresh can find it again.
     */
    private AudioItem currentItem;
    /**
     * refresh pushes it into a newly handed playlist, because setState only reached the playlist
     * that was set at the time.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Only refresh and setRepeatMode write it; it is the copy getRepeatMode reports.
     */
    private RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * While this is false the player may be null or still preparing, so getDuration and
     * getPosition report -1 instead of asking it.
     */
    private boolean prepared;
    /**
     * When set, a play request for the paused current track resumes it; cleared for the next
     * command only by setAutoResume(false), so that command starts the track over.
     */
    private boolean autoResume = true;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder around this service, and bound screens get the service back
        // through its getService.
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent matches no action, so the call only resets autoResume.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_NEXT.equals(action))
        {
            // Next plays only when the playlist reports that it moved; when next returns false,
            // whatever is playing carries on untouched.
            if ((playlist != null) && playlist.next(AdvanceReason.MANUAL))
                playTrack(playlist.getCurrentIndex());
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            if (playlist != null)
            {
                // Whatever previous() did to the index, the track at the resulting current index
                // is started from the beginning.
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        }
        // The reset after every command means setAutoResume(false) only affects the one command
        // that follows it.
        autoResume = true;
        // If the process is killed, the service is not recreated just to run a command again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Releases the player before the service goes, so no MediaPlayer outlives it.
        releasePlayer();
        super.onDestroy();
    }

    String getPlayAction()
    {
        return ACTION_PLAY;
    }

    String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    String getStopAction()
    {
        return ACTION_STOP;
    }

    String getNextAction()
    {
        return ACTION_NEXT;
    }

    String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    Playlist getPlaylist()
    {
        return playlist;
    }

    void setPlaylist(Playlist playlist)
    {
        // Only stores the reference; call refresh afterwards to copy the repeat mode, the current
        // index and the state across.
        this.playlist = playlist;
    }

    /**
     * Takes over the playlist last handed in: its repeat mode, and as current index the track
     * being played when the list holds it.
     */
    void refresh()
    {
        if (playlist == null)
            return;
        repeatMode = playlist.getRepeatMode();
        if (currentItem != null)
        {
            int index = playlist.indexOf(currentItem);
            // indexOf gives -1 when the new list lacks the playing track, and then the list keeps
            // its own current index.
            if (index != -1)
                playlist.setCurrentIndex(index);
        }
        playlist.setPlaybackState(state);
    }

    void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    /**
     * Sets the playlist's current track, for the next play request.
     */
    void setCurrentIndex(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
    }

    PlaybackState getState()
    {
        return state;
    }

    /**
     * True while a track is being prepared or played.
     */
    boolean isPlaying()
    {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Preparing);
    }

    boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    boolean isIdle()
    {
        return state == PlaybackState.Stopped;
    }

    boolean isActive()
    {
        return state != PlaybackState.Stopped;
    }

    /**
     * True when the track comes from the network rather than from the app's assets.
     */
    boolean isStreaming()
    {
        return (currentItem != null) && !currentItem.isAsset();
    }

    /**
     * True once a track is loaded, so its duration and position are known.
     */
    boolean isPrepared()
    {
        return prepared;
    }

    int getDuration()
    {
        // During Preparing, for example, both this and getPosition return -1 rather than touching
        // a player that has not loaded yet.
        return prepared ? player.getDuration() : -1;
    }

    int getPosition()
    {
        return prepared ? player.getCurrentPosition() : -1;
    }

    AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /**
     * The current track's title (its URI when it has none), or the no-track text.
     */
    String getNowPlayingText()
    {
        if (currentItem == null)
            return getString(R.string.no_track);
        String title = currentItem.getTitle();
        // An empty title counts as none, so a track with title "" shows its URI.
        return ((title != null) && (title.length() > 0)) ? title : currentItem.getUri();
    }

    void seekTo(int position)
    {
        // Ignored before preparation; the broadcast carries the requested position, not one read
        // back from the player.
        if (prepared)
        {
            player.seekTo(position);
            Intent intent = new Intent("com.garvario.aghanisyria2016.broadcast.POSITION_CHANGED");
            intent.putExtra("com.garvario.aghanisyria2016.extra.SEEK_POSITION", position);
            send(intent);
        }
    }

    RepeatMode getRepeatMode()
    {
        return repeatMode;
    }

    void setRepeatMode(RepeatMode mode)
    {
        // Writes both copies, so getRepeatMode and the playlist agree without a refresh.
        repeatMode = mode;
        if (playlist != null)
            playlist.setRepeatMode(mode);
    }

    PlaylistMode getPlaylistMode()
    {
        // With no playlist set, SEQUENTIAL is reported.
        return (playlist != null) ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }

    /**
     * Resumes the paused current track, unless auto-resume is off; otherwise plays the track at
     * index (-1: the playlist's current track, or the first).
     */
    private void play(int index)
    {
        if (playlist == null)
            return;
        if (index == -1)
            index = Math.max(playlist.getCurrentIndex(), 0);
        // Resuming needs all five conditions. If the list changed under the paused track, so that
        // another item now sits at that index, the new item is started instead.
        if (autoResume && (state == PlaybackState.Paused) && prepared && (index == playlist.getCurrentIndex())
                && AudioItem.isSameItem(currentItem, playlist.getItem(index)))
        {
            // start() on a paused, prepared player continues from where it stopped.
            player.start();
            setState(PlaybackState.Playing);
        }
        else
            playTrack(index);
    }

    private void playTrack(int index)
    {
        // An index for which the playlist gives no item leaves everything as it was, including the
        // running player.
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null)
            return;
        // The index is set first, so the playlist already shows the chosen track while it
        // prepares.
        playlist.setCurrentIndex(index);
        // Only one player exists at a time, because the old one is released before the new one is
        // built.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The listeners must be in place before prepareAsync, or playback would never start in
        // onPrepared.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                String folder = playlist.getFolder();
                // Folder "songs" and URI "a.mp3" give the asset path "songs/a.mp3", and with no
                // folder the URI is used as is.
                String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.getUri() : item.getUri();
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                // The asset sits inside the package file, so the offset and length pick out its
                // bytes; the descriptor can be closed once setDataSource returns.
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            }
            else
                player.setDataSource(item.getUri());
            // The broadcasts go out in this order: TRACK_CHANGED, the Preparing state, then the
            // now-playing text, all before preparation starts.
            send(new Intent("com.garvario.aghanisyria2016.broadcast.TRACK_CHANGED"));
            setState(PlaybackState.Preparing);
            sendNowPlayingText();
            // Returns at once, so a slow stream does not block the caller; playback begins in
            // onPrepared.
            player.prepareAsync();
        }
        catch (IOException e)
        {
            // A failure in openFd or setDataSource ends here. fail stops playback and reports the
            // message, but currentItem keeps the track that failed.
            fail(e.getMessage());
        }
    }

    private void pause()
    {
        // A track that is still preparing cannot be paused, so the request is dropped.
        if (prepared && (state == PlaybackState.Playing))
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        // Clearing the item before sending makes the text the no-track string.
        currentItem = null;
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Callbacks from any player other than the current one are ignored.
        if (mp != player)
            return;
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // next(TRACK_ENDED) applies the repeat and shuffle modes; when it returns false, stop ends
        // playback and clears the now-playing text.
        if ((playlist != null) && playlist.next(AdvanceReason.TRACK_ENDED))
            playTrack(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion and advance the playlist.
        return true;
    }

    private void fail(String message)
    {
        // Unlike stop, this keeps currentItem and sends no now-playing text; receivers learn of
        // the failure through STATE_CHANGED and ERROR.
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent("com.garvario.aghanisyria2016.broadcast.ERROR");
        intent.putExtra("com.garvario.aghanisyria2016.extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private void releasePlayer()
    {
        // Cleared before the release, so from here on getDuration and getPosition return -1 and
        // never reach a null player.
        prepared = false;
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        // Without a playlist the state is still broadcast.
        if (playlist != null)
            playlist.setPlaybackState(newState);
        Intent intent = new Intent("com.garvario.aghanisyria2016.broadcast.STATE_CHANGED");
        intent.putExtra("com.garvario.aghanisyria2016.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        send(intent);
    }

    private void sendNowPlayingText()
    {
        Intent intent = new Intent("com.garvario.aghanisyria2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.garvario.aghanisyria2016.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        send(intent);
    }

    private void send(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage keeps these broadcasts inside this app, and the added category means a
        // receiver's filter must list the default category to match.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
