/*
 * A static wrapper around Color.parseColor; the result is a packed ARGB int.
 */
package com.garvario.aghanisyria2016;

import android.graphics.Color;

/**
 * Parses "#rrggbb" or "#aarrggbb" colours; throws IllegalArgumentException for anything else.
 */
final class ColorParser
{
    static int parseColor(String color)
    {
        return Color.parseColor(color);
    }
}
