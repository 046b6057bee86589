/*
 * Compared by identity, as in getState() == PlaybackState.Paused in the service connections.
 */
package com.garvario.aghanisyria2016;

/**
 * States of the player in AudioService. The names travel in the STATE extra of the STATE_CHANGED
 * broadcast and are read back with valueOf, so they must stay as spelled.
 */
public enum PlaybackState
{
    Preparing, Playing, Paused, Stopped
}
