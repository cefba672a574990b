/*
 * Plain data holder for one catalog entry. Gson fills it from the remote or cached catalog, and
 * OfficialServersRepository validates it. It also provides a built-in entry for when neither
 * source works.
 */
package com.norrevik.mobile.launcher.server;

import androidx.annotation.NonNull;

/** Official server advertised by the launcher catalog, independent from Android Views. */
public final class OfficialServer {
    public String id;
    public String name;
    public String host;
    public int port;
    public String mode;
    public String language;
    public String description;
    public boolean enabled;
    public int order;
    public String website;
    public String discord;
    public String imageUrl;

    @NonNull
    public ServerEndpoint endpoint() {
        return new ServerEndpoint(host, port);
    }

    /** Default used when the official catalog is unavailable. */
    @NonNull
    public static OfficialServer bpgFallback() {
        // Builds a new instance on each call, so callers can change it without affecting later
        // fallbacks. The empty link fields pass the HTTPS check because empty values are allowed.
        OfficialServer server = new OfficialServer();
        server.id = "bpg-rpg";
        server.name = "Rede Exemplo RPG";
        server.host = "203.0.113.10";
        server.port = 7777;
        server.mode = "RPG";
        server.language = "Português";
        server.description = "Servidor oficial Rede Exemplo.";
        server.enabled = true;
        server.order = 1;
        server.website = "https://redeexemplo.example";
        server.discord = "";
        server.imageUrl = "";
        return server;
    }
}
