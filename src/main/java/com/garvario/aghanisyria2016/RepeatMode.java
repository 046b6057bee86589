/*
 * Renaming a constant loses values already saved under its old name.
 */
package com.garvario.aghanisyria2016;

/**
 * What happens when a track ends. Stored by name under "REPEAT_MODE".
 */
public enum RepeatMode
{
    OFF, ONE_TRACK, ALL_TRACKS
}
