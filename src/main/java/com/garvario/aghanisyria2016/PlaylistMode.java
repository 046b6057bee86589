/*
 * Playlist.setPlaylistMode maps null to SEQUENTIAL, which every Playlist starts with.
 */
package com.garvario.aghanisyria2016;

/**
 * Order in which a playlist is played. Stored by name under "PLAYLIST_MODE".
 */
public enum PlaylistMode
{
    SEQUENTIAL, SHUFFLE
}
