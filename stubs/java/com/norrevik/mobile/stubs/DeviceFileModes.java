/*
 * The host's part of the device's stat(2): Robolectric's own shadow of libcore.io.Linux answers
 * Os.stat with permission bits made up from File.canWrite, so every file the app writes looks
 * writable by other apps. This shadow answers with the file's real mode from this machine's file
 * system, as the device would. robolectric.properties (src/test/resources) installs it.
 */
package com.norrevik.mobile.stubs;

import android.system.ErrnoException;
import android.system.StructStat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class DeviceFileModes extends ShadowLinux {
    @Implementation
    @Override
    public StructStat stat(String path) throws ErrnoException {
        StructStat made = super.stat(path);
        try {
            int mode = (Integer) Files.getAttribute(Paths.get(path), "unix:mode");
            return new StructStat(made.st_dev, made.st_ino, mode, made.st_nlink, made.st_uid, made.st_gid,
                    made.st_rdev, made.st_size, made.st_atime, made.st_mtime, made.st_ctime,
                    made.st_blksize, made.st_blocks);
        } catch (IOException | RuntimeException missing) {
            return made;
        }
    }
}
