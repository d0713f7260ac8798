/*
 * Lists what a playlist manager reports for its three jobs, loading, expanding and saving, each
 * with an in-progress constant and its end states, plus UNKNOWN.
 */
package com.MiviVan;

/**
 * Where a playlist manager's last step stands. The managers store the name() in their shared
 * preferences and send it as their STATUS extra; the screens read it back with valueOf, so a
 * renamed constant breaks stored values.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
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
