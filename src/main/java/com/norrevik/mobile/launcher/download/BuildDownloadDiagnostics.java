/*
 * Provides diagnostic hooks that all do nothing: configure returns the OkHttp builder unchanged,
 * and throttle and record ignore their arguments.
 */
package com.norrevik.mobile.launcher.download;

import android.content.Context;

import java.io.File;

import okhttp3.OkHttpClient;

/**
 * Diagnostics hooks for downloads; a complete no-op here.
 */
final class BuildDownloadDiagnostics {
    private BuildDownloadDiagnostics() {
    }

    static OkHttpClient.Builder configure(Context context, OkHttpClient.Builder builder) {
        return builder;
    }

    static void throttle() {
    }

    static void record(File cacheDir, String method, String request) {
    }
}
