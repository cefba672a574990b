/*
 * Says whether only official game data is allowed, or modified data too.
 */
package com.norrevik.mobile.launcher.modifieddata;

public enum ModifiedDataMode { OFFICIAL_ONLY, MODIFIED_ALLOWED }
