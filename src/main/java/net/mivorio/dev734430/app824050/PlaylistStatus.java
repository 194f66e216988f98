package net.mivorio.dev734430.app824050;

/** Status of a playlist manager; the names are persisted and broadcast. */
public enum PlaylistStatus {
    /**
     * Stored and broadcast by name, so renaming a constant breaks saved and received values.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
