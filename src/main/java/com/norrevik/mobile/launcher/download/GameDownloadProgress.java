/*
 * Holds one immutable progress snapshot. A null detail or error becomes an empty string, so
 * readers can call string methods without null checks.
 */
package com.norrevik.mobile.launcher.download;

/**
 * Informação imutável de progresso, publicada por broadcast e usada pela notificação.
 */
public final class GameDownloadProgress {
    public final LauncherState state;
    public final String detail;
    public final long bytesCompleted;
    public final long totalBytes;
    public final long bytesPerSecond;
    public final long etaSeconds;
    public final String error;

    public GameDownloadProgress(LauncherState state, String detail,
                                long bytesCompleted, long totalBytes,
                                long bytesPerSecond, long etaSeconds, String error) {
        this.state = state;
        this.detail = detail == null ? "" : detail;
        this.bytesCompleted = bytesCompleted;
        this.totalBytes = totalBytes;
        this.bytesPerSecond = bytesPerSecond;
        this.etaSeconds = etaSeconds;
        this.error = error == null ? "" : error;
    }

    public int percent() {
        if (totalBytes <= 0) return 0;
        // Integer division truncates and the result is capped at 100: 750 of 1000 bytes gives 75.
        // A zero or negative total gives 0.
        return (int) Math.min(100, bytesCompleted * 100 / totalBytes);
    }
}
