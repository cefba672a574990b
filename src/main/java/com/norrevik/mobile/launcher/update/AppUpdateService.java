/*
 * Runs repository checks on one background thread, so checks run one at a time in submission
 * order. Each result is handed to the callback on that background thread, not the caller's thread.
 */
package com.norrevik.mobile.launcher.update;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppUpdateService {
    public interface Callback { void onResult(AppUpdateResult result); }

    private final AppUpdateRepository repository;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public AppUpdateService(Context context) {
        repository = new AppUpdateRepository(context);
    }

    public void check(boolean force, Callback callback) {
        // After shutdown new checks are dropped silently and their callback is never called.
        if (executor.isShutdown()) return;
        executor.execute(() -> {
            AppUpdateResult result = repository.check(force);
            // A null callback is allowed; the check still runs and updates the repository's state.
            if (callback != null) callback.onResult(result);
        });
    }

    public void shutdown() { executor.shutdownNow(); }
}
