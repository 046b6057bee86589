/*
 * Builds the same four ordinal-to-case tables, with the same case numbers as EnumSwitchMapsA,
 * once, on first use of this class.
 */
package com.garvario.aghanisyria2016;

/**
 * Maps each PlaylistMode, PlaylistStatus, PlaybackState and RepeatMode ordinal to a fixed case number from
 * 1 to n. Switches on these enums therefore keep working when constants are reordered.
 */
final class EnumSwitchMapsB
{
    /**
     * The array is sized by values().length so every ordinal has a slot. Any slot left unfilled
     * stays 0, which matches none of the case numbers 1 to n.
     */
    static final int[] $SwitchMap$com$garvario$aghanisyria2016$PlaylistMode = new int[PlaylistMode.values().length];
    static final int[] $SwitchMap$com$garvario$aghanisyria2016$PlaylistStatus;
    static final int[] $SwitchMap$com$garvario$aghanisyria2016$PlaybackState;
    static final int[] $SwitchMap$com$garvario$aghanisyria2016$RepeatMode;

    static
    {
        // Wrapping each assignment in its own try means a constant absent at run time fails with
        // NoSuchFieldError on its line alone. That slot stays 0 and the remaining constants still
        // get their numbers.
        try
        {
            $SwitchMap$com$garvario$aghanisyria2016$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$garvario$aghanisyria2016$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
        }
        catch (NoSuchFieldError e)
        {
        }
        // The array is allocated right before its entries are written, all in the static block, so
        // the final field is set exactly once.
        $SwitchMap$com$garvario$aghanisyria2016$PlaylistStatus = new int[PlaylistStatus.values().length];
        try
        {
            $SwitchMap$com$garvario$aghanisyria2016$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$garvario$aghanisyria2016$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$garvario$aghanisyria2016$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError e)
        {
        }
        $SwitchMap$com$garvario$aghanisyria2016$PlaybackState = new int[PlaybackState.values().length];
        try
        {
            // Example: if Preparing had ordinal 3, slot 3 would hold 1, so any lookup by
            // Preparing.ordinal() returns case 1 whatever the declaration order.
            $SwitchMap$com$garvario$aghanisyria2016$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$garvario$aghanisyria2016$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$garvario$aghanisyria2016$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$garvario$aghanisyria2016$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError e)
        {
        }
        $SwitchMap$com$garvario$aghanisyria2016$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            // RepeatMode is numbered 1 to 3 in the order OFF, ONE_TRACK, ALL_TRACKS.
            $SwitchMap$com$garvario$aghanisyria2016$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$garvario$aghanisyria2016$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$garvario$aghanisyria2016$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError e)
        {
        }
    }
}
