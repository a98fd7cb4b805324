/*
 * Maps GET /feeds/NAME to a file under the data folder's feeds/, refusing names that normalize
 * outside it.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Part of the stand-in for the app's server: the RSS feeds an RssReader tab of the config points
 * at (its "url", e.g. http://127.0.0.1:8080/feeds/news.xml), served as they are from the data
 * folder's feeds/ folder (GET /feeds/NAME gives feeds/NAME as application/rss+xml, 404 when there
 * is no such file).
 */
class Feeds {

    private final Path dir;

    Feeds(Path dataDir) {
        this.dir = dataDir.resolve("feeds");
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring("/feeds/".length());
            Path file = dir.resolve(name).normalize();
            if (name.isEmpty() || !file.startsWith(dir) || !Files.isRegularFile(file)) {
                Http.send(exchange, 404, "text/plain; charset=utf-8", "no feed " + name);
                return;
            }
            Http.send(exchange, 200, "application/rss+xml; charset=utf-8", Files.readAllBytes(file));
        } finally {
            exchange.close();
        }
    }
}
