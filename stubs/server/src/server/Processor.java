package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in for the app's server: the processor URL. Every app-server call is a form
 * POST of "cmd" and its fields (plus platform, codeVersion, format, useCompression, encodeResponse
 * and appState, which the app adds to every call); each cmd has one Command, registered by name.
 * A command's ApiException is sent with status 400, anything else that fails with status 500, both
 * with the error body the app parses.
 */
class Processor implements HttpHandler {

    private final Map<String, Command> commands = new HashMap<>();

    void register(String cmd, Command command) {
        commands.put(cmd, command);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = Http.readForm(exchange);
            String cmd = form.get("cmd");
            int status;
            String body;
            try {
                Command command = commands.get(cmd);
                if (command == null) {
                    throw new ApiException(0, "Unknown command: " + cmd);
                }
                body = command.handle(form);
                status = 200;
            } catch (ApiException e) {
                status = 400;
                body = e.toJson();
            } catch (RuntimeException e) {
                e.printStackTrace();
                status = 500;
                body = new ApiException(0, e.toString()).toJson();
            }
            System.out.println("processor: " + cmd + " -> " + status);
            Http.send(exchange, status, "application/json; charset=utf-8", body);
        } finally {
            exchange.close();
        }
    }
}
