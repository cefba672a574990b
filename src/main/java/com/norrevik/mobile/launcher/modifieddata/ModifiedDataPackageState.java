/*
 * Names the five states a modified-data package can be in.
 */
package com.norrevik.mobile.launcher.modifieddata;

public enum ModifiedDataPackageState {
  INSTALLED,
  PARTIALLY_APPLIED,
  RESTORE_PENDING,
  REMOVAL_PENDING,
  BROKEN
}
