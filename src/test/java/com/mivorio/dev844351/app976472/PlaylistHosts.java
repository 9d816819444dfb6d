/*
 * Starts a small HTTP server for the playlist tests on a random loopback address, points two test
 * host names at that address through the JVM's hosts file, and answers two kinds of path from
 * fixed content. The constructor retries the bind on a new address when one is taken and writes
 * the hosts file only once a bind succeeds; stop() must be called to release the port.
 */
package com.mivorio.dev844351.app976472;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The playlist's hosts (port 18611) on this machine: a loopback address of its own, so that runs
 * at the same time don't meet. The JVM reads the hosts file at each lookup and keeps no answers
 * (see pom.xml). It serves the screens' M3U entries and the live stream's /7.html status page.
 */
final class PlaylistHosts {

    /** Paths the server was asked for. */
    final List<String> requests = new ArrayList<>();
    /** The live stream's /7.html status page; null answers 404. */
    volatile String statusPage;
    private HttpServer server;

    PlaylistHosts(final String m3u) throws IOException {
        final Random random = new Random();
        // Loops until a bind succeeds; server stays null after each BindException.
        for (int attempt = 0; server == null; attempt++) {
            final String address = "127." + (1 + random.nextInt(254)) + "." + random.nextInt(256) + "."
                    + (1 + random.nextInt(254));
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), 18611), 0);
            } catch (BindException e) {
                // Attempts 0 to 20 are tried, so the 21st failed bind is rethrown.
                if (attempt == 20) {
                    throw e;
                }
                continue;
            }
            // Files.write replaces the whole hosts file, so only this mapping is in it; it runs
            // once, after the bind has succeeded.
            Files.write(Paths.get(System.getProperty("jdk.net.hosts.file")),
                    (address + " media.mivorio.test radio.mivorio.test\n").getBytes(StandardCharsets.US_ASCII));
        }
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            requests.add(path);
            String body = null;
            // Any path ending in this name gets the same M3U, whatever directory it asks for.
            if (path.endsWith("/more_tracks.m3u")) {
                body = m3u;
            } else if (path.equals("/7.html")) {
                // Read on each request, so a test can change or clear the page while the server
                // runs.
                body = statusPage;
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // ISO-8859-1 turns each character of the body into one byte.
                final byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
                exchange.getResponseHeaders().add("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        server.start();
    }

    void stop() {
        server.stop(0);
    }
}
