/*
 * Stores the launcher's settings, nickname, server id, files version and first-run flag in one
 * private SharedPreferences file. The constructor writes a default for every missing key, using
 * the same defaults the getters fall back to, so the stored file and the getters agree. Setters
 * save with apply(), which is asynchronous, except saveNickname, which commits synchronously and
 * reports whether the write succeeded. importFirstRunSettings copies settings only while the
 * first-run flag is set, and saveNickname or completeFirstRun clears that flag.
 */
package com.norrevik.mobile.launcher;

import android.content.Context;
import android.content.SharedPreferences;

public final class LauncherPreferences {
    /**
     * Package-private so other launcher code can use the same default as this class.
     */
    static final boolean DEFAULT_FPS_COUNTER_ENABLED = false;
    /**
     * Changing this name points at a new, empty file, which ensureDefaults would then fill again
     * from scratch.
     */
    private static final String PREFERENCES_NAME = "bpg_launcher";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_HUD_ENABLED = "hudEnabled";
    private static final String KEY_GPS_ENABLED = "gpsEnabled";
    private static final String KEY_FPS_COUNTER_ENABLED = "fpsCounterEnabled";
    /**
     * Holds an FpsMode's preferenceValue string, not the enum constant's name.
     */
    private static final String KEY_FPS_MODE = "fpsMode";
    private static final String KEY_KILL_FEED_ENABLED = "showKillFeed";
    private static final String KEY_CHAT_TIMESTAMP = "chatTimestamp";
    private static final String KEY_CHAT_COLLAPSED = "chatCollapsed";
    private static final String KEY_VOICE_CHAT_ENABLED = "voiceChatEnabled";
    private static final String KEY_ANDROID_KEYBOARD_ENABLED = "androidKeyboardEnabled";
    private static final String KEY_CHAT_MAX_MESSAGES = "chatMaxMessages";
    private static final String KEY_CHAT_PRESET = "chatPreset";
    private static final String KEY_AUTO_AIM_ENABLED = "autoAimEnabled";
    private static final String KEY_SERVER_ID = "serverId";
    private static final String KEY_FILES_VERSION = "filesVersion";
    private static final String KEY_FIRST_RUN = "launcherFirstRun";

    private final SharedPreferences preferences;

