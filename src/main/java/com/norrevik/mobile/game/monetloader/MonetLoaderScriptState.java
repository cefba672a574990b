package com.norrevik.mobile.game.monetloader;

/** Known states of a Lua script record. */
public enum MonetLoaderScriptState {
    ENABLED,
    DISABLED,
    LOADED,
    ERROR,
    INVALID,
    MISSING,
    FOUND_UNINDEXED,
    CHANGED
}
