package com.norrevik.mobile.game.monetloader;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MonetLoaderBootstrap {
    private static final String TAG = "BPG-MONETLOADER";
    private static final AtomicBoolean GAME_SESSION = new AtomicBoolean();

    private MonetLoaderBootstrap() {
    }

    /**
     * Runs the enabled scripts as the game starts. A failure is recorded in the startup context and
     * logged, and the game goes on without scripts.
     */
    public static void start(Activity activity) {
        GAME_SESSION.set(true);
        String[] abis = Build.SUPPORTED_ABIS;
        if (!MonetLoaderPreferencePolicy.isSupportedAbi(abis.length == 0 ? "" : abis[0])) {
            return;
        }
        MonetLoaderPreferences preferences = new MonetLoaderPreferences(activity);
        // Consumed at every start, so a request made while MonetLoader is off does not linger.
        boolean skip = preferences.consumeSkipLuaForNextLaunch();
        if (!preferences.isEnabled()) {
            Log.i(TAG, "disabled");
            return;
        }
        MonetLoaderStartupContext context = null;
        try {
            MonetLoaderStorageResolver.Resolution storage =
                    MonetLoaderStorageResolver.resolve(activity);
            context = new MonetLoaderStartupContext(activity, storage.internalRoot());
            MonetLoaderScriptRepository repository = new MonetLoaderScriptRepository(storage);
            List<MonetLoaderScriptRepository.ExecutionScript> scripts = skip
                    ? Collections.emptyList()
                    : repository.executableScripts(repository.synchronize());
            context.begin(true, skip, scripts);
            List<MonetLoaderRuntime.ScriptResult> results = MonetLoaderRuntime.run(scripts);
            repository.recordRuntimeResults(scripts, results,
                    new File(storage.internalRoot(), "logs"));
            context.markRuntimeReady();
            context.markCompleted();
            Log.i(TAG, "scripts run=" + scripts.size() + (skip ? " (skipped once)" : ""));
        } catch (IOException | RuntimeException error) {
            Log.w(TAG, "startup failed: " + error.getMessage());
            if (context != null) {
                try {
                    context.markFailure(error.getMessage());
                } catch (IOException ignored) {
                    // The log above is all that is left.
                }
            }
        }
    }

    /** True from the game's start until it finishes. */
    public static boolean isGameSessionActive() {
        return GAME_SESSION.get();
    }

    public static void endGameSession() {
        GAME_SESSION.set(false);
    }
}
