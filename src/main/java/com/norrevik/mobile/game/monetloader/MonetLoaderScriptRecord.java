/*
 * Holds one script's entry in the index: identity and file facts set when it is indexed, the
 * enabled flag and state, and everything the runtime last reported about it. Fields start at empty
 * strings, empty lists and neutral markers, so a record Gson builds through the no-argument
 * constructor keeps those values for fields absent from the JSON. isIndexed tells an indexed entry
 * from a file merely found in the folder.
 */
package com.norrevik.mobile.game.monetloader;

import java.util.ArrayList;
import java.util.List;

/** One script of scripts.json, as Gson reads and writes it. */
public final class MonetLoaderScriptRecord {
    /**
     * Empty by default, which is exactly what isIndexed treats as not indexed.
     */
    public String id = "";
    public String fileName = "";
    public String displayName = "";
    public String sha256 = "";
    public long size;
    public long installedAt;
    public long lastModified;
    public String sourceType = "";
    public boolean enabled;
    /**
     * state and lastLoadStatus both start as disabled, matching enabled being false.
     */
    public MonetLoaderScriptState state = MonetLoaderScriptState.DISABLED;
    public String lastLoadStatus = "DISABLED";
    public String lastError = "";
    public long lastErrorAt;
    public String declaredName = "";
    public String author = "";
    public String description = "";
    public String version = "";
    public long versionNumber;
    /**
     * UNKNOWN until a run reports a compatibility value; the runtime's own results only ever set
     * SUPPORTED.
     */
    public String compatibilityStatus = "UNKNOWN";
    public String missingApi = "";
    public String blockedReason = "";
    public String blockedModule = "";
    public int apiVersion;
    public List<String> modules = new ArrayList<>();
    public List<String> loadedModules = new ArrayList<>();
    public List<String> moduleProvenance = new ArrayList<>();
    public List<String> capabilities = new ArrayList<>();
    public List<String> callbacks = new ArrayList<>();
    public List<String> commands = new ArrayList<>();
    public long callbacksRegistered;
    public long commandsRegistered;
    public long eventsReceived;
    public long eventsDropped;
    public long queueOverflow;
    public long commandsHandled;
    public long commandsRateLimited;
    public String lastEventType = "";
    public String lastCommandError = "";
    public String lastCallbackError = "";

    /**
     * Used by Gson, so every field initializer above applies before the JSON values are read in.
     */
    public MonetLoaderScriptRecord() {
    }

    /** A newly indexed script starts disabled. */
    public MonetLoaderScriptRecord(String id, String fileName, String displayName, String sha256,
                                   long size, long installedAt, long lastModified,
                                   String sourceType) {
        // Fields not set here keep their defaults, so enabled stays false and the state DISABLED.
        this.id = id;
        this.fileName = fileName;
        this.displayName = displayName;
        this.sha256 = sha256;
        this.size = size;
        this.installedAt = installedAt;
        this.lastModified = lastModified;
        this.sourceType = sourceType;
    }

    /** Files found in scripts/ but not in the index carry an empty id. */
    public boolean isIndexed() {
        // The null check also covers an id written as null in the JSON, which the empty default
        // does not prevent.
        return id != null && !id.isEmpty();
    }
}
