/*
 * Holds no state, and isEnabled is constant, so any code guarded by it never runs.
 */
package com.garvario.aghanisyria2016;

/**
 * Stand-in for the ad service, which cannot be had here: ads are never enabled.
 */
final class Ads
{
    static boolean isEnabled()
    {
        return false;
    }
}
