// A small stand-in for the Hukumnama feed server, which cannot be had here. It serves the files
// of one folder over HTTP on 127.0.0.1, so the app and its tests can fetch a sample feed.
package hukumnamafeed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Serves /name as the bytes of folder/name. XML files are sent as application/xml, and a missing
 * file is a 404.
 */
public class FeedServer {

    /**
     * Binds 127.0.0.1:port, starts serving folder and returns the server. Callers stop it with
     * stop(0). Port 0 picks a free port, readable from getAddress().
     */
    public static HttpServer start(int port, File folder) throws IOException {
        final Path root = folder.getAbsoluteFile().toPath().normalize();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, root);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path root) throws IOException {
        String name = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        Path file = root.resolve(name).normalize();
        // Only regular files inside the folder are served.
        if (name.isEmpty() || !file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml")
                ? "application/xml" : "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Arguments: [port, default 8089] [folder, default "stubs/hukumnama-feed"].
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File folder = new File(args.length > 1 ? args[1] : "stubs/hukumnama-feed");
        if (!folder.isDirectory()) {
            System.err.println("Not a folder: " + folder.getAbsolutePath());
            System.exit(2);
        }
        HttpServer server = start(port, folder);
        System.out.println("Serving " + folder.getAbsolutePath() + " at http://127.0.0.1:"
                + server.getAddress().getPort() + "/");
    }
}
