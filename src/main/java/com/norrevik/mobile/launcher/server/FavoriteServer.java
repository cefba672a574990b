package com.norrevik.mobile.launcher.server;

import androidx.annotation.NonNull;

/** Server manually saved by the user in the device-local repository. */
public final class FavoriteServer {
    /**
     * Filled by Gson. host and port are re-normalized by the repository on every read.
     */
    public String localId;
    public String displayName;
    public String host;
    public int port;
    public long createdAt;
    public long updatedAt;

    @NonNull
    public ServerEndpoint endpoint() {
        return new ServerEndpoint(host, port);
    }
}
