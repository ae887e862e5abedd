/*
 * Loading ends in FRESH, STALE, NOT_FOUND or one of its error and cancelled states; expanding and
 * saving each have a running, done and error state, and expanding also a cancelled one.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

/**
 * State of a PlaylistManager job. The name is stored in shared preferences and sent as the
 * STATUS extra, so the constant names must stay as they are.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    ERROR_LOADING,
    CANCELLED_LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
