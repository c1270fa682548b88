package com.lantavel.rickrossbestsong;

/**
 * The step a PlaylistManager is at, or how its last step ended. The managers store name() in
 * their preferences and send it in broadcasts, and read it back with valueOf, so the constant
 * names are a stored format.
 */
public enum PlaylistStatus {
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
