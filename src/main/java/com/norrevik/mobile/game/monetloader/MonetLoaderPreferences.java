package com.norrevik.mobile.game.monetloader;

import android.content.Context;
import android.content.SharedPreferences;

/** MonetLoader's switch, its consent and the one-time start without scripts. Off by default. */
public final class MonetLoaderPreferences {
    static final int CONSENT_VERSION = 1;

    private static final String PREFS = "bpg_monetloader";
    private static final String KEY_ENABLED = "enableMonetLoader";
    private static final String KEY_CONSENT = "monetLoaderConsentVersion";
    private static final String KEY_SKIP_LUA_ONCE = "skipLuaForNextLaunch";

    private final SharedPreferences preferences;

    public MonetLoaderPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A stored switch counts only with the current consent. */
    public boolean isEnabled() {
        return hasCurrentConsent() && preferences.getBoolean(KEY_ENABLED, false);
    }

    /** Turning off is always allowed; turning on needs consent first. */
    public boolean setEnabled(boolean enabled) {
        if (enabled && !hasCurrentConsent()) {
            return false;
        }
        return preferences.edit().putBoolean(KEY_ENABLED, enabled).commit();
    }

    public boolean hasCurrentConsent() {
        return preferences.getInt(KEY_CONSENT, 0) == CONSENT_VERSION;
    }

    public boolean grantConsent() {
        return preferences.edit().putInt(KEY_CONSENT, CONSENT_VERSION).commit();
    }

    public boolean requestSkipLuaForNextLaunch() {
        return preferences.edit().putBoolean(KEY_SKIP_LUA_ONCE, true).commit();
    }

    /** Reads the request and clears it, so it holds for one start only. */
    boolean consumeSkipLuaForNextLaunch() {
        boolean skip = preferences.getBoolean(KEY_SKIP_LUA_ONCE, false);
        if (skip) {
            preferences.edit().remove(KEY_SKIP_LUA_ONCE).commit();
        }
        return skip;
    }
}
