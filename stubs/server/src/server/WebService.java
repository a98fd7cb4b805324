/*
 * Parameters are gathered into a name-sorted map, so the stored entry and the receipt both list
 * them alphabetically; the entry is appended and saved while holding the store's lock, so handlers
 * that also lock the store cannot interleave between the read and the save; the exchange is closed
 * even if reading or saving fails.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the web service that a form's "serverRequest" action calls (the app owner's own
 * server, at the URL the config gives): any GET or POST under /web/ is kept, with its method, path
 * and parameters (the query string, or the form body of a POST), in the data folder's
 * web-requests.json, and answered with a plain-text receipt naming the parameters it got.
 */
class WebService {

    private final Store store;

    WebService(Store store) {
        this.store = store;
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            Map<String, String> parameters = new TreeMap<>();
            if ("POST".equals(method)) {
                parameters.putAll(Http.readForm(exchange));
            } else {
                String query = exchange.getRequestURI().getRawQuery();
                if (query != null) {
                    for (String pair : query.split("&")) {
                        if (pair.isEmpty()) {
                            continue;
                        }
                        int eq = pair.indexOf('=');
                        String name = eq < 0 ? pair : pair.substring(0, eq);
                        String value = eq < 0 ? "" : pair.substring(eq + 1);
                        parameters.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                    }
                }
            }
            JsonObject request = new JsonObject();
            request.addProperty("method", method);
            request.addProperty("path", exchange.getRequestURI().getPath());
            JsonObject values = new JsonObject();
            StringBuilder receipt = new StringBuilder("Received");
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                values.addProperty(parameter.getKey(), parameter.getValue());
                receipt.append(receipt.length() == "Received".length() ? " " : ", ")
                        .append(parameter.getKey()).append('=').append(parameter.getValue());
            }
            request.add("parameters", values);
            synchronized (store) {
                JsonObject document = store.get("web-requests");
                if (!document.has("requests")) {
                    document.add("requests", new JsonArray());
                }
                document.getAsJsonArray("requests").add(request);
                store.save("web-requests");
            }
            System.out.println("web: " + method + " " + exchange.getRequestURI().getPath() + " -> 200");
            Http.send(exchange, 200, "text/plain; charset=utf-8", receipt.toString());
        } finally {
            exchange.close();
        }
    }
}
