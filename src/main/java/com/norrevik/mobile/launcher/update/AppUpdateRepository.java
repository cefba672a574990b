/*
 * Decides the app's update state by fetching the catalog JSON over HTTP with conditional headers,
 * falling back to the on-disk cache, and comparing versions through AppUpdatePolicy. check is
 * synchronized and lets an unforced call reach the network only once per ten-minute window,
 * otherwise returning the remembered result. A 304 reuses the cached manifest, a 200 is validated
 * and cached, and a failure falls back to the cache or a CHECK_FAILED result. Each result is kept
 * in memory and, when the repository was built from a Context, saved to AppUpdateSnapshotStore.
 */
package com.norrevik.mobile.launcher.update;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class AppUpdateRepository {
    public static final String REMOTE_URL =
            "https://arquivos.launcher-update.example/mobile/beta/version.json";
    public static final long AUTOMATIC_REFRESH_INTERVAL_MS = TimeUnit.MINUTES.toMillis(10L);

    private final AppUpdateCacheStore cache;
    private final Transport transport;
    private final AppUpdateLocalVersion localVersion;
    private final Context snapshotContext;
    private final AppUpdateValidator validator = new AppUpdateValidator();
    /**
     * lastAttempt and lastResult are only touched inside the synchronized check, which keeps the
     * throttle consistent across threads.
     */
    private long lastAttempt;
    private AppUpdateResult lastResult;

    public AppUpdateRepository(Context context) {
        this(new File(new File(context.getFilesDir(), "launcher"), "app-update-cache.json"),
                new OkHttpTransport(), AppUpdateLocalVersion.read(context),
                context.getApplicationContext());
    }

    /**
     * Package-private constructor that takes a Transport and version directly. With no Context,
     * results are not written to the snapshot store.
     */
    AppUpdateRepository(File cacheFile, Transport transport, long versionCode, String versionName) {
        this(cacheFile, transport, new AppUpdateLocalVersion(versionCode, versionName), null);
    }

    private AppUpdateRepository(File cacheFile, Transport transport,
                                AppUpdateLocalVersion localVersion, Context snapshotContext) {
        this.cache = new AppUpdateCacheStore(cacheFile);
        this.transport = transport;
        this.localVersion = localVersion;
        this.snapshotContext = snapshotContext;
    }

    public synchronized AppUpdateResult check(boolean force) {
        long now = System.currentTimeMillis();
        // Within the interval an unforced call returns the last result, even a failed one.
        // Example: an attempt at t means a call at t+9 min reuses it, and a call at t+10 min
        // fetches again.
        if (!force && lastResult != null &&
                now - lastAttempt < AUTOMATIC_REFRESH_INTERVAL_MS) return lastResult;
        // The attempt time is recorded before fetching, so a failing request still starts the
        // throttle window.
        lastAttempt = now;
        // A corrupt or missing cache yields null, and the request then goes out without
        // conditional headers.
        AppUpdateCacheStore.Cached cached = cache.readQuietly();
        try {
            FetchResponse response = transport.fetch(REMOTE_URL, cached == null ? "" : cached.etag,
                    cached == null ? "" : cached.lastModified);
            if (response.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // Not modified with nothing valid cached leaves no manifest to reuse. The
                // exception is caught below and, since cached is null, produces CHECK_FAILED.
                if (cached == null) throw new IOException("HTTP 304 without valid cache");
                // Not modified: refresh the cache metadata and reuse the cached manifest.
                try {
                    // Empty header values keep the validators already stored.
                    String etag = response.etag.isEmpty() ? cached.etag : response.etag;
                    String lastModified = response.lastModified.isEmpty()
                            ? cached.lastModified : response.lastModified;
                    // Rewriting the same payload updates fetchedAt. A failed write is ignored
                    // because the cached manifest is still usable.
                    cache.write(cached.payload, etag, lastModified, now);
                }
                catch (IOException ignored) {}
                return remember(result(cached.manifest, AppUpdateSource.CACHE, now, ""));
            }
            // Any status other than 200 or 304, or a 200 without a body, is treated as a failure.
            if (response.statusCode != HttpURLConnection.HTTP_OK || response.body == null) {
                throw new IOException("App update HTTP " + response.statusCode);
            }
            // The body is validated before caching, so a rejected body never replaces the existing
            // cache.
            AppUpdateManifest manifest = validator.parse(response.body);
            try {
                // The body is stored as UTF-8 text. A failed write is ignored because the manifest
                // is already valid.
                cache.write(new String(response.body, StandardCharsets.UTF_8),
                        response.etag, response.lastModified, now);
            }
            catch (IOException ignored) {}
            return remember(result(manifest, AppUpdateSource.REMOTE, now, ""));
        } catch (IOException | RuntimeException error) {
            // The cached manifest is reused with an error message, so callers can tell the remote
            // check did not succeed.
            if (cached != null) {
                return remember(result(cached.manifest, AppUpdateSource.CACHE, now,
                        "Remote update check unavailable"));
            }
            // With no cache either, the result has no manifest and is CHECK_FAILED.
            return remember(new AppUpdateResult(null, AppUpdateState.CHECK_FAILED,
                    AppUpdateSource.NONE, localVersion, now,
                    "Remote update check unavailable"));
        }
    }

    /**
     * Makes the result the throttle's reply and saves a snapshot when a Context exists.
     */
    private AppUpdateResult remember(AppUpdateResult result) {
        lastResult = result;
        if (snapshotContext != null) AppUpdateSnapshotStore.save(snapshotContext, result);
        return result;
    }

    private AppUpdateResult result(AppUpdateManifest manifest, AppUpdateSource source,
                                   long checkedAt, String error) {
        AppUpdateState state = AppUpdatePolicy.evaluate(localVersion.versionCode,
                manifest.latestVersionCode, manifest.minimumVersionCode);
        return new AppUpdateResult(manifest, state, source, localVersion, checkedAt, error);
    }

    /**
     * Fetch abstraction: absent validators arrive as empty strings, and the response gives the
     * status, a body and the response validators.
     */
    interface Transport {
        FetchResponse fetch(String url, String etag, String lastModified) throws IOException;
    }

    /**
     * Null header values are turned into empty strings.
     */
    static final class FetchResponse {
        final int statusCode;
        final byte[] body;
        final String etag;
        final String lastModified;
        FetchResponse(int statusCode, byte[] body, String etag, String lastModified) {
            this.statusCode = statusCode;
            this.body = body;
            this.etag = etag == null ? "" : etag;
            this.lastModified = lastModified == null ? "" : lastModified;
        }
    }

    private static final class OkHttpTransport implements Transport {
        /**
         * Redirects are not followed, and fetch rejects any redirect response. The timeouts are 5
         * seconds to connect and 10 seconds per read.
         */
        private final OkHttpClient client = new OkHttpClient.Builder()
                .followRedirects(false).followSslRedirects(false)
                .connectTimeout(5, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build();

        @Override
        public FetchResponse fetch(String url, String etag, String lastModified) throws IOException {
            Request.Builder builder = new Request.Builder().url(url).get();
            if (!etag.isEmpty()) builder.header("If-None-Match", etag);
            if (!lastModified.isEmpty()) builder.header("If-Modified-Since", lastModified);
            try (Response response = client.newCall(builder.build()).execute()) {
                if (response.isRedirect()) throw new IOException("App update redirects are rejected");
                byte[] body = null;
                // Only a 200 has its body read; a 304 or any other status returns a null body.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    ResponseBody responseBody = response.body();
                    if (responseBody == null) throw new IOException("App update response is empty");
                    // contentLength is -1 when unknown, so readLimited still enforces the
                    // MAX_JSON_BYTES cap while streaming.
                    if (responseBody.contentLength() > AppUpdateValidator.MAX_JSON_BYTES) {
                        throw new IOException("App update response is too large");
                    }
                    body = readLimited(responseBody.byteStream(), AppUpdateValidator.MAX_JSON_BYTES);
                }
                // Validators are passed back even for a 304, so check can refresh the cache
                // metadata.
                return new FetchResponse(response.code(), body, response.header("ETag"),
                        response.header("Last-Modified"));
            }
        }
    }

    /**
     * Copies the stream in 8192-byte chunks and throws as soon as the running total exceeds
     * maximumLength. Example: with a cap of 20000, totals go 8192, 16384, 24576, so the third
     * chunk throws before it is written. The input stream is closed on return.
     */
    private static byte[] readLimited(InputStream input, int maximumLength) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            while ((read = source.read(buffer)) != -1) {
                total += read;
                if (total > maximumLength) throw new IOException("App update response is too large");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }
}
