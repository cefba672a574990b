/*
 * Estimates the free space an install needs and reads how much space the game root's filesystem
 * has available. The estimate counts the final installed size, plus the largest single package or
 * chunk, which can sit on disk as a temporary download, plus a fixed 256 MiB margin.
 */
package com.norrevik.mobile.launcher.download;

import android.os.StatFs;

import com.norrevik.mobile.launcher.download.model.ChunkedGameFile;
import com.norrevik.mobile.launcher.download.model.GameChunk;
import com.norrevik.mobile.launcher.download.model.GameManifest;
import com.norrevik.mobile.launcher.download.model.GamePackage;

import java.io.File;

/** Reserva 256 MiB de folga e considera o maior objeto baixado como pico temporário. */
public final class InstallationStorage {

    private static final long MARGIN = 256L * 1024L * 1024L;

    private InstallationStorage() {
    }

    /**
     * Example: totalInstalledSize 4 GiB and a largest object of 500 MiB require 4 GiB + 500 MiB +
     * 256 MiB. Only the single largest object is counted, not the sum of all objects.
     */
    public static long requiredFreeBytes(GameManifest manifest) {
        long largestTemporary = 0L;
        for (GamePackage item : manifest.packages) {
            largestTemporary = Math.max(largestTemporary, item.size);
        }
        for (ChunkedGameFile file : manifest.chunkedFiles) {
            for (GameChunk chunk : file.chunks) {
                largestTemporary = Math.max(largestTemporary, chunk.size);
            }
        }
        return manifest.totalInstalledSize + largestTemporary + MARGIN;
    }

    public static long availableBytes(File gameRoot) {
        // StatFs reports the bytes that are available to the app on the filesystem that holds
        // gameRoot.
        StatFs stats = new StatFs(gameRoot.getAbsolutePath());
        return stats.getAvailableBytes();
    }
}
