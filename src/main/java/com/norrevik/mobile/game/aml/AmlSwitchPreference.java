/*
 * Reads and writes the enable switch and the one-shot safe-mode request through an abstract Store.
 * The same logic can therefore run over SharedPreferences or any other backing.
 */
package com.norrevik.mobile.game.aml;

final class AmlSwitchPreference {
    interface Store {
        boolean getBoolean(String key, boolean fallback);
        boolean putBoolean(String key, boolean value);
        boolean remove(String key);
    }

    private final Store store;

    AmlSwitchPreference(Store store) {
        this.store = store;
    }

    boolean isEnabled() {
        return store.getBoolean(AmlPreferences.KEY_ENABLED, false);
    }

    boolean setEnabled(boolean enabled) {
        return store.putBoolean(AmlPreferences.KEY_ENABLED, enabled);
    }

    boolean requestSafeModeOnce() {
        return store.putBoolean(AmlPreferences.KEY_SAFE_MODE_ONCE, true);
    }

    /**
     * Reading and then removing the flag makes a request apply once. If the removal fails, the
     * flag stays and the next call returns true again.
     */
    boolean consumeSafeModeOnce() {
        boolean requested = store.getBoolean(AmlPreferences.KEY_SAFE_MODE_ONCE, false);
        if (requested) {
            store.remove(AmlPreferences.KEY_SAFE_MODE_ONCE);
        }
        return requested;
    }
}
