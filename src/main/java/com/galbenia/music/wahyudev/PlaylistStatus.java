package com.galbenia.music.wahyudev;

/**
 * The state of a playlist manager's last request, stored in its shared preferences and sent with
 * its broadcasts by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded from a file no older than the requested maximum age. */
    FRESH,
    /** The file was found but is older than the requested maximum age. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
