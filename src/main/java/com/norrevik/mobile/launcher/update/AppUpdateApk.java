/*
 * Plain mutable holder for the update package's URL, SHA-256 text and size.
 */
package com.norrevik.mobile.launcher.update;

public final class AppUpdateApk {
    public String url;
    public String sha256;
    public long size;
}
