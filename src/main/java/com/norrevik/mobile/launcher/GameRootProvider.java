package com.norrevik.mobile.launcher;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public final class GameRootProvider {
    private GameRootProvider() {
    }

    /**
     * Always passes isolatedRoot as false; only getForDownload can ask for the isolated root.
     */
    public static File get(Context context) throws IOException {
        return getForDownload(context, false);
    }

    public static File getForDownload(Context context, boolean isolatedRoot) throws IOException {
        return BuildGameRootProvider.resolve(context, isolatedRoot);
    }
}
