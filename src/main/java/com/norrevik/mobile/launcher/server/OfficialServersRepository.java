/*
 * Loads the official server list from a fixed HTTPS address, falling back to a local cache and
 * then to the built-in entry. fetch() downloads and validates the body with parseAndValidate, and
 * only then stores the document as the new cache. If anything on that path fails, it validates the
 * cache file the same way, and failing that it returns the single fallback entry. Result.source
 * tells callers which path produced the list.
 */
package com.norrevik.mobile.launcher.server;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Fetches and validates the official catalog, with cache fallback. */
public final class OfficialServersRepository {
    public static final String REMOTE_URL =
            "https://arquivos.redeexemplo.example/launcher/servers.json";

    public enum Source { REMOTE, CACHE, FALLBACK }

    /**
     * For REMOTE and CACHE, servers holds only enabled entries, sorted by order.
     */
    public static final class Result {
        @NonNull public final List<OfficialServer> servers;
        @NonNull public final Source source;

        Result(@NonNull List<OfficialServer> servers, @NonNull Source source) {
            this.servers = servers;
            this.source = source;
        }
    }

    /**
     * Gson target. Only schemaVersion 1 with a non-null servers list is accepted; updatedAt is
     * carried into the cache but never checked.
     */
    static final class ServerDocument {
        int schemaVersion;
        String updatedAt;
        List<OfficialServer> servers;
    }

    private final OkHttpClient client;
    private final File cacheFile;
    private final Gson gson = new Gson();

    public OfficialServersRepository(@NonNull Context context) {
        this(new File(new File(context.getFilesDir(), "launcher"), "servers-cache.json"));
    }

    OfficialServersRepository(@NonNull File cacheFile) {
        this.cacheFile = cacheFile;
        // Three-second connect and read limits keep a stalled network attempt short before falling
        // back.
        client = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build();
    }

    /** Must be called from a worker thread. Returns a safe response from the first available source. */
    @NonNull
    public Result fetch() {
        // execute() blocks, hence the worker-thread requirement; try-with-resources closes the
        // response on every path.
        try (Response response = client.newCall(new Request.Builder().url(REMOTE_URL).build()).execute()) {
            if (!response.isSuccessful()) throw new IOException("Servers HTTP " + response.code());
            ResponseBody body = response.body();
            if (body == null) throw new IOException("Servers response is empty");
            byte[] data = body.bytes();
            List<OfficialServer> servers = parseAndValidate(data);
            // Reached only after validation passed, so an invalid remote body never replaces the
            // cache. The cache gets a fresh parse of the raw bytes, disabled entries included.
            AtomicJsonStore.write(cacheFile,
                    gson.fromJson(new String(data, StandardCharsets.UTF_8), ServerDocument.class));
            return new Result(servers, Source.REMOTE);
        } catch (IOException | RuntimeException ignored) {
        }

        try {
            return new Result(loadCache(), Source.CACHE);
        } catch (IOException | RuntimeException ignored) {
        }

        // An immutable single-entry list.
        return new Result(Collections.singletonList(OfficialServer.bpgFallback()), Source.FALLBACK);
    }

    @NonNull
    List<OfficialServer> loadCache() throws IOException {
        // A missing cache is reported as an IOException, so fetch() moves on to the fallback.
        if (!cacheFile.isFile()) throw new IOException("No valid server cache");
        return parseAndValidate(Files.readAllBytes(cacheFile.toPath()));
    }

    @NonNull
    List<OfficialServer> parseAndValidate(@NonNull byte[] data) {
        ServerDocument document = gson.fromJson(new String(data, StandardCharsets.UTF_8), ServerDocument.class);
        if (document == null || document.schemaVersion != 1 || document.servers == null) {
            throw new IllegalArgumentException("Unsupported servers schema");
        }
        List<OfficialServer> enabled = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        // Every entry is validated, enabled or not, so one bad disabled entry rejects the whole
        // document.
        for (OfficialServer server : document.servers) {
            validate(server, ids);
            if (server.enabled) enabled.add(server);
        }
        if (enabled.isEmpty()) throw new IllegalArgumentException("No enabled official servers");
        // Sorts ascending by order. Collections.sort is stable, so entries with equal order keep
        // their document order. Example: enabled orders 2, 0, 2 come out as 0, 2, 2.
        Collections.sort(enabled, Comparator.comparingInt(server -> server.order));
        return enabled;
    }

    private static void validate(@Nullable OfficialServer server, @NonNull Set<String> ids) {
        // The ids set spans the whole document, so an id repeated on a disabled entry still counts
        // as a duplicate.
        if (server == null || server.id == null || server.id.trim().isEmpty() || !ids.add(server.id)) {
            throw new IllegalArgumentException("Official server id is invalid or duplicated");
        }
        // Validator failures propagate as IllegalArgumentException; accepted values overwrite host
        // and port.
        ServerEndpoint endpoint = ServerEndpointValidator.parse(server.host, Integer.toString(server.port));
        server.host = endpoint.host;
        server.port = endpoint.port;
        if (server.name == null || server.name.trim().isEmpty() || server.order < 0) {
            throw new IllegalArgumentException("Official server metadata is invalid");
        }
        validateHttps(server.website);
        validateHttps(server.discord);
        validateHttps(server.imageUrl);
    }

    private static void validateHttps(@Nullable String value) {
        if (value != null && !value.isEmpty() && !value.startsWith("https://")) {
            throw new IllegalArgumentException("Official server URLs must use HTTPS");
        }
    }
}
