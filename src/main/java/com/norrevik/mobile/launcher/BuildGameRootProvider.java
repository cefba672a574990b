package com.norrevik.mobile.launcher;

import android.content.Context;

import java.io.File;
import java.io.IOException;

final class BuildGameRootProvider {
    private BuildGameRootProvider() {}

    /**
     * With isolatedRoot set, this always throws. Otherwise it returns the app's external files
     * directory and throws when that directory is null.
     */
    static File resolve(Context context, boolean isolatedRoot) throws IOException {
        if (isolatedRoot) throw new IOException("Isolated download root is unavailable in release builds");
        File root = context.getExternalFilesDir(null);
        if (root == null) throw new IOException("External files directory is unavailable");
        return root;
    }
}
