// Stand-in for the image-pack server, which cannot be had here: a small HTTP file server on
// 127.0.0.1 that serves one file under its own name and answers "Range: bytes=N-" with 206 and a
// Content-Range. Any other path answers 404.
// Command line: java -cp target/test-classes com.jalvarix.cedhmeta.stubs.PackServer PORT FILE
package com.jalvarix.cedhmeta.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class PackServer {
    private PackServer() {}

    public static void main(String[] args) throws IOException {
        File file = new File(args[1]);
        HttpServer server = start(Integer.parseInt(args[0]), file);
        System.out.println("Serving " + file + " at http://127.0.0.1:"
            + server.getAddress().getPort() + "/" + file.getName());
    }

    /** Starts serving the file; the caller may add contexts to the server and stops it. */
    public static HttpServer start(int port, final File file) throws IOException {
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/" + file.getName(), exchange -> serve(exchange, file));
        server.start();
        return server;
    }

    static void serve(HttpExchange exchange, File file) throws IOException {
        long length = file.length(), from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            from = Long.parseLong(range.substring(6, range.indexOf('-')));
            if (from >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Range",
                "bytes " + from + "-" + (length - 1) + "/" + length);
            exchange.sendResponseHeaders(206, length - from);
        } else {
            exchange.sendResponseHeaders(200, length);
        }
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.skipNBytes(from);
            in.transferTo(out);
        }
    }
}
