/*
 * Records which server the user picked, official or favorite, as a flat record with its name,
 * address and a selection timestamp. Both source types go through one private factory.
 */
package com.norrevik.mobile.launcher.server;

import androidx.annotation.NonNull;

/** Snapshot of the server the user selected. */
public final class SelectedServer {
    /**
     * The factories set type to one of these two values, depending on the source.
     */
    public static final String TYPE_OFFICIAL = "OFFICIAL";
    public static final String TYPE_FAVORITE = "FAVORITE";

    public String type;
    public String id;
    public String name;
    public String host;
    public int port;
    public long selectedAt;

    @NonNull
    public ServerEndpoint endpoint() {
        return new ServerEndpoint(host, port);
    }

    /**
     * Takes the catalog id and name; favorites supply localId and displayName instead.
     */
    @NonNull
    public static SelectedServer fromOfficial(@NonNull OfficialServer server) {
        return create(TYPE_OFFICIAL, server.id, server.name, server.host, server.port);
    }

    @NonNull
    public static SelectedServer fromFavorite(@NonNull FavoriteServer server) {
        return create(TYPE_FAVORITE, server.localId, server.displayName, server.host, server.port);
    }

    @NonNull
    public static SelectedServer bpgFallback() {
        // Selects the built-in official entry, stamped with a fresh timestamp.
        return fromOfficial(OfficialServer.bpgFallback());
    }

    @NonNull
    private static SelectedServer create(@NonNull String type, @NonNull String id,
                                         @NonNull String name, @NonNull String host, int port) {
        SelectedServer selected = new SelectedServer();
        selected.type = type;
        selected.id = id;
        selected.name = name;
        selected.host = host;
        selected.port = port;
        // Each factory call stamps the current wall-clock time.
        selected.selectedAt = System.currentTimeMillis();
        return selected;
    }
}
