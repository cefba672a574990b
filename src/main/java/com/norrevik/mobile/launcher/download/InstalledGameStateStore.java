/*
 * Reads, writes and deletes the final installed-state record, kept as JSON at
 * .launcher/installed-state.json under the game root. Writes go through AtomicFileStore.
 */
package com.norrevik.mobile.launcher.download;

import android.content.Context;

import com.norrevik.mobile.launcher.GameRootProvider;

import java.io.File;
import java.io.IOException;

/** Lê/grava o estado final em .launcher, dentro da raiz do jogo. */
public final class InstalledGameStateStore {
    private final File stateFile;

    public InstalledGameStateStore(Context context) throws IOException {
        this(GameRootProvider.get(context));
    }

    InstalledGameStateStore(File gameRoot) {
        // The record sits inside the game root, so it is tied to that root rather than to the
        // app's private files.
        this.stateFile = new File(new File(gameRoot, ".launcher"), "installed-state.json");
    }

    public InstalledGameState read() throws IOException {
        return AtomicFileStore.readJson(stateFile, InstalledGameState.class);
    }
    public void write(InstalledGameState state) throws IOException {
        AtomicFileStore.writeJson(stateFile, state);
    }
    public void delete() {
        // The boolean from File.delete is ignored, so a failed or unneeded delete goes unreported.
        stateFile.delete();
    }
}
