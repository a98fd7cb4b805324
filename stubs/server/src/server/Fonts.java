/*
 * Looks for the requested font first in the data folder's fonts/, then in the shipped fonts/, and
 * logs each lookup's status before replying.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Part of the stand-in for the app's server: the font files the app downloads for the theme's
 * fonts (NetworkFontProvider: the config's "fontsUrl", e.g. http://127.0.0.1:8080/fonts, plus
 * "NAME.ttf"), served as they are from the data folder's fonts/ folder, or else from the fonts/
 * folder shipped beside the app config (GET /fonts/NAME.ttf gives fonts/NAME.ttf as font/ttf, 404
 * when there is no such file).
 */
class Fonts {

    private final Path dir;
    private final Path shippedDir;

    Fonts(Path dataDir, Path configFile) {
        this.dir = dataDir.resolve("fonts");
        this.shippedDir = configFile.toAbsolutePath().resolveSibling("fonts");
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring("/fonts/".length());
            Path file = dir.resolve(name).normalize();
            if (!Files.isRegularFile(file)) {
                file = shippedDir.resolve(name).normalize();
            }
            if (name.isEmpty() || !(file.startsWith(dir) || file.startsWith(shippedDir)) || !Files.isRegularFile(file)) {
                System.out.println("fonts: " + name + " -> 404");
                Http.send(exchange, 404, "text/plain; charset=utf-8", "no font " + name);
                return;
            }
            System.out.println("fonts: " + name + " -> 200");
            Http.send(exchange, 200, "font/ttf", Files.readAllBytes(file));
        } finally {
            exchange.close();
        }
    }
}
