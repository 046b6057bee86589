/*
 * Declares two constants, which callers can compare with == because each enum constant exists
 * once.
 */
package com.garvario.aghanisyria2016;

/**
 * Why a playlist moves to another track: a user's request, or the end of the current track.
 */
public enum AdvanceReason
{
    MANUAL, TRACK_ENDED
}
