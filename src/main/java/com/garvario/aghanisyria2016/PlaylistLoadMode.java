/*
 * Its single value is also the default loadMode of every Playlist.
 */
package com.garvario.aghanisyria2016;

/**
 * How a playlist gets its tracks: AUTOMATIC lets the screen load, expand and save it by itself.
 */
public enum PlaylistLoadMode
{
    AUTOMATIC
}
