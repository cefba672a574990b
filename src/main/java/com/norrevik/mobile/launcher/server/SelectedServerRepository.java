/*
 * Stores the launcher's chosen game server as a JSON string in private SharedPreferences and reads
 * it back. Reads re-run ServerEndpointValidator.parse on the stored host and port and write the
 * normalized values back into the object. They return SelectedServer.bpgFallback when the entry is
 * absent, cannot be parsed, is invalid or has a blank name. Writes validate first, stamp
 * selectedAt and commit synchronously.
 */
package com.norrevik.mobile.launcher.server;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public final class SelectedServerRepository {
    private static final String PREFERENCES = "bpg_selected_server";
    private static final String KEY_SELECTED = "selected";

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public SelectedServerRepository(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public SelectedServer getSelected() {
        String json = preferences.getString(KEY_SELECTED, "");
        if (!json.isEmpty()) {
            try {
                SelectedServer server = gson.fromJson(json, SelectedServer.class);
                // parse throws IllegalArgumentException for a bad host or port, and the
                // RuntimeException catch below turns that into the fallback.
                ServerEndpoint endpoint = ServerEndpointValidator.parse(server.host, Integer.toString(server.port));
                server.host = endpoint.host;
                server.port = endpoint.port;
                // A null or blank name makes the entry unusable, so the fallback is returned even
                // when the endpoint parsed.
                if (server.name != null && !server.name.trim().isEmpty()) {
                    return server;
                }
            } catch (RuntimeException ignored) {
                // Corrupt selection data must never prevent the launcher from starting.
            }
        }
        return SelectedServer.bpgFallback();
    }

    public boolean select(SelectedServer server) {
        // An invalid endpoint throws before anything is stored. The normalized endpoint is
        // discarded, so host and port are saved as given and only normalized on the next read.
        ServerEndpointValidator.parse(server.host, Integer.toString(server.port));
        server.selectedAt = System.currentTimeMillis();
        // commit() writes synchronously and returns false if the write failed, and that value goes
        // to the caller.
        return preferences.edit().putString(KEY_SELECTED, gson.toJson(server)).commit();
    }

    public void resetToBpg() {
        select(SelectedServer.bpgFallback());
    }
}
