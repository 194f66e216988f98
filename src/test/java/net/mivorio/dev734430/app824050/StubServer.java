/*
 * Answers HTTP requests on a fixed local port with files read from a directory relative to the
 * working directory. start binds and begins serving, and stop halts and clears the field so start
 * can run again. Each request path is appended to the folder: a regular file gives 200 with its
 * bytes and a type picked by extension, and anything else gives 404.
 */
package net.mivorio.dev734430.app824050;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** The stand-in web server for tests: serves stubs/www on localhost:8765. */
public final class StubServer {
    private static HttpServer server;

    public static void start() throws IOException {
        // Backlog 0 asks for the system default. A second start without stop fails to bind the
        // same port.
        server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/", exchange -> {
            // For example, /tones/a.wav maps to stubs/www/tones/a.wav.
            File file = new File("stubs/www", exchange.getRequestURI().getPath());
            if (file.isFile()) {
                String name = file.getName();
                String type = name.endsWith(".wav") ? "audio/wav"
                        : name.endsWith(".m3u") ? "audio/x-mpegurl"
                        : name.endsWith(".html") ? "text/html" : "application/octet-stream";
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public static void stop() {
        if (server != null) {
            // A delay of 0 stops at once without waiting for open exchanges.
            server.stop(0);
            server = null;
        }
    }
}
