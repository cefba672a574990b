/*
 * Stand-in for the launcher's outside HTTPS hosts (downloads, update catalogue, server catalogue,
 * APK and legal pages). It is not part of the app: it serves the files under stubs/hosts/<host>/
 * and those the build makes under target/stubs/served/<host>/ on this machine, port 443, so the
 * fixed URLs in the code stay as they are. The JVM finds it through the hosts file and trust store
 * that build/stubs.sh writes (surefire's argLine).
 * GET and HEAD, ETag with If-None-Match, Range and If-Range, as a plain file host answers them.
 */
package com.norrevik.mobile.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInHttpsServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private static HttpsServer server;
    private static File[] roots;
    /** host + path answered with this status instead of the file, as a failing host would. */
    private static final Map<String, Integer> failures = new ConcurrentHashMap<>();

    private StandInHttpsServer() {
    }

    /** Starts once per JVM, serving from the given folders of host folders (the first that has it). */
    public static synchronized void start(File... hostsRoots) throws Exception {
        serveFrom(hostsRoots);
        if (server != null) return;
        char[] password = System.getProperty("stubs.keyPassword", "standin").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stubs.keyStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        String address = System.getProperty("stubs.address", "127.0.0.1");
        server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StandInHttpsServer::handle);
        server.start();
    }

    public static void start() throws Exception {
        start(new File("stubs/hosts"), new File("target/stubs/served"));
    }

    /** Serves from another folder from now on (a test's own files). */
    public static synchronized void serveFrom(File... hostsRoots) throws IOException {
        File[] canonical = new File[hostsRoots.length];
        for (int i = 0; i < hostsRoots.length; i++) canonical[i] = hostsRoots[i].getCanonicalFile();
        roots = canonical;
    }

    public static void fail(String host, String path, int status) {
        failures.put(host + path, status);
    }

    public static void clearFailures() {
        failures.clear();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null) host = "";
            host = host.replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Integer failure = failures.get(host + path);
            File file = null;
            for (File root : roots) {
                file = new File(new File(root, host), path).getCanonicalFile();
                if (file.toPath().startsWith(root.toPath()) && file.isFile()) break;
                file = null;
            }
            if (failure != null || file == null) {
                exchange.sendResponseHeaders(failure != null ? failure : 404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            String etag = "\"" + Integer.toHexString(java.util.Arrays.hashCode(body)) + "-" + body.length + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            int start = 0;
            String range = exchange.getRequestHeaders().getFirst("Range");
            String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
            Matcher matcher = range == null ? null : RANGE.matcher(range);
            if (matcher != null && matcher.matches() && (ifRange == null || ifRange.equals(etag))) {
                long requested = Long.parseLong(matcher.group(1));
                if (requested >= body.length) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                start = (int) requested;
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
            }
            int status = start > 0 || exchange.getResponseHeaders().containsKey("Content-Range") ? 206 : 200;
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(status, head ? -1 : body.length - start);
            if (!head) {
                OutputStream out = exchange.getResponseBody();
                out.write(body, start, body.length - start);
            }
        }
    }
}
