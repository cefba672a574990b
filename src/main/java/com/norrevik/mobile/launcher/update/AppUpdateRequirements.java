/*
 * Catalog requirements: the lowest supported Android SDK level and the supported ABIs, an empty
 * list by default.
 */
package com.norrevik.mobile.launcher.update;

import java.util.ArrayList;
import java.util.List;

public final class AppUpdateRequirements {
    public int minAndroidSdk;
    public List<String> abis = new ArrayList<>();
}
