/*
 * Lists the states of loading, expanding and saving a playlist. Because they are stored by name,
 * each constant's name is part of the saved data.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

/**
 * What a playlist manager last did; kept in its preferences under STATUS by name.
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
