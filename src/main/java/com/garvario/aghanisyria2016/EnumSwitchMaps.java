/*
 * Four static tables, one per enum, map a constant's ordinal to a case number fixed by the order
 * written here, starting at 1. Each table has one slot per current constant, so constants not
 * listed stay 0. A listed constant that is missing at run time raises NoSuchFieldError, which is
 * caught per assignment; that slot stays 0 and class initialization still completes.
 */
package com.garvario.aghanisyria2016;

final class EnumSwitchMaps {	
	/**
	 * Indexed by PlaylistMode ordinal: SEQUENTIAL gives 1, SHUFFLE gives 2, and any other constant
	 * gives 0.
	 */
	static final int[] $SwitchMap$com$garvario$aghanisyria2016$PlaylistMode;
	static final int[] $SwitchMap$com$garvario$aghanisyria2016$PlaylistStatus;
	static final int[] $SwitchMap$com$garvario$aghanisyria2016$PlaybackState;
	static final int[] $SwitchMap$com$garvario$aghanisyria2016$RepeatMode;
	
	static {
		$SwitchMap$com$garvario$aghanisyria2016$PlaylistMode =
			new int[PlaylistMode.values().length];
		try {
			$SwitchMap$com$garvario$aghanisyria2016$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
		} catch (NoSuchFieldError ex) { }
		try {
			$SwitchMap$com$garvario$aghanisyria2016$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
		} catch (NoSuchFieldError ex) { }
		$SwitchMap$com$garvario$aghanisyria2016$PlaylistStatus =
			new int[PlaylistStatus.values().length];
		try {
			// PlaylistStatus maps ERROR_SAVING, ERROR_LOADING and ERROR_EXPANDING to 1, 2 and 3.
			// Other statuses stay 0.
			$SwitchMap$com$garvario$aghanisyria2016$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError ex) { }
		try {
			$SwitchMap$com$garvario$aghanisyria2016$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError ex) { }
		try {
			$SwitchMap$com$garvario$aghanisyria2016$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError ex) { }
		$SwitchMap$com$garvario$aghanisyria2016$PlaybackState =
			new int[PlaybackState.values().length];
		try {
			// Example: if Playing has ordinal 0, slot 0 of this table holds 3, because the numbers
			// follow this listing rather than the declaration order.
			$SwitchMap$com$garvario$aghanisyria2016$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError ex) { }
		try {
			$SwitchMap$com$garvario$aghanisyria2016$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError ex) { }
		try {
			$SwitchMap$com$garvario$aghanisyria2016$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError ex) { }
		try {
			$SwitchMap$com$garvario$aghanisyria2016$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError ex) { }
		$SwitchMap$com$garvario$aghanisyria2016$RepeatMode =
			new int[RepeatMode.values().length];
		try {
			$SwitchMap$com$garvario$aghanisyria2016$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError ex) { }
		try {
			$SwitchMap$com$garvario$aghanisyria2016$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError ex) { }
		try {
			$SwitchMap$com$garvario$aghanisyria2016$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError ex) { }
	}
}
