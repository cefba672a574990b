/*
 * Stores launcher-managed options in the game's SAMP/settings.ini and leaves every other line,
 * comment and section in the file as it was. Reads and writes both first repair any half-finished
 * earlier save. They then parse the file into an ordered list of lines and tidy the managed keys
 * in memory. Reading turns the values into an immutable ManagedSettings snapshot and never writes.
 * Writing fills in missing defaults and overwrites managed keys from LauncherPreferences. It saves
 * through a synced temporary file that replaces the original, and the temporary and backup files
 * it leaves behind are what the repair step inspects.
 */
package com.norrevik.mobile.launcher;

import android.content.Context;

import com.norrevik.mobile.launcher.server.ServerEndpoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * All file operations here go through four paths in one directory, so each rename stays inside
 * that directory.
 */
public final class SettingsIniRepository {

    /**
     * Section names are matched case-insensitively by IniLine.isKey and findSectionEnd, so
     * "[Client]" in the file counts as this section.
     */
    private static final String SECTION_CLIENT = "client";
    private static final String SECTION_DEBUG = "debug";
    private static final String SECTION_GUI = "gui";
    /**
     * Host used when [client] has no host key, both as the default written to a new file and as
     * the read fallback.
     */
    private static final String DEFAULT_SERVER_HOST = "203.0.113.10";

    /**
     * Insertion order matters: ensureDefaults appends missing keys in this order, and
     * normalizeKnownKeys re-appends present keys in this order.
     */
    private static final LinkedHashMap<String, String> CLIENT_DEFAULTS = defaults(
            "name", "",
            "password", "",
            "serverid", "1",
            "host", DEFAULT_SERVER_HOST,
            "port", "7777");
    private static final LinkedHashMap<String, String> DEBUG_DEFAULTS = defaults("debug", "false", "online", "true");
    /**
     * Besides supplying defaults, this key set decides which keys normalizeManagedKeys moves out
     * of [client] into [gui].
     */
    private static final LinkedHashMap<String, String> GUI_DEFAULTS = defaults(
            "Font", "arial.ttf",
            "FontSize", "30.0",
            "FontOutline", "2",
            "ChatPosX", "250.0",
            "ChatPosY", "20.0",
            "ChatSizeX", "1400.0",
            "ChatSizeY", "280.0",
            "ChatFontScale", "1.0",
            "ChatMaxMessages", "6",
            "SpawnScreenPosX", "660.0",
            "SpawnScreenPosY", "950.0",
            "SpawnScreenSizeX", "600.0",
            "SpawnScreenSizeY", "100.0",
            "HealthBarWidth", "100.0",
            "HealthBarHeight", "10.0",
            "ScoreBoardSizeX", "846.0",
            "ScoreBoardSizeY", "614.0",
            "PassengerUseTexture", "true",
            "PassengerTextureSize", "30.0",
            "PassengerTexturePosX", "120.0",
            "PassengerTexturePosY", "430.0",
            "Dialog", "true",
            "VoiceChatEnable", "true",
            "VoiceChatKey", "66",
            "VoiceChatSize", "30.0",
            "VoiceChatPosX", "1520.0",
            "VoiceChatPosY", "480.0",
            "androidkeyboard", "false",
            "firstperson", "true",
            "cutout", "false",
            "fps", "false",
            "showKillFeed", "true",
            "chatTimestamp", "true",
            "chatCollapsed", "false",
            "FPSMode", "AUTO",
            "FPSLimit", "60",
            "hparmourtext", "false",
            "outfitguns", "false",
            "pcmoney", "false",
            "radarrect", "false",
            "snow", "false",
            "hud", "true",
            "autoaim", "0",
            "gps", "true");

    private final File settingsDirectory;
    private final File settingsFile;
    private final File temporaryFile;
    private final File backupFile;

    /**
     * Resolves the game root through GameRootProvider; an IOException from that lookup reaches the
     * caller.
     */
    public SettingsIniRepository(Context context) throws IOException {
        this(GameRootProvider.get(context));
    }

