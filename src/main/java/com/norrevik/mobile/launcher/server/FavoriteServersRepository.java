/*
 * Keeps the user's saved servers in one JSON file under the app's private files directory. Every
 * operation reloads and fully revalidates the file through readDocument, edits the in-memory
 * document, and writes it back through AtomicJsonStore. Nothing is cached between calls, and one
 * corrupt entry makes every call fail with IOException. Methods synchronize on the repository
 * instance, which serializes the read-modify-write cycles made through it. A duplicate endpoint
 * raises IllegalArgumentException rather than IOException.
 */
package com.norrevik.mobile.launcher.server;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Manages favorites with atomic writes and strict endpoint validation. */
public final class FavoriteServersRepository {
    /**
     * Shape stored on disk; a missing file reads as a fresh document with schemaVersion 1 and no
     * servers.
     */
    static final class FavoriteDocument {
        int schemaVersion = 1;
        List<FavoriteServer> servers = new ArrayList<>();
    }

    private final File storageFile;

    public FavoriteServersRepository(@NonNull Context context) {
        this(new File(new File(context.getFilesDir(), "launcher"), "favorite-servers.json"));
    }

    /**
     * Package-private so the file location can be given directly.
     */
    FavoriteServersRepository(@NonNull File storageFile) { this.storageFile = storageFile; }

    @NonNull
    public synchronized List<FavoriteServer> list() throws IOException {
        // Returns a read-only copy whose entries are new objects from this read, so editing them
        // changes nothing on disk.
        return Collections.unmodifiableList(new ArrayList<>(readDocument().servers));
    }

    @NonNull
    public synchronized FavoriteServer add(@Nullable String displayName, @NonNull ServerEndpoint endpoint)
            throws IOException {
        FavoriteDocument document = readDocument();
        // Because no id is ignored here, any existing favorite with an equal endpoint rejects the
        // add.
        ensureUnique(document.servers, endpoint, null);
        long now = System.currentTimeMillis();
        FavoriteServer favorite = new FavoriteServer();
        favorite.localId = UUID.randomUUID().toString();
        favorite.displayName = normalizedName(displayName, endpoint);
        favorite.host = endpoint.host;
        favorite.port = endpoint.port;
        favorite.createdAt = now;
        favorite.updatedAt = now;
        document.servers.add(favorite);
        // The favorite is returned only after the write succeeds; if the write throws, the caller
        // gets no entry back.
        AtomicJsonStore.write(storageFile, document);
        return favorite;
    }

    @NonNull
    public synchronized FavoriteServer update(@NonNull String localId, @Nullable String displayName,
                                              @NonNull ServerEndpoint endpoint) throws IOException {
        FavoriteDocument document = readDocument();
        // Runs before the id lookup and skips the favorite being edited, so re-saving its own
        // endpoint is allowed. An unknown id whose endpoint is already taken fails here with
        // IllegalArgumentException instead of reaching "not found".
        ensureUnique(document.servers, endpoint, localId);
        for (FavoriteServer favorite : document.servers) {
            if (!favorite.localId.equals(localId)) continue;
            favorite.displayName = normalizedName(displayName, endpoint);
            favorite.host = endpoint.host;
            favorite.port = endpoint.port;
            favorite.updatedAt = System.currentTimeMillis();
            AtomicJsonStore.write(storageFile, document);
            return favorite;
        }
        throw new IOException("Favorite server not found");
    }

    public synchronized boolean remove(@NonNull String localId) throws IOException {
        FavoriteDocument document = readDocument();
        boolean removed = false;
        // Walks backwards so that removing an index does not shift entries still to be checked.
        for (int index = document.servers.size() - 1; index >= 0; index--) {
            if (document.servers.get(index).localId.equals(localId)) {
                document.servers.remove(index);
                removed = true;
            }
        }
        // Nothing is written when no id matched.
        if (removed) AtomicJsonStore.write(storageFile, document);
        return removed;
    }

    @NonNull
    private FavoriteDocument readDocument() throws IOException {
        FavoriteDocument document;
        try {
            document = AtomicJsonStore.read(storageFile, FavoriteDocument.class);
        } catch (RuntimeException exception) {
            throw new IOException("Favorite server storage is invalid", exception);
        }
        // Gson returns null for an empty file, which is treated like a missing one.
        if (document == null) return new FavoriteDocument();
        if (document.servers == null) document.servers = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (FavoriteServer favorite : document.servers) {
            // ids.add() is false for a repeated id, so duplicate ids are rejected along with null
            // entries, null ids and null names.
            if (favorite == null || favorite.localId == null || !ids.add(favorite.localId)
                    || favorite.displayName == null) {
                throw new IOException("Favorite server storage is invalid");
            }
            try {
                // The stored host and port are replaced with what the validator returns; a
                // rejected endpoint makes the whole file invalid.
                ServerEndpoint endpoint = ServerEndpointValidator.parse(favorite.host, Integer.toString(favorite.port));
                favorite.host = endpoint.host;
                favorite.port = endpoint.port;
            } catch (IllegalArgumentException exception) {
                throw new IOException("Favorite server storage is invalid", exception);
            }
        }
        return document;
    }

    private static void ensureUnique(@NonNull List<FavoriteServer> servers, @NonNull ServerEndpoint endpoint,
                                     @Nullable String ignoredId) {
        for (FavoriteServer favorite : servers) {
            if ((ignoredId == null || !ignoredId.equals(favorite.localId))
                    && endpoint.equals(favorite.endpoint())) {
                throw new IllegalArgumentException("Este servidor já está nos favoritos.");
            }
        }
    }

    @NonNull
    private static String normalizedName(@Nullable String requested, @NonNull ServerEndpoint endpoint) {
        // Example: null, "" and "   " all fall back to endpoint.displayValue(), while " Home "
        // becomes "Home".
        String name = requested == null ? "" : requested.trim();
        return name.isEmpty() ? endpoint.displayValue() : name;
    }
}
