/*
 * Immutable host and port pair whose equality ignores host letter case. hashCode lowercases the
 * host with Locale.US, so hosts that differ only in case hash alike.
 */
package com.norrevik.mobile.launcher.server;

import java.util.Locale;

public final class ServerEndpoint {
    public final String host;
    public final int port;

    public ServerEndpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String displayValue() {
        // Renders the pair as host:port, for example example.org:7777.
        return host + ":" + port;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ServerEndpoint)) return false;
        ServerEndpoint endpoint = (ServerEndpoint) other;
        return host.equalsIgnoreCase(endpoint.host) && port == endpoint.port;
    }

    @Override
    public int hashCode() {
        return host.toLowerCase(Locale.US).hashCode() * 31 + port;
    }
}
