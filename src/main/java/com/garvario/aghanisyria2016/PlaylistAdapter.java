/*
 * Holds no copy of the tracks: the count, the items and the indicator are read from the current
 * Playlist each time a row is drawn. setPlaylist swaps the source and redraws the list.
 */
package com.garvario.aghanisyria2016;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's list, one row layout per screen: the title (or the URI
 * of an untitled track), the description, and on the current track an indicator of the playback
 * state: play while playing or preparing, pause while paused, none while stopped.
 */
public class PlaylistAdapter extends BaseAdapter
{
    private final LayoutInflater inflater;
    private final int rowLayoutId;
    private Playlist playlist;

    PlaylistAdapter(Context context, Playlist playlist, int rowLayoutId)
    {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        // Row ids are positions, so they change whenever a different playlist is set.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row keeps its old texts and icon, so every field below is set again on each
        // call.
        View row = (convertView != null) ? convertView : inflater.inflate(rowLayoutId, parent, false);
        AudioItem item = (AudioItem) getItem(position);
        if (item != null)
        {
            String title = item.getTitle();
            ((TextView) row.findViewById(android.R.id.text1)).setText(((title != null) && (title.length() > 0)) ? title : item.getUri());
            ((TextView) row.findViewById(android.R.id.text2)).setText(item.getDetails());
            // The row layout must hold views with the ids text1, text2 and icon, as each is used
            // without a null check.
            ImageView indicator = (ImageView) row.findViewById(android.R.id.icon);
            PlaybackState state = playlist.getPlaybackState();
            // Paused shows the pause icon; every other state shows play, and in Stopped the
            // visibility below hides it.
            indicator.setImageResource((state == PlaybackState.Paused) ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            // INVISIBLE rather than GONE keeps the icon's space, so texts stay aligned between the
            // current row and the others.
            indicator.setVisibility((playlist.isCurrentIndex(position) && (state != PlaybackState.Stopped)) ? View.VISIBLE : View.INVISIBLE);
        }
        return row;
    }
}
