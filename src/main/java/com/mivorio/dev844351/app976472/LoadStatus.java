package com.mivorio.dev844351.app976472;

/**
 * Status of a playlist manager's last job. It is stored by name in the manager's preferences and
 * sent by name in its broadcasts, so the names must not change.
 */
public enum LoadStatus {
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
