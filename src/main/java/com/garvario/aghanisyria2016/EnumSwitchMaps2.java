/*
 * Holds one lookup table per enum (PlaylistMode, PlaylistStatus, PlaybackState, RepeatMode) that
 * turns a constant's ordinal into a small case number for switch statements. Each table is sized
 * to its enum's values() length and filled in the static initializer. Listed constants get numbers
 * from 1 upward, and any slot not filled stays 0. Each store sits in its own try block, so a
 * NoSuchFieldError for a constant that no longer exists skips only that entry and class
 * initialization still completes.
 */
package com.garvario.aghanisyria2016;

final class EnumSwitchMaps2
{
  /**
   * This table is created in its declaration; the other three are assigned inside the static
   * block, each before its first entry is written.
   */
  static final int[] $SwitchMap$com$garvario$aghanisyria2016$PlaylistMode = new int[PlaylistMode.values().length];
  static final int[] $SwitchMap$com$garvario$aghanisyria2016$PlaylistStatus;
  static final int[] $SwitchMap$com$garvario$aghanisyria2016$PlaybackState;
  static final int[] $SwitchMap$com$garvario$aghanisyria2016$RepeatMode;

  static
  {
    try
    {
      // SEQUENTIAL maps to 1 and SHUFFLE to 2; for example, if SHUFFLE had ordinal 1, index 1
      // would hold 2.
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
    // Must be assigned before the three stores below, which write into it.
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
    // Preparing, Stopped, Playing and Paused map to 1 through 4 in that order.
    $SwitchMap$com$garvario$aghanisyria2016$PlaybackState = new int[PlaybackState.values().length];
    try
    {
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
    // OFF, ONE_TRACK and ALL_TRACKS map to 1, 2 and 3; any RepeatMode constant not listed reads as
    // 0.
    $SwitchMap$com$garvario$aghanisyria2016$RepeatMode = new int[RepeatMode.values().length];
    try
    {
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
