/*
 * Converts milliseconds to an m:ss label; negative input clamps to zero and partial seconds are
 * dropped.
 */
package com.garvario.aghanisyria2016;

/**
 * Formats a time in milliseconds as minutes and two-digit seconds, e.g. 83000 as "1:23".
 */
final class TimeFormatter
{
    static String format(int millis)
    {
        int seconds = Math.max(millis, 0) / 1000;
        return (seconds / 60) + ":" + ((seconds % 60 < 10) ? "0" : "") + (seconds % 60);
    }
}
