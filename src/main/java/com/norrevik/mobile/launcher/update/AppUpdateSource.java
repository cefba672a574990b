/*
 * Where a result's manifest came from: freshly fetched, the disk cache, or nowhere.
 */
package com.norrevik.mobile.launcher.update;

public enum AppUpdateSource { REMOTE, CACHE, NONE }
