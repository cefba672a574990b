/*
 * Enumerates six update-check states, from a check in progress to one that failed.
 */
package com.norrevik.mobile.launcher.update;

public enum AppUpdateState
{
	CHECKING,
	UP_TO_DATE,
	DEVELOPMENT_AHEAD,
	UPDATE_AVAILABLE,
	UPDATE_REQUIRED,
	CHECK_FAILED
}