    /**
     * Only builds paths; nothing on disk is touched until a read or write method runs.
     */
    SettingsIniRepository(File gameRoot) {
        settingsDirectory = new File(gameRoot, "SAMP");
        settingsFile = new File(settingsDirectory, "settings.ini");
        temporaryFile = new File(settingsDirectory, "settings.ini.tmp");
        backupFile = new File(settingsDirectory, "settings.ini.bak");
    }

    public File getSettingsFile() {
        return settingsFile;
    }

    /**
     * The FPS values are captured before normalization, so their presence is judged only on the
     * [gui] section as the file had it, before keys from [client] are moved in. All normalization
     * stays in memory; only recoverInterruptedWrite can change files here.
     */
    public ManagedSettings readManagedSettings() throws IOException {
        recoverInterruptedWrite();
        IniDocument document = readDocument();
        String rawFpsMode = document.get(SECTION_GUI, "FPSMode", null);
        String rawFpsLimit = document.get(SECTION_GUI, "FPSLimit", null);
        normalizeManagedKeys(document);
        FpsMode fpsMode = readFpsMode(document, rawFpsMode, rawFpsLimit);

        return new ManagedSettings(
                document.get(SECTION_CLIENT, "name", ""),
                document.getInt(SECTION_CLIENT, "serverid", 1),
                document.get(SECTION_CLIENT, "host", DEFAULT_SERVER_HOST),
                document.getInt(SECTION_CLIENT, "port", 7777),
                document.getBoolean(SECTION_GUI, "hud", true),
                document.getBoolean(SECTION_GUI, "gps", true),
                document.getBoolean(SECTION_GUI, "VoiceChatEnable", true),
                document.getBoolean(SECTION_GUI, "androidkeyboard", false),
                document.getBoolean(SECTION_GUI, "fps", false),
                fpsMode,
                document.getBoolean(SECTION_GUI, "showKillFeed", true),
                document.getBoolean(SECTION_GUI, "chatTimestamp", true),
                document.getBoolean(SECTION_GUI, "chatCollapsed", false),
                ChatMessageOptions.normalize(document.getInt(SECTION_GUI, "ChatMaxMessages", 6)),
                readChatPreset(document),
                document.getBoolean(SECTION_GUI, "autoaim", false));
    }

    /**
     * Example: an existing file plus a blank nickname means nothing is written; a missing file is
     * always created, whatever the nickname.
     */
    public void ensureSettings(LauncherPreferences preferences) throws IOException {
        if (!shouldWriteManagedSettings(settingsFile, preferences.getNickname())) {
            return;
        }
        writeManagedSettings(preferences, preferences.getNickname());
    }

    /**
     * Returns true when there is no regular file yet, or when the nickname has any non-whitespace
     * character. Example: file present and nickname "  " gives false.
     */
    static boolean shouldWriteManagedSettings(File settingsFile, String nickname) {
        return !settingsFile.isFile() || (nickname != null && !nickname.trim().isEmpty());
    }

    /**
     * Leaves host and port as they are in the file, or at their defaults for a new file.
     */
    public void writeManagedSettings(LauncherPreferences preferences, String nickname) throws IOException {
        writeManagedSettings(preferences, nickname, null);
    }

