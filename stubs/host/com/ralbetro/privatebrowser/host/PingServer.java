/*
 * Stand-in for the ad network's servers that DAUPinger, InstallPingTask and ReferrerReceiver call
 * (zone lookup, country lookup, daily ping, install pings), which can't be had here. It listens on
 * 127.0.0.1 and becomes the JVM's HTTP proxy (http.proxyHost / http.proxyPort), so every request
 * for those hosts comes here and none leaves the machine. It keeps each request it gets, and
 * answers 503 for a host that a test has refused.
 * Compiled with the tests only.
 */
package com.ralbetro.privatebrowser.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PingServer implements HttpHandler {
    private final HttpServer server;
    private final List<URI> requests = new ArrayList<>();
    private final Set<String> refused = new HashSet<>();

    private PingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Starts a stand-in and points the JVM's HTTP proxy at it. */
    public static PingServer start() throws IOException {
        PingServer pingServer = new PingServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(pingServer.server.getAddress().getPort()));
        return pingServer;
    }

    public void stop() {
        server.stop(0);
    }

    /** From now on, requests for host are answered with 503. */
    public synchronized void refuse(String host) {
        refused.add(host);
    }

    /** The addresses asked for so far, as the app wrote them. */
    public synchronized List<URI> getRequests() {
        return new ArrayList<>(requests);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        int status = 200;
        synchronized (this) {
            requests.add(uri);
            if (refused.contains(uri.getHost())) status = 503;
        }
        String body;
        if (status != 200) {
            body = "Unavailable";
        } else if (uri.getPath().endsWith("/gz.php")) {
            // The zone of a parent zone: the app unwraps "(" JSON ");"
            body = "({\"zoneid\":" + (Long.parseLong(parameter(uri, "parent_zone")) + 1) + "});";
        } else if (uri.getHost().startsWith("countrylookup")) {
            body = Locale.getDefault().getCountry();
        } else {
            body = "OK";
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static String parameter(URI uri, String name) {
        for (String pair : uri.getQuery().split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }
}
