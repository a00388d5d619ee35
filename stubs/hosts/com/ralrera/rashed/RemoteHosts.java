/*
 * Stand-in for the playlist's remote hosts (media.example.com, stream.example.com:8000 and
 * feeds.example.com), which exist nowhere: an HTTP server on 127.0.0.1, reached as the JVM's HTTP
 * proxy, that answers each request with the file of that path from stubs/hosts/data, and 404 for
 * anything else. It is not compiled into the app; the start runs it.
 */
package com.ralrera.rashed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class RemoteHosts {
    /** Starts the server for the files of data and points http.proxyHost and http.proxyPort at it. */
    public static void startAsProxy(File data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> serve(exchange, new File(data, exchange.getRequestURI().getPath())));
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private static void serve(HttpExchange exchange, File file) throws IOException {
        boolean found = file.isFile();
        byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not found".getBytes();
        exchange.getResponseHeaders().set("Content-Type", found ? contentType(file.getName()) : "text/plain");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1);
        switch (extension) {
            case "xml":
                return "application/rss+xml";
            case "html":
                return "text/html";
            case "mp3":
                return "audio/mpeg";
            case "wav":
                return "audio/wav";
            default:
                return "application/octet-stream";
        }
    }
}