    /**
     * The order is repair, parse, normalize, fill defaults, then overwrite. Because of this, a new
     * file gets the full default key set before the preference values replace the managed ones.
     * The file on disk changes only at the final writeAtomically call, so an exception earlier
     * leaves it untouched.
     */
    public void writeManagedSettings(
            LauncherPreferences preferences,
            String nickname,
            ServerEndpoint serverEndpoint) throws IOException {
        recoverInterruptedWrite();
        IniDocument document = readDocument();
        normalizeManagedKeys(document);
        document.ensureDefaults(SECTION_CLIENT, CLIENT_DEFAULTS);
        document.ensureDefaults(SECTION_DEBUG, DEBUG_DEFAULTS);
        document.ensureDefaults(SECTION_GUI, GUI_DEFAULTS);

        document.put(SECTION_CLIENT, "name", nickname);
        document.put(SECTION_CLIENT, "serverid", Integer.toString(preferences.getServerId()));
        // Without an endpoint, the existing host and port, or the defaults just ensured, stay in
        // place.
        if (serverEndpoint != null) {
            document.put(SECTION_CLIENT, "host", serverEndpoint.host);
            document.put(SECTION_CLIENT, "port", Integer.toString(serverEndpoint.port));
        }
        document.put(SECTION_GUI, "hud", Boolean.toString(preferences.isHudEnabled()));
        document.put(SECTION_GUI, "gps", Boolean.toString(preferences.isGpsEnabled()));
        document.put(SECTION_GUI, "VoiceChatEnable", Boolean.toString(preferences.isVoiceChatEnabled()));
        document.put(SECTION_GUI, "androidkeyboard", Boolean.toString(preferences.isAndroidKeyboardEnabled()));
        document.put(SECTION_GUI, "fps", Boolean.toString(preferences.isFpsCounterEnabled()));
        FpsMode fpsMode = preferences.getFpsMode();
        document.put(SECTION_GUI, "FPSMode", fpsMode.preferenceValue);
        // FPSLimit is derived from the mode, so the two keys are written together and agree with
        // each other.
        document.put(SECTION_GUI, "FPSLimit", Integer.toString(fpsMode.configuredFps()));
        document.put(SECTION_GUI, "showKillFeed", Boolean.toString(preferences.isKillFeedEnabled()));
        document.put(SECTION_GUI, "chatTimestamp", Boolean.toString(preferences.isChatTimestampEnabled()));
        document.put(SECTION_GUI, "chatCollapsed", Boolean.toString(preferences.isChatCollapsed()));
        document.put(SECTION_GUI, "ChatMaxMessages", Integer.toString(preferences.getChatMaxMessages()));
        ChatPreset chatPreset = preferences.getChatPreset();
        // Locale.US keeps the decimal point a dot on every device locale. For example, a chat
        // width of 1400 is written as "1400.0".
        document.put(SECTION_GUI, "ChatPosX", formatFloat(chatPreset.posX));
        document.put(SECTION_GUI, "ChatPosY", formatFloat(chatPreset.posY));
        document.put(SECTION_GUI, "ChatSizeX", formatFloat(chatPreset.sizeX));
        document.put(SECTION_GUI, "ChatSizeY", formatFloat(chatPreset.sizeY));
        document.put(SECTION_GUI, "ChatFontScale", formatScale(chatPreset.fontScale));
        // Written as "1"/"0" to match the default's format; getBoolean reads both forms back.
        document.put(SECTION_GUI, "autoaim", preferences.isAutoAimEnabled() ? "1" : "0");

        writeAtomically(document.serialize());
    }

    /**
     * Steps in order: collapse duplicate [client] keys, and move serverid from a [server] section
     * into [client]. Then collapse [debug], and move each gui key that sits in [client] into
     * [gui]. Last, drop skybox and collapse [gui]. The gui collapse runs after the moves so that
     * migrated keys are also placed in default order. When the target already holds a key,
     * migrateKey keeps the target copy and deletes the old one.
     */
    private void normalizeManagedKeys(IniDocument document) {
        document.normalizeKnownKeys(SECTION_CLIENT, CLIENT_DEFAULTS);
        document.migrateKey("server", SECTION_CLIENT, "serverid");
        document.normalizeKnownKeys(SECTION_DEBUG, DEBUG_DEFAULTS);
        for (String guiKey : GUI_DEFAULTS.keySet()) {
            document.migrateKey(SECTION_CLIENT, SECTION_GUI, guiKey);
        }
        document.removeKey(SECTION_GUI, "skybox");
        document.normalizeKnownKeys(SECTION_GUI, GUI_DEFAULTS);
    }

