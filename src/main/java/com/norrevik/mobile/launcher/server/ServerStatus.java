/*
 * Mutable result of a server status query with empty-string defaults. unavailable builds an
 * offline status with zero counts that carries the given error, or a default text when the error
 * is null.
 */
package com.norrevik.mobile.launcher.server;

public final class ServerStatus {
    public boolean online;
    public String hostname = "";
    public String gamemode = "";
    public int players;
    public int maxPlayers;
    public String language = "";
    public long pingMs;
    public String error = "";

    public static ServerStatus unavailable(String error) {
        ServerStatus status = new ServerStatus();
        status.error = error == null ? "Indisponível" : error;
        return status;
    }
}
