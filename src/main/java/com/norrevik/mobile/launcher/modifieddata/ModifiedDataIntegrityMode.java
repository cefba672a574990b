/*
 * Declares three integrity modes; the enum itself carries no logic.
 */
package com.norrevik.mobile.launcher.modifieddata;

public enum ModifiedDataIntegrityMode { SHA256, MUTABLE_RUNTIME, LAUNCHER_MANAGED }
