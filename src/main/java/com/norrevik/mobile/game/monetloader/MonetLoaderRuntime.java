/*
 * Stand-in for the game's Lua runtime. The MonetLoader runtime is native and runs inside the game
 * engine, which is not rebuilt here. LuaJ (org.luaj:luaj-jse), a plain Lua interpreter, takes its
 * place: it checks a script's syntax and, when the game starts, runs each enabled script's main
 * chunk in its own standard globals. A chunk that returns is LOADED; one that raises is ERROR with
 * its message. None of the game's script API is provided.
 */
package com.norrevik.mobile.game.monetloader;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class MonetLoaderRuntime {
    private MonetLoaderRuntime() {
    }

    /** Null when the text compiles as a Lua chunk, else the compiler's message. */
    public static String validateSyntax(byte[] script) {
        Globals globals = JsePlatform.standardGlobals();
        try {
            globals.load(new ByteArrayInputStream(script), "@script", "t", globals);
            return null;
        } catch (LuaError error) {
            return error.getMessage();
        }
    }

    /** Runs the scripts in the given order, one result per script. */
    static List<ScriptResult> run(List<MonetLoaderScriptRepository.ExecutionScript> scripts) {
        List<ScriptResult> results = new ArrayList<>();
        for (MonetLoaderScriptRepository.ExecutionScript script : scripts) {
            ScriptResult result = new ScriptResult();
            result.id = script.id;
            Globals globals = JsePlatform.standardGlobals();
            try (InputStream input = new FileInputStream(script.file)) {
                globals.load(input, script.file.getName(), "t", globals).call();
                result.status = "LOADED";
                result.compatibility = "SUPPORTED";
            } catch (IOException | RuntimeException error) {
                result.status = "ERROR";
                result.error = error.getMessage();
            }
            results.add(result);
        }
        return results;
    }

    /** What the runtime reports for one script. The stand-in fills id, status and error. */
    public static final class ScriptResult {
        public String id;
        public String status;
        public String error;
        public String scriptName;
        public String authors;
        public String description;
        public String version;
        public long versionNumber;
        public String compatibility;
        public String missingApi;
        public String blockedReason;
        public String blockedModule;
        public int apiVersion;
        public List<String> modules;
        public List<String> loadedModules;
        public List<String> moduleProvenance;
        public List<String> capabilities;
        public List<String> callbacks;
        public List<String> commands;
        public long callbacksRegistered;
        public long commandsRegistered;
        public long eventsReceived;
        public long eventsDropped;
        public long queueOverflow;
        public long commandsHandled;
        public long commandsRateLimited;
        public String lastEventType;
        public String lastCommandError;
        public String lastCallbackError;
    }
}
