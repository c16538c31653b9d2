package com.mivorio.dev452380.app471218;

/** The last state of a playlist manager's load, expand or save, kept in its preferences. */
public enum PlaylistStatus {
    UNKNOWN,
    /**
     * Each operation has a running state, then a done, error or cancelled outcome.
     */
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
