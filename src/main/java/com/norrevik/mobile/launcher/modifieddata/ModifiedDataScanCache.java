/*
 * Holds per-file path, size, modification time and SHA-256 records, tagged with the manifest
 * version they belong to.
 */
package com.norrevik.mobile.launcher.modifieddata;

import java.util.ArrayList;
import java.util.List;

final class ModifiedDataScanCache {
    int manifestVersion;
    List<Item> items = new ArrayList<>();

    static final class Item {
        String path;
        long size;
        long lastModified;
        String sha256;
    }
}