    public LauncherPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Runs on every construction; it writes only when at least one key is missing.
        ensureDefaults();
    }

    /**
     * Empty until a nickname is imported or saved.
     */
    public String getNickname() { return preferences.getString(KEY_NICKNAME, ""); }
    public boolean isHudEnabled() { return preferences.getBoolean(KEY_HUD_ENABLED, true); }
    public boolean isGpsEnabled() { return preferences.getBoolean(KEY_GPS_ENABLED, true); }
    public boolean isVoiceChatEnabled() { return preferences.getBoolean(KEY_VOICE_CHAT_ENABLED, true); }
    public boolean isAndroidKeyboardEnabled() {
        return preferences.getBoolean(KEY_ANDROID_KEYBOARD_ENABLED, false);
    }
    public boolean isFpsCounterEnabled() {
        return preferences.getBoolean(KEY_FPS_COUNTER_ENABLED, DEFAULT_FPS_COUNTER_ENABLED);
    }
    public FpsMode getFpsMode() {
        // FpsMode.fromPreference turns the stored string back into a mode; when the key is absent,
        // AUTO's string is passed in.
        return FpsMode.fromPreference(preferences.getString(KEY_FPS_MODE,
                FpsMode.AUTO.preferenceValue));
    }
    public boolean isKillFeedEnabled() { return preferences.getBoolean(KEY_KILL_FEED_ENABLED, true); }
    public boolean isChatTimestampEnabled() { return preferences.getBoolean(KEY_CHAT_TIMESTAMP, true); }
    public boolean isChatCollapsed() { return preferences.getBoolean(KEY_CHAT_COLLAPSED, false); }
    public int getChatMaxMessages() {
        // Normalized on read as well as on write, so a count stored by importFirstRunSettings also
        // passes through ChatMessageOptions.normalize.
        return ChatMessageOptions.normalize(preferences.getInt(KEY_CHAT_MAX_MESSAGES, 6));
    }
    public ChatPreset getChatPreset() {
        return ChatPreset.fromPreference(preferences.getString(KEY_CHAT_PRESET,
                ChatPreset.STANDARD.preferenceValue));
    }
    public boolean isAutoAimEnabled() { return preferences.getBoolean(KEY_AUTO_AIM_ENABLED, false); }

    public void setHudEnabled(boolean enabled) { preferences.edit().putBoolean(KEY_HUD_ENABLED, enabled).apply(); }
    public void setGpsEnabled(boolean enabled) { preferences.edit().putBoolean(KEY_GPS_ENABLED, enabled).apply(); }
    public void setVoiceChatEnabled(boolean enabled) { preferences.edit().putBoolean(KEY_VOICE_CHAT_ENABLED, enabled).apply(); }
    public void setAndroidKeyboardEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_ANDROID_KEYBOARD_ENABLED, enabled).apply();
    }
    public void setFpsCounterEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_FPS_COUNTER_ENABLED, enabled).apply();
    }
    public void setFpsMode(FpsMode mode) {
        // A null mode is stored as AUTO.
        FpsMode safeMode = mode == null ? FpsMode.AUTO : mode;
        preferences.edit().putString(KEY_FPS_MODE, safeMode.preferenceValue).apply();
    }
    public void setKillFeedEnabled(boolean enabled) { preferences.edit().putBoolean(KEY_KILL_FEED_ENABLED, enabled).apply(); }
    public void setChatTimestampEnabled(boolean enabled) { preferences.edit().putBoolean(KEY_CHAT_TIMESTAMP, enabled).apply(); }
    public void setChatCollapsed(boolean collapsed) { preferences.edit().putBoolean(KEY_CHAT_COLLAPSED, collapsed).apply(); }
    public void setChatMaxMessages(int value) {
        preferences.edit().putInt(KEY_CHAT_MAX_MESSAGES, ChatMessageOptions.normalize(value)).apply();
    }
    public void setChatPreset(ChatPreset preset) {
        // Unlike setFpsMode, there is no null fallback here; preset must be non-null because its
        // preferenceValue is read.
        preferences.edit().putString(KEY_CHAT_PRESET, preset.preferenceValue).apply();
    }
    public void setAutoAimEnabled(boolean enabled) { preferences.edit().putBoolean(KEY_AUTO_AIM_ENABLED, enabled).apply(); }

    /**
     * Writes the same values ensureDefaults uses, in a single edit. The nickname, server id, files
     * version and first-run flag are left unchanged.
     */
    public void restoreSettingsDefaults() {
        preferences.edit()
                .putBoolean(KEY_HUD_ENABLED, true)
                .putBoolean(KEY_GPS_ENABLED, true)
                .putBoolean(KEY_FPS_COUNTER_ENABLED, DEFAULT_FPS_COUNTER_ENABLED)
                .putString(KEY_FPS_MODE, FpsMode.AUTO.preferenceValue)
                .putBoolean(KEY_KILL_FEED_ENABLED, true)
                .putBoolean(KEY_CHAT_TIMESTAMP, true)
                .putBoolean(KEY_CHAT_COLLAPSED, false)
                .putBoolean(KEY_ANDROID_KEYBOARD_ENABLED, false)
                .putBoolean(KEY_VOICE_CHAT_ENABLED, true)
            .putInt(KEY_CHAT_MAX_MESSAGES, 6)
            .putString(KEY_CHAT_PRESET, ChatPreset.STANDARD.preferenceValue)
            .putBoolean(KEY_AUTO_AIM_ENABLED, false)
            .apply();
    }

    /**
     * Defaults to 1. In this class it is written only by ensureDefaults and
     * importFirstRunSettings.
     */
    public int getServerId() { return preferences.getInt(KEY_SERVER_ID, 1); }
    public String getFilesVersion() { return preferences.getString(KEY_FILES_VERSION, ""); }
    public void setFilesVersion(String version) { preferences.edit().putString(KEY_FILES_VERSION, version).apply(); }

    /**
     * True from ensureDefaults until saveNickname or completeFirstRun writes false.
     */
    public boolean isFirstRun() { return preferences.getBoolean(KEY_FIRST_RUN, true); }

    /**
     * Does nothing once first run is over or when managed is null. It does not clear the flag
     * itself, so a second call before completion overwrites the values again.
     */
    public void importFirstRunSettings(SettingsIniRepository.ManagedSettings managed) {
        if (!isFirstRun() || managed == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        // A blank managed nickname keeps whatever nickname is already stored.
        if (!managed.nickname.isEmpty()) editor.putString(KEY_NICKNAME, managed.nickname);
        editor.putBoolean(KEY_HUD_ENABLED, managed.hudEnabled)
                .putBoolean(KEY_GPS_ENABLED, managed.gpsEnabled)
                .putBoolean(KEY_VOICE_CHAT_ENABLED, managed.voiceChatEnabled)
                .putBoolean(KEY_ANDROID_KEYBOARD_ENABLED, managed.androidKeyboardEnabled)
                .putBoolean(KEY_FPS_COUNTER_ENABLED, managed.fpsCounterEnabled)
                .putString(KEY_FPS_MODE, managed.fpsMode.preferenceValue)
                .putBoolean(KEY_KILL_FEED_ENABLED, managed.killFeedEnabled)
                .putBoolean(KEY_CHAT_TIMESTAMP, managed.chatTimestampEnabled)
                .putBoolean(KEY_CHAT_COLLAPSED, managed.chatCollapsed)
                .putInt(KEY_CHAT_MAX_MESSAGES, managed.chatMaxMessages)
                .putString(KEY_CHAT_PRESET, managed.chatPreset.preferenceValue)
                .putBoolean(KEY_AUTO_AIM_ENABLED, managed.autoAimEnabled)
                .putInt(KEY_SERVER_ID, managed.serverId)
                .apply();
    }

    /**
     * Uses commit() so the caller learns whether the write succeeded. The nickname and the cleared
     * first-run flag go into one edit, so both are saved or neither is.
     */
    public boolean saveNickname(String nickname) {
        return preferences.edit()
                .putString(KEY_NICKNAME, nickname)
                .putBoolean(KEY_FIRST_RUN, false)
                .commit();
    }

    public void completeFirstRun() { preferences.edit().putBoolean(KEY_FIRST_RUN, false).apply(); }

    /**
     * Each missing key gets the same default its getter uses. On a fresh install every key is
     * missing and one apply writes them all; when all keys are present, the method returns without
     * writing.
     */
    private void ensureDefaults() {
        SharedPreferences.Editor editor = preferences.edit();
        boolean defaultsChanged = false;

        if (!preferences.contains(KEY_NICKNAME)) {
            editor.putString(KEY_NICKNAME, "");
            defaultsChanged = true;
        }
        if (!preferences.contains(KEY_HUD_ENABLED)) {
            editor.putBoolean(KEY_HUD_ENABLED, true);
            defaultsChanged = true;
        }
        if (!preferences.contains(KEY_GPS_ENABLED)) {
            editor.putBoolean(KEY_GPS_ENABLED, true);
            defaultsChanged = true;
        }
        if (!preferences.contains(KEY_VOICE_CHAT_ENABLED)) {
            editor.putBoolean(KEY_VOICE_CHAT_ENABLED, true);
            defaultsChanged = true;
        }
        if (!preferences.contains(KEY_ANDROID_KEYBOARD_ENABLED)) {
            editor.putBoolean(KEY_ANDROID_KEYBOARD_ENABLED, false);
            defaultsChanged = true;
        }
        if (!preferences.contains(KEY_FPS_COUNTER_ENABLED)) {
            editor.putBoolean(KEY_FPS_COUNTER_ENABLED, DEFAULT_FPS_COUNTER_ENABLED);
            defaultsChanged = true;
        }
        if (!preferences.contains(KEY_FPS_MODE)) {
            editor.putString(KEY_FPS_MODE, FpsMode.AUTO.preferenceValue);
            defaultsChanged = true;
        }
        if (!preferences.contains(KEY_KILL_FEED_ENABLED)) {
            editor.putBoolean(KEY_KILL_FEED_ENABLED, true);
            defaultsChanged = true;
        }
        if (!preferences.contains(KEY_CHAT_TIMESTAMP)) {
            editor.putBoolean(KEY_CHAT_TIMESTAMP, true);
            defaultsChanged = true;
        }
        if (!preferences.contains(KEY_CHAT_COLLAPSED)) {
            editor.putBoolean(KEY_CHAT_COLLAPSED, false);
            defaultsChanged = true;
        }
        if (!preferences.contains(KEY_CHAT_MAX_MESSAGES)) {
            editor.putInt(KEY_CHAT_MAX_MESSAGES, 6);
            defaultsChanged = true;
        }
        if (!preferences.contains(KEY_CHAT_PRESET)) {
            editor.putString(KEY_CHAT_PRESET, ChatPreset.STANDARD.preferenceValue);
            defaultsChanged = true;
        }
        if (!preferences.contains(KEY_AUTO_AIM_ENABLED)) {
            editor.putBoolean(KEY_AUTO_AIM_ENABLED, false);
            defaultsChanged = true;
        }
        if (!preferences.contains(KEY_SERVER_ID)) {
            editor.putInt(KEY_SERVER_ID, 1);
            defaultsChanged = true;
        }
        if (!preferences.contains(KEY_FILES_VERSION)) {
            editor.putString(KEY_FILES_VERSION, "");
            defaultsChanged = true;
        }
        // A missing first-run flag does not set defaultsChanged, but it still reaches the apply
        // below because only the else branch returns.
        if (!preferences.contains(KEY_FIRST_RUN)) {
            editor.putBoolean(KEY_FIRST_RUN, true);
        } else if (!defaultsChanged) {
            return;
        }
        editor.apply();
    }
}
