/*
 * Parses request bodies into a flat map from names to strings, splitting multipart parts by
 * searching the bytes for the boundary, and writes each reply with its Content-Type and length
 * before closing the body stream.
 */
package server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the stand-in for the app's server: reading the form bodies the app and the AWS SDK post,
 * and writing replies.
 */
class Http {

    /**
     * The fields of an application/x-www-form-urlencoded or multipart/form-data body; a repeated
     * name keeps its last value. A multipart file part is kept under its name as its bytes read
     * one char per byte (ISO-8859-1), with its file name under name + ".filename" (see fileBytes);
     * the text part of the same name that the app sends after each file does not replace it.
     */
    static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        byte[] bytes;
        try (InputStream in = exchange.getRequestBody()) {
            bytes = in.readAllBytes();
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.toLowerCase(Locale.US).startsWith("multipart/form-data")) {
            return readMultipart(bytes, boundary(contentType));
        }
        String body = new String(bytes, StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    /**
     * The bytes of the file part called name, or null when the form has no such file.
     */
    static byte[] fileBytes(Map<String, String> form, String name) {
        if (!form.containsKey(name + ".filename")) {
            return null;
        }
        return form.get(name).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String boundary(String contentType) throws IOException {
        for (String parameter : contentType.split(";")) {
            String text = parameter.trim();
            if (text.toLowerCase(Locale.US).startsWith("boundary=")) {
                String boundary = text.substring("boundary=".length());
                return boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1
                        ? boundary.substring(1, boundary.length() - 1) : boundary;
            }
        }
        throw new IOException("multipart body without boundary");
    }

    private static Map<String, String> readMultipart(byte[] body, String boundary) {
        Map<String, String> form = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int position = indexOf(body, delimiter, 0);
        while (position >= 0) {
            int start = position + delimiter.length;
            // "--" after the delimiter closes the body
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int end = indexOf(body, nextDelimiter, start);
            if (end < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd >= 0 && headersEnd < end) {
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                int contentStart = headersEnd + 4;
                String name = null;
                String fileName = null;
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase(Locale.US).startsWith("content-disposition:")) {
                        name = dispositionParameter(line, "name");
                        fileName = dispositionParameter(line, "filename");
                    }
                }
                if (name != null) {
                    if (fileName != null) {
                        form.put(name, new String(body, contentStart, end - contentStart, StandardCharsets.ISO_8859_1));
                        form.put(name + ".filename", fileName);
                    } else if (!form.containsKey(name + ".filename")) {
                        form.put(name, new String(body, contentStart, end - contentStart, StandardCharsets.UTF_8));
                    }
                }
            }
            position = end + 2;
        }
        return form;
    }

    private static String dispositionParameter(String line, String parameter) {
        for (String part : line.split(";")) {
            String text = part.trim();
            if (text.startsWith(parameter + "=")) {
                String value = text.substring(parameter.length() + 1);
                if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
                    value = value.substring(1, value.length() - 1);
                }
                return value.replace("%22", "\"");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The answer {"result": {"value": ...}} that the app reads for a command's single value. */
    static String value(String value) {
        JsonObject result = new JsonObject();
        result.addProperty("value", value);
        JsonObject body = new JsonObject();
        body.add("result", result);
        return body.toString();
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