    /**
     * NaN is the missing-value sentinel: an absent key falls back to "NaN", which parses to NaN,
     * and an unparseable value also returns NaN. Either way, the preset is built from the four
     * position and size values instead.
     */
    private static ChatPreset readChatPreset(IniDocument document) {
        float managedFontScale = document.getFloat(SECTION_GUI, "ChatFontScale", Float.NaN);
        if (!Float.isNaN(managedFontScale)) {
            return ChatPreset.fromFontScale(managedFontScale);
        }
        return ChatPreset.fromDimensions(
                document.getFloat(SECTION_GUI, "ChatPosX", 325.0f),
                document.getFloat(SECTION_GUI, "ChatPosY", 25.0f),
                document.getFloat(SECTION_GUI, "ChatSizeX", 1150.0f),
                document.getFloat(SECTION_GUI, "ChatSizeY", 220.0f));
    }

    /**
     * Precedence: an explicit FPSMode wins, then a legacy FPSLimit alone, then AUTO. The limit is
     * re-read from the normalized document, so an unparseable limit becomes 60.
     */
    private static FpsMode readFpsMode(
            IniDocument document,
            String rawFpsMode,
            String rawFpsLimit) {
        if (rawFpsMode != null) {
            return FpsMode.fromPreference(rawFpsMode);
        }
        if (rawFpsLimit != null) {
            return FpsMode.fromLegacyLimit(document.getInt(SECTION_GUI, "FPSLimit", 60));
        }
        return FpsMode.AUTO;
    }

    /**
     * Runs a full read, including repair, on each call; expectedNickname must be non-null because
     * equals is called on it.
     */
    public boolean hasNickname(String expectedNickname) throws IOException {
        return expectedNickname.equals(readManagedSettings().nickname);
    }

    /**
     * A missing file yields an empty document that will use the platform line separator when
     * saved.
     */
    private IniDocument readDocument() throws IOException {
        if (!settingsFile.isFile()) {
            return new IniDocument(new ArrayList<>());
        }
        byte[] data;
        try (FileInputStream input = new FileInputStream(settingsFile)) {
            // Reads exactly the length seen at open time. If the file ends early, the loop stops
            // on -1 and the mismatch is reported instead of parsing partial content.
            int length = (int) settingsFile.length();
            data = new byte[length];
            int total = 0;
            while (total < length) {
                int read = input.read(data, total, length - total);
                if (read < 0) {
                    break;
                }
                total += read;
            }
            if (total != length) {
                throw new IOException("Could not read complete settings.ini");
            }
        }
        return IniDocument.parse(new String(data, StandardCharsets.UTF_8));
    }

