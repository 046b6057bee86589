/*
 * Describes one playlist track with fixed uri, title, details and type, plus tags that are filled
 * in later. Equality is by type and uri, and a shared EMPTY placeholder matches only itself.
 * Parcelable, so a track can be passed between components together with its tags.
 */
package com.garvario.aghanisyria2016;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its URI (an asset file name relative to the playlist folder, or a URL),
 * title, description and type, and the tags known for it.
 */
public class AudioItem implements Parcelable
{
    /**
     * Matched by identity in isSameAs, so a real item with empty fields is still not equal to it.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    private final String uri;
    private final String title;
    private final String details;
    private final TrackType type;
    /**
     * Package-visible and set outside the constructor; they stay null until someone fills them.
     */
    String artist;
    String album;
    String year;

    AudioItem(String uri, String title, String details, TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.details = details;
        // A null type falls back to FILE, so type is never null for isRemote, isCacheable or
        // writeToParcel.
        this.type = (type != null) ? type : TrackType.FILE;
    }

    /**
     * A placeholder that equals no real item.
     */
    static AudioItem empty()
    {
        return EMPTY;
    }

    /**
     * Null-safe: two null items are the same, a null and a non-null one are not.
     */
    static boolean isSameItem(AudioItem a, AudioItem b)
    {
        if ((a == null) || (b == null))
            return a == b;
        return a.isSameAs(b);
    }

    /**
     * Same URI and type; the empty placeholder matches only itself.
     */
    boolean isSameAs(AudioItem other)
    {
        if (other == this)
            return true;
        if ((other == null) || (other == EMPTY) || (this == EMPTY))
            return false;
        // Title and details are ignored. A null uri never matches, not even another null uri.
        return (type == other.type) && (uri != null) && uri.equals(other.uri);
    }

    String getUri()
    {
        return uri;
    }

    String getTitle()
    {
        return title;
    }

    String getDetails()
    {
        return details;
    }

    TrackType getType()
    {
        return type;
    }

    String getArtist()
    {
        return artist;
    }

    String getAlbum()
    {
        return album;
    }

    String getYear()
    {
        return year;
    }

    boolean isAsset()
    {
        return type == TrackType.FILE;
    }

    /**
     * Remote tracks show and share their URI after the title.
     */
    boolean isRemote()
    {
        return !type.isLocal();
    }

    /**
     * Only remote files can be downloaded into the cache; live streams never end.
     */
    boolean isCacheable()
    {
        return type == TrackType.URL;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // createFromParcel must read the fields back in this exact order.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(details);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel source)
        {
            // Java evaluates arguments left to right, so the three readString calls get uri, title
            // and details in the order they were written. TrackType.valueOf throws for an unknown
            // name.
            AudioItem item = new AudioItem(source.readString(), source.readString(), source.readString(),
                    TrackType.valueOf(source.readString()));
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
