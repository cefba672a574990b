/*
 * Turns user-entered host and port text into a ServerEndpoint and throws IllegalArgumentException
 * with a user-facing message on any rejection. parse first splits a host:port written in the host
 * field. It then checks the host with isValidHost and the port against 1–65535. Domain names are
 * lowercased, while dotted IPv4 addresses are kept as typed.
 */
package com.norrevik.mobile.launcher.server;

import java.util.Locale;
import java.util.regex.Pattern;

public final class ServerEndpointValidator {

    /**
     * One DNS label: 1 to 63 letters, digits or hyphens, not starting or ending with a hyphen.
     */
    private static final Pattern DOMAIN_LABEL =
            Pattern.compile("[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?");

    private ServerEndpointValidator() {}

    public static ServerEndpoint parse(String rawHost, String rawPort) {
        String host = rawHost == null ? "" : rawHost.trim();
        String port = rawPort == null ? "" : rawPort.trim();
        // Accept "host:port" in the host field when no separate port is given.
        if (host.contains(":") && port.isEmpty()) {
            int colon = host.lastIndexOf(':');
            // colon <= 0 rejects an empty host such as ":7777". A first colon that differs from
            // the last means several colons, as in "a:1:2" with colons at 1 and 3, and that is
            // refused as IPv6.
            if (colon <= 0 || colon != host.indexOf(':')) {
                throw new IllegalArgumentException("IPv6 não é suportado nesta versão.");
            }
            port = host.substring(colon + 1).trim();
            host = host.substring(0, colon).trim();
        }
        if (!isValidHost(host)) {
            throw new IllegalArgumentException("Informe um IP ou domínio válido, sem protocolo ou caminho.");
        }
        int parsedPort;
        try {
            // An empty port, as from "host:" or no port at all, fails here with the range message.
            parsedPort = Integer.parseInt(port);
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException("Informe uma porta entre 1 e 65535.");
        }
        if (parsedPort < 1 || parsedPort > 65535) {
            throw new IllegalArgumentException("Informe uma porta entre 1 e 65535.");
        }
        return new ServerEndpoint(isIpv4(host) ? host : host.toLowerCase(Locale.US), parsedPort);
    }

    public static boolean isValidHost(String host) {
        // Rejects empty or over-127-character hosts and any space, slash, backslash, question
        // mark, hash or colon, so URLs and host:port strings fail.
        if (host == null || host.isEmpty() || host.length() > 127 ||
            host.contains(" ") || host.contains("/") || host.contains("\\") ||
            host.contains("?") || host.contains("#") || host.contains(":") ||
            host.contains("://")) return false;
        if (isIpv4(host)) return true;
        // The -1 limit keeps empty labels, so "example.com." or "a..b" produce an empty label that
        // fails the pattern.
        String[] labels = host.split("\\.", -1);
        // A single label such as "localhost" is rejected.
        if (labels.length < 2) return false;
        for (String label : labels) {
            if (!DOMAIN_LABEL.matcher(label).matches()) return false;
        }
        // The last label must have at least two characters, so "example.c" fails.
        return labels[labels.length - 1].length() >= 2;
    }

    private static boolean isIpv4(String host) {
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String part : parts) {
            // Each of the four parts must be one to three digits with a value of at most 255.
            // Leading zeros such as "010" are accepted.
            if (part.isEmpty() || part.length() > 3) return false;
            for (int index = 0; index < part.length(); index++) {
                if (!Character.isDigit(part.charAt(index))) return false;
            }
            int value = Integer.parseInt(part);
            if (value < 0 || value > 255) return false;
        }
        return true;
    }
}