    /**
     * Syncing the temporary file before the move means any file promoted to settings.ini, now or
     * during later repair, has its full contents on disk.
     */
    private void writeAtomically(String content) throws IOException {
        if (!settingsDirectory.isDirectory() && !settingsDirectory.mkdirs()) {
            throw new IOException("Could not create SAMP directory");
        }
        try (FileOutputStream output = new FileOutputStream(temporaryFile, false)) {
            output.write(content.getBytes(StandardCharsets.UTF_8));
            output.flush();
            output.getFD().sync();
        }
        // AtomicMoveNotSupportedException must be caught first because it is a subclass of
        // IOException.
        try {
            Files.move(temporaryFile.toPath(), settingsFile.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            replaceWithBackup();
        } catch (IOException moveException) {
            // The fallback is only attempted while the temporary file still exists; if it is gone,
            // there is nothing to promote and the original error is rethrown.
            if (temporaryFile.exists()) {
                replaceWithBackup();
            } else {
                throw moveException;
            }
        }
    }

    /**
     * Three renames: current file to backup, temporary file to current, then backup removed.
     * Between the first two, only the backup holds the old settings, and recoverInterruptedWrite
     * restores it if the process stops there.
     */
    private void replaceWithBackup() throws IOException {
        if (backupFile.exists() && !backupFile.delete()) {
            throw new IOException("Could not remove stale settings backup");
        }
        if (settingsFile.exists() && !settingsFile.renameTo(backupFile)) {
            throw new IOException("Could not back up settings.ini");
        }
        if (!temporaryFile.renameTo(settingsFile)) {
            if (backupFile.exists()) {
                // Best effort rollback if the promote step fails.
                backupFile.renameTo(settingsFile);
            }
            throw new IOException("Could not promote settings.ini.tmp");
        }
        // A leftover backup is harmless here, because recoverInterruptedWrite deletes it once
        // settings.ini exists.
        if (backupFile.exists() && !backupFile.delete()) {
            // The new settings file is valid; stale backup cleanup can retry later.
        }
    }

    /**
     * Handles each state replaceWithBackup can leave behind. When settings.ini is missing, the
     * backup is restored before the temporary file is considered. So if both exist, the older
     * complete backup wins and the temporary file is then deleted as stale.
     */
    private void recoverInterruptedWrite() throws IOException {
        // Without the directory, no settings file has been written yet and there is nothing to
        // repair.
        if (!settingsDirectory.exists()) return;
        if (!settingsFile.exists() && backupFile.exists() && !backupFile.renameTo(settingsFile)) {
            throw new IOException("Could not restore settings.ini backup");
        }
        if (!settingsFile.exists() && temporaryFile.exists() && !temporaryFile.renameTo(settingsFile)) {
            throw new IOException("Could not recover settings.ini.tmp");
        }
        if (settingsFile.exists() && temporaryFile.exists() && !temporaryFile.delete()) {
            // Leave a valid destination in place; stale temporary cleanup can retry later.
        }
        if (settingsFile.exists() && backupFile.exists() && !backupFile.delete()) {
            // The primary settings file is valid; leave the stale backup cleanup to a later safe write.
        }
    }

    /**
     * Arguments alternate key and value, so the count must be even; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static LinkedHashMap<String, String> defaults(String... keyValues) {
        LinkedHashMap<String, String> defaults = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            defaults.put(keyValues[i], keyValues[i + 1]);
        }
        return defaults;
    }

    private static String formatFloat(float value) {
        return String.format(Locale.US, "%.1f", value);
    }

    /**
     * Two decimals for the font scale, for example 1.0 becomes "1.00" and 1.25 stays "1.25".
     */
    private static String formatScale(float value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Immutable snapshot returned by readManagedSettings; it keeps no link to the file or to the
     * document it came from.
     */
    public static final class ManagedSettings {
        public final String nickname;
        public final int serverId;
        public final String host;
        public final int port;
        public final boolean hudEnabled;
        public final boolean gpsEnabled;
        public final boolean voiceChatEnabled;
        public final boolean androidKeyboardEnabled;
        public final boolean fpsCounterEnabled;
        public final FpsMode fpsMode;
        public final boolean killFeedEnabled;
        public final boolean chatTimestampEnabled;
        public final boolean chatCollapsed;
        public final int chatMaxMessages;
        public final ChatPreset chatPreset;
        public final boolean autoAimEnabled;

        ManagedSettings(
                String nickname,
                int serverId,
                String host,
                int port,
                boolean hudEnabled,
                boolean gpsEnabled,
                boolean voiceChatEnabled,
                boolean androidKeyboardEnabled,
                boolean fpsCounterEnabled,
                FpsMode fpsMode,
                boolean killFeedEnabled,
                boolean chatTimestampEnabled,
                boolean chatCollapsed,
                int chatMaxMessages,
                ChatPreset chatPreset,
                boolean autoAimEnabled) {
            this.nickname = nickname;
            this.serverId = serverId;
            this.host = host;
            this.port = port;
            this.hudEnabled = hudEnabled;
            this.gpsEnabled = gpsEnabled;
            this.voiceChatEnabled = voiceChatEnabled;
            this.androidKeyboardEnabled = androidKeyboardEnabled;
            this.fpsCounterEnabled = fpsCounterEnabled;
            this.fpsMode = fpsMode;
            this.killFeedEnabled = killFeedEnabled;
            this.chatTimestampEnabled = chatTimestampEnabled;
            this.chatCollapsed = chatCollapsed;
            this.chatMaxMessages = chatMaxMessages;
            this.chatPreset = chatPreset;
            this.autoAimEnabled = autoAimEnabled;
        }
    }

    /** Small structure-preserving INI model used for atomic managed-key updates. */
    private static final class IniDocument {
        /**
         * Mutable and in file order; serialize writes it back in this order, so position decides
         * where a line lands in the file.
         */
        private final List<IniLine> lines;
        /**
         * Taken from the parsed file, or from the platform for new documents. serialize appends it
         * after every line, including the last.
         */
        private final String lineSeparator;

        IniDocument(List<IniLine> lines) {
            this(lines, System.lineSeparator());
        }

        IniDocument(List<IniLine> lines, String lineSeparator) {
            this.lines = lines;
            this.lineSeparator = lineSeparator;
        }

        /**
         * Splitting with limit -1 keeps a trailing empty element. Example: "a=1\n" splits to
         * ["a=1", ""], and the trailing blank is trimmed below, so repeated read-then-write cycles
         * do not add blank lines.
         */
        static IniDocument parse(String content) {
            // One CRLF anywhere makes the whole document use CRLF on save.
            String separator = content.contains("\r\n") ? "\r\n" : "\n";
            String[] rawLines = content.split("\r?\n", -1);
            List<IniLine> lines = new ArrayList<>();
            String currentSection = "";
            for (String raw : rawLines) {
                String trimmed = raw.trim();
                if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                    // Example: "[ gui ]" gives section "gui". Lines before any header belong to
                    // section "".
                    currentSection = trimmed.substring(1, trimmed.length() - 1).trim();
                    lines.add(IniLine.section(raw, currentSection));
                    continue;
                }

                // A key line needs '=' after the first character and must not be a ';' or '#'
                // comment. Everything else is kept verbatim as an OTHER line.
                int separatorIndex = raw.indexOf('=');
                if (separatorIndex > 0 && !trimmed.startsWith(";") && !trimmed.startsWith("#")) {
                    lines.add(IniLine.key(
                            raw,
                            currentSection,
                            raw.substring(0, separatorIndex).trim(),
                            raw.substring(separatorIndex + 1).trim()));
                } else {
                    lines.add(IniLine.other(raw, currentSection));
                }
            }
            while (!lines.isEmpty() && lines.get(lines.size() - 1).raw.isEmpty()) {
                lines.remove(lines.size() - 1);
            }
            return new IniDocument(lines, separator);
        }

        /**
         * The first matching line wins; matching ignores case in both section and key.
         */
        String get(String section, String key, String fallback) {
            for (IniLine line : lines) {
                if (line.isKey(section, key)) return line.value;
            }
            return fallback;
        }

        /**
         * A missing key parses the fallback's own text. A non-numeric value also gives the
         * fallback, for example "port=abc" returns 7777.
         */
        int getInt(String section, String key, int fallback) {
            try {
                return Integer.parseInt(get(section, key, Integer.toString(fallback)));
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }

        float getFloat(String section, String key, float fallback) {
            try {
                return Float.parseFloat(get(section, key, Float.toString(fallback)));
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }

        /**
         * Accepts true/1/yes/on and false/0/no/off, ignoring case for the words; any other value,
         * such as "2", gives the fallback.
         */
        boolean getBoolean(String section, String key, boolean fallback) {
            String value = get(section, key, Boolean.toString(fallback));
            if (value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes")
                    || value.equalsIgnoreCase("on")) return true;
            if (value.equalsIgnoreCase("false") || value.equals("0") || value.equalsIgnoreCase("no")
                    || value.equalsIgnoreCase("off")) return false;
            return fallback;
        }

        /**
         * For each known key, keeps the first value found, deletes every copy, and re-appends one
         * line at the end of the section. This collapses duplicates and leaves known keys after
         * unknown ones, in defaults order.
         */
        void normalizeKnownKeys(String section, LinkedHashMap<String, String> defaults) {
            for (String key : defaults.keySet()) {
                String currentValue = null;
                for (IniLine line : lines) {
                    if (line.isKey(section, key)) {
                        currentValue = line.value;
                        break;
                    }
                }

                removeKey(section, key);
                if (currentValue != null) {
                    put(section, key, currentValue);
                }
            }
        }

        /**
         * The copy already in newSection takes priority, and the old copy is always removed. If
         * neither section has the key, nothing changes.
         */
        void migrateKey(String oldSection, String newSection, String key) {
            if (contains(newSection, key)) {
                removeKey(oldSection, key);
                return;
            }

            String value = get(oldSection, key, null);
            removeKey(oldSection, key);
            if (value != null) put(newSection, key, value);
        }

        /**
         * Only adds keys; existing values are never overwritten.
         */
        void ensureDefaults(String section, LinkedHashMap<String, String> defaults) {
            for (Map.Entry<String, String> entry : defaults.entrySet()) {
                if (!contains(section, entry.getKey())) {
                    put(section, entry.getKey(), entry.getValue());
                }
            }
        }

        /**
         * Updates only the first match, rewriting its raw text to "key=value". A new key goes just
         * before the next section header, or at the end of the file. A missing section is appended
         * after a blank spacer line.
         */
        void put(String section, String key, String value) {
            for (IniLine line : lines) {
                if (line.isKey(section, key)) {
                    line.setKey(key, value);
                    return;
                }
            }

            int sectionEnd = findSectionEnd(section);
            if (sectionEnd < 0) {
                if (!lines.isEmpty() && !lines.get(lines.size() - 1).raw.isEmpty()) {
                    lines.add(IniLine.other("", ""));
                }
                lines.add(IniLine.section("[" + section + "]", section));
                lines.add(IniLine.key(key + "=" + value, section, key, value));
            } else {
                lines.add(sectionEnd, IniLine.key(key + "=" + value, section, key, value));
            }
        }

        private boolean contains(String section, String key) {
            for (IniLine line : lines) {
                if (line.isKey(section, key)) {
                    return true;
                }
            }
            return false;
        }

        private void removeKey(String section, String key) {
            // Walks backwards so removing a line does not shift the indices still to be visited.
            for (int i = lines.size() - 1; i >= 0; i--) {
                if (lines.get(i).isKey(section, key)) {
                    lines.remove(i);
                }
            }
        }

        /**
         * Returns the index of the header after the matching section, the list size if that
         * section is last, or -1 if it is absent. Example: for [client], name=, (blank), [gui],
         * the result for "client" is 3.
         */
        private int findSectionEnd(String section) {
            int found = -1;
            for (int i = 0; i < lines.size(); i++) {
                IniLine line = lines.get(i);
                if (line.type != IniLine.Type.SECTION) continue;
                if (found >= 0) return i;
                if (line.section.equalsIgnoreCase(section)) found = i;
            }
            return found >= 0 ? lines.size() : -1;
        }

        String serialize() {
            StringBuilder builder = new StringBuilder();
            for (IniLine line : lines) {
                builder.append(line.raw).append(lineSeparator);
            }
            return builder.toString();
        }
    }

    /**
     * type, section and key are fixed at parse time; only raw and value change, and only through
     * setKey.
     */
    private static final class IniLine {
        enum Type { SECTION, KEY, OTHER }

        final Type type;
        /**
         * Written back verbatim by serialize, so untouched lines keep their original spacing.
         */
        String raw;
        final String section;
        final String key;
        String value;

        private IniLine(Type type, String raw, String section, String key, String value) {
            this.type = type;
            this.raw = raw;
            this.section = section;
            this.key = key;
            this.value = value;
        }

        static IniLine section(String raw, String name) {
            // Empty key and value, so isKey rejects section lines through the type check alone.
            return new IniLine(Type.SECTION, raw, name, "", "");
        }

        static IniLine key(String raw, String section, String key, String value) {
            return new IniLine(Type.KEY, raw, section, key, value);
        }

        static IniLine other(String raw, String section) {
            return new IniLine(Type.OTHER, raw, section, "", "");
        }

        boolean isKey(String targetSection, String targetKey) {
            return type == Type.KEY && section.equalsIgnoreCase(targetSection) && key.equalsIgnoreCase(targetKey);
        }

        /**
         * Replaces the original spacing and key casing with the given key and no spaces around
         * '='.
         */
        void setKey(String key, String value) {
            this.value = value;
            this.raw = key + "=" + value;
        }
    }
}
