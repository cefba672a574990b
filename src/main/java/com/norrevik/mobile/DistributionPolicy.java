/*
 * Gates two capabilities, self-updating the APK and loading external AML plugins, on whether the
 * build is a Play distribution: each is allowed exactly when it is not. The no-argument forms read
 * isPlayDistribution, which returns false, so both report true.
 */
package com.norrevik.mobile;

public final class DistributionPolicy {
    private DistributionPolicy() {
    }

    public static boolean allowsApkSelfUpdate() {
        return allowsApkSelfUpdate(isPlayDistribution());
    }

    public static boolean allowsExternalAmlPlugins() {
        return allowsExternalAmlPlugins(isPlayDistribution());
    }

    public static boolean allowsApkSelfUpdate(boolean playDistribution) {
        return !playDistribution;
    }

    public static boolean allowsExternalAmlPlugins(boolean playDistribution) {
        return !playDistribution;
    }

    public static boolean isPlayDistribution() {
        return false;
    }
}
