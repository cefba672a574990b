package com.norrevik.mobile.game.monetloader;

public final class MonetLoaderPreferencePolicy {
    private MonetLoaderPreferencePolicy() {
    }

    /** The game's native side, and so its Lua runtime, is loaded for arm64-v8a only. */
    public static boolean isSupportedAbi(String primaryAbi) {
        return "arm64-v8a".equals(primaryAbi);
    }
}
