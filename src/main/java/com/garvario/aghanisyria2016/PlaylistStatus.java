/*
 * Loading, expanding and saving each have running, success and error values; saving has no
 * cancelled value.
 */
package com.garvario.aghanisyria2016;

/**
 * Status of an Audio&lt;N&gt;_PlaylistManager step. Stored by name under "STATUS" and sent in the
 * STATUS extra.
 */
public enum PlaylistStatus
{
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
