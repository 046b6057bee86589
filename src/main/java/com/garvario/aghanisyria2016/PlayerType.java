/*
 * Only two values, with no fields or behaviour of their own.
 */
package com.garvario.aghanisyria2016;

/**
 * How the player gets its audio: streamed from its source, or from a downloaded copy.
 */
public enum PlayerType
{
    STREAM, DOWNLOAD
}
