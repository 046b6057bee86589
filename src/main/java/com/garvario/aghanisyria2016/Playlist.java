/*
 * The tracks never change after construction; the play order, current index and modes do. next and
 * previous walk the order array, not the list, so shuffling changes which track follows without
 * moving any track. hasSameItems and hasSameOrder compare tracks with AudioItem.isSameAs. A new
 * playlist is sequential, with repeat off, stopped, and with no current track.
 */
package com.garvario.aghanisyria2016;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current track, a playback order (sequential, or a shuffled
 * permutation of the indexes) and a repeat mode. Its id names the playlist: two objects with the
 * same id are the same playlist, for example one loaded from file and one just expanded. Built by
 * PlaylistBuilder and PlaylistStore.
 */
public class Playlist
{
    private static final Random random = new Random();

    String id;
    String name;
    String folder;
    String description;
    String image;
    String type;
    String source;
    String owner;
    long timestamp;
    PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * A permutation of 0..size-1, where order[p] is the list index played at position p. Its
     * length always equals the track count, which shuffle relies on when it refills it in place.
     */
    private int[] order = new int[0];
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * -1 means no current track; setCurrentIndex keeps it either -1 or a valid index.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> tracks)
    {
        if (tracks != null)
            items.addAll(tracks);
        // Starts in list order; the array is sized here once, since the tracks never change.
        resetOrder();
    }

    /**
     * True when a track type in the resources is "podcast": such a playlist is expanded by its
     * PlaylistManager instead of being built on the spot.
     */
    static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);
        // Walks both arrays in step and stops at the shorter one; a podcast entry with an empty
        // file does not count.
        for (int i = 0; (i < types.length) && (i < files.length); i++)
        {
            if ((TrackType.fromName(types[i]) == TrackType.PODCAST) && (files[i].length() > 0))
                return true;
        }
        return false;
    }

    String getId()
    {
        return id;
    }

    String getName()
    {
        return name;
    }

    String getFolder()
    {
        return folder;
    }

    String getDescription()
    {
        return description;
    }

    String getImage()
    {
        return image;
    }

    String getType()
    {
        return type;
    }

    String getSource()
    {
        return source;
    }

    long getTimestamp()
    {
        return timestamp;
    }

    List<AudioItem> getTracks()
    {
        // A read-only view: callers cannot add or remove tracks, which keeps order in step with
        // the list.
        return Collections.unmodifiableList(items);
    }

    int size()
    {
        return items.size();
    }

    boolean isValidIndex(int index)
    {
        return (index >= 0) && (index < items.size());
    }

    AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return (item != null) ? item.getUri() : null;
    }

    AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    int getCurrentIndex()
    {
        return currentIndex;
    }

    void setCurrentIndex(int index)
    {
        // An out-of-range index clears the current track: 5 on a three-track list gives -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index)
    {
        // The -1 check keeps isCurrentIndex(-1) false even when no track is current.
        return (index != -1) && (index == currentIndex);
    }

    int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    int indexOfUri(String uri)
    {
        for (int i = 0; (uri != null) && (i < items.size()); i++)
        {
            if (uri.equals(items.get(i).getUri()))
                return i;
        }
        return -1;
    }

    /**
     * Same playlist identity: the same object, or another object with the same id.
     */
    boolean isSamePlaylist(Playlist other)
    {
        return (other != null) && ((other == this) || ((id != null) && id.equals(other.id)));
    }

    /**
     * The very same playlist object.
     */
    boolean matches(Playlist other)
    {
        return other == this;
    }

    /**
     * The same playlist holding the same tracks, whatever their play order.
     */
    boolean hasSameItems(Playlist other)
    {
        // Needs the same id, the same size, and every track of this list found in other; play
        // order and current track are ignored.
        if (!isSamePlaylist(other) || (other.size() != size()))
            return false;
        for (AudioItem item : items)
        {
            if (other.indexOf(item) == -1)
                return false;
        }
        return true;
    }

    /**
     * The same tracks in the same play order.
     */
    boolean hasSameOrder(Playlist other)
    {
        if (other == this)
            return true;
        if ((other == null) || (other.size() != size()))
            return false;
        // Compares position by position through both order arrays, so lists holding the same
        // tracks in a different list order still match if they play alike. Ids are not compared.
        for (int i = 0; i < order.length; i++)
        {
            if (!items.get(order[i]).isSameAs(other.items.get(other.order[i])))
                return false;
        }
        return true;
    }

    PlaylistMode getPlaylistMode()
    {
        return playlistMode;
    }

    /**
     * SEQUENTIAL restores the list order; a change to SHUFFLE from another mode draws a shuffled
     * order.
     */
    void setPlaylistMode(PlaylistMode mode)
    {
        PlaylistMode previous = playlistMode;
        playlistMode = (mode != null) ? mode : PlaylistMode.SEQUENTIAL;
        // A repeated SHUFFLE keeps the current order instead of drawing a new one.
        if (playlistMode == PlaylistMode.SEQUENTIAL)
            resetOrder();
        else if (previous != PlaylistMode.SHUFFLE)
            shuffle();
    }

    RepeatMode getRepeatMode()
    {
        return repeatMode;
    }

    void setRepeatMode(RepeatMode mode)
    {
        repeatMode = (mode != null) ? mode : RepeatMode.OFF;
    }

    PlaybackState getPlaybackState()
    {
        return playbackState;
    }

    void setPlaybackState(PlaybackState state)
    {
        playbackState = (state != null) ? state : PlaybackState.Stopped;
    }

    /**
     * Draws a new random play order. The current track, if any, is played first.
     */
    void shuffle()
    {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
        {
            if (i != currentIndex)
                indexes.add(i);
        }
        // Example: with four tracks and current 2, [0,1,3] is shuffled, say to [3,0,1], and 2 is
        // put in front, giving order [2,3,0,1]. With no current track all indexes are shuffled.
        Collections.shuffle(indexes, random);
        if (isValidIndex(currentIndex))
            indexes.add(0, currentIndex);
        for (int i = 0; i < order.length; i++)
            order[i] = indexes.get(i);
    }

    /**
     * Moves to the next track of the play order. A track that ended repeats under ONE_TRACK; past
     * the last track the order starts again under ALL_TRACKS, or on a user's request, and otherwise
     * the current track stays and false is returned.
     */
    boolean next(AdvanceReason reason)
    {
        if (items.isEmpty())
            return false;
        // Repeating one track returns without moving; currentIndex is unchanged, so the same item
        // plays again.
        if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
            return true;
        // With no current track positionOf gives -1, so the walk starts at order[0].
        int position = positionOf(currentIndex) + 1;
        if (position >= order.length)
        {
            // Example: order [2,0,1] with current 1 at position 2. The next position, 3, is past
            // the end, so with repeat OFF a track end returns false and 1 stays current.
            // ALL_TRACKS or a user request wraps to track 2.
            if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.OFF))
                return false;
            position = 0;
        }
        currentIndex = order[position];
        return true;
    }

    /**
     * Moves to the previous track of the play order, from the first one to the last.
     */
    void previous()
    {
        if (items.isEmpty())
            return;
        int position = positionOf(currentIndex) - 1;
        // From position 0, or from no current track (-1 - 1 = -2), it wraps to the last position.
        if (position < 0)
            position = order.length - 1;
        currentIndex = order[position];
    }

    private int positionOf(int index)
    {
        for (int i = 0; i < order.length; i++)
        {
            if (order[i] == index)
                return i;
        }
        return -1;
    }

    private void resetOrder()
    {
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
    }
}
