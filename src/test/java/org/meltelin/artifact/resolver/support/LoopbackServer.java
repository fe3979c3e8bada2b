/*
 * One handler on "/" answers every request by reading the whole file into memory. Tests read the
 * public request list, which is a CopyOnWriteArrayList so that handler threads can append while a
 * test iterates over it.
 */
package org.meltelin.artifact.resolver.support;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: serves the files below a folder on 127.0.0.1 (404 where none) and records each requested path.
 */
public class LoopbackServer implements AutoCloseable {

    private final HttpServer server;

    public final List<String> requests = new CopyOnWriteArrayList<>();

    public LoopbackServer(File root) throws IOException {
        // Port 0 makes the system pick a free port, which url() later reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // The path is recorded before the existence check, so requests that end in 404 are
            // logged too.
            requests.add(path);
            final File file = new File(root, path);
            final byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A length of -1 sends no body, so an empty existing file is answered with 200 and no
            // content.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }
}
