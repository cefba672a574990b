/*
 * Names the three ways a critical game file is validated.
 */
package com.norrevik.mobile.launcher.download;

enum CriticalFileClassification {
    IMMUTABLE,
    MUTABLE_RUNTIME,
    MANAGED_BY_LAUNCHER
}
