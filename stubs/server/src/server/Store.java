package server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in for the app's server: its data, as named JSON documents held in memory and
 * kept in the data folder as name.json, so they outlive a restart. A document that has no file yet
 * starts empty. Callers lock the store while they read and change a document.
 */
class Store {

    private final Path dir;
    private final Map<String, JsonObject> documents = new HashMap<>();

    Store(Path dir) throws IOException {
        this.dir = dir;
        Files.createDirectories(dir);
    }

    synchronized JsonObject get(String name) {
        JsonObject document = documents.get(name);
        if (document == null) {
            Path file = dir.resolve(name + ".json");
            try {
                document = Files.exists(file)
                        ? JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject()
                        : new JsonObject();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            documents.put(name, document);
        }
        return document;
    }

    synchronized void save(String name) {
        String text = new GsonBuilder().setPrettyPrinting().create().toJson(get(name));
        try {
            // Written aside and moved in place, so a reader of the data folder never sees half a document.
            Path written = Files.write(dir.resolve(name + ".json.new"), text.getBytes(StandardCharsets.UTF_8));
            Files.move(written, dir.resolve(name + ".json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
