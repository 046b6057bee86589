/*
 * Four track kinds read from resource names, with two yes-or-no questions the rest of the code
 * asks of a kind.
 */
package com.garvario.aghanisyria2016;

/**
 * Kind of a playlist track, as named in the Audio&lt;N&gt;_track_types resource arrays: "file" is
 * an asset file in the playlist folder, "url" a remote audio file, "stream" a live stream and
 * "podcast" an RSS feed whose episodes are added when the playlist is expanded.
 */
public enum TrackType
{
    FILE, URL, STREAM, PODCAST;

    /**
     * Reads a type name from the resources; an unknown or empty name counts as a file.
     */
    static TrackType fromName(String name)
    {
        for (TrackType type : values())
        {
            // The comparison trims and ignores case, so " Stream " gives STREAM; null is compared
            // as "", which matches no name.
            if (type.name().equalsIgnoreCase((name != null) ? name.trim() : ""))
                return type;
        }
        return FILE;
    }

    boolean isLiveStream()
    {
        // Only STREAM counts; URL and PODCAST are not live streams here.
        return this == STREAM;
    }

    /**
     * True for tracks shipped with the app, which are never downloaded.
     */
    boolean isLocal()
    {
        return this == FILE;
    }
}
