/*
 * Checks that each /s3 request names a bucket and key that stay inside the data folder's s3
 * directory, then routes it by method. PUT writes the file and then, while holding a lock on the
 * shared store, records its metadata. GET and HEAD succeed only when both the store entry and the
 * file exist.
 */
package server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

/**
 * Part of the stand-in for the app's server: the S3 object calls of the AWS SDK's S3 client once
 * its endpoint is this server's /s3 (path-style, as the SDK sends them to an IP address): PUT
 * /s3/BUCKET/KEY stores the object (the plain body, or the aws-chunked body the SDK's signer may
 * send) in the data folder's s3/BUCKET/KEY, with its Content-Type in s3-objects.json, and answers
 * with the object's MD5 as ETag, which the SDK checks; GET and HEAD /s3/BUCKET/KEY give it back
 * (the uploaded file's URL that the app keeps and loads). A missing object is S3's 404 NoSuchKey.
 * Signatures are not checked.
 */
class S3 {

    private final Store store;
    private final Path root;

    S3(Store store, Path dataDir) {
        this.store = store;
        this.root = dataDir.resolve("s3").toAbsolutePath().normalize();
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String name = path.startsWith("/s3/") ? path.substring("/s3/".length()) : "";
            Path file = root.resolve(name).normalize();
            int status;
            // Any first path segment is taken as a bucket, and PUT creates its folder; real S3
            // answers NoSuchBucket for a bucket that was never created.
            if (name.isEmpty() || name.indexOf('/') <= 0 || !file.startsWith(root) || file.equals(root)) {
                status = 400;
                error(exchange, status, "InvalidRequest", "No bucket and key in " + path);
            } else if ("PUT".equals(method)) {
                status = 200;
                put(exchange, name, file);
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                status = get(exchange, name, file, "GET".equals(method));
            } else {
                status = 405;
                error(exchange, status, "MethodNotAllowed", method + " is not allowed");
            }
            System.out.println("s3: " + method + " " + path + " -> " + status);
        } finally {
            exchange.close();
        }
    }

    private void put(HttpExchange exchange, String name, Path file) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String contentSha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        String contentEncoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        if ((contentSha != null && contentSha.startsWith("STREAMING-"))
                || (contentEncoding != null && contentEncoding.contains("aws-chunked"))) {
            body = unchunk(body);
        }
        Files.createDirectories(file.getParent());
        Files.write(file, body);
        String etag = md5(body);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        synchronized (store) {
            JsonObject object = new JsonObject();
            // Real S3 gives binary/octet-stream to an object stored without a Content-Type, where
            // this stub stores application/octet-stream.
            object.addProperty("contentType", contentType != null ? contentType : "application/octet-stream");
            object.addProperty("etag", etag);
            object.addProperty("size", body.length);
            store.get("s3-objects").add(name, object);
            store.save("s3-objects");
        }
        exchange.getResponseHeaders().set("ETag", "\"" + etag + "\"");
        exchange.getResponseHeaders().set("x-amz-request-id", requestId());
        exchange.sendResponseHeaders(200, -1);
    }

    private int get(HttpExchange exchange, String name, Path file, boolean withBody) throws IOException {
        JsonObject object;
        synchronized (store) {
            object = store.get("s3-objects").has(name) ? store.get("s3-objects").getAsJsonObject(name).deepCopy() : null;
        }
        if (object == null || !Files.isRegularFile(file)) {
            if (withBody) {
                error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            return 404;
        }
        // A Range header is ignored and the whole object is sent with 200, where real S3 answers a
        // range request with 206 Partial Content.
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", object.get("contentType").getAsString());
        exchange.getResponseHeaders().set("ETag", "\"" + object.get("etag").getAsString() + "\"");
        exchange.getResponseHeaders().set("x-amz-request-id", requestId());
        if (withBody) {
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
        } else {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(200, -1);
        }
        return 200;
    }

    /**
     * The data of an aws-chunked body: chunks of "HEX-SIZE;chunk-signature=...\r\nDATA\r\n",
     * ending with a chunk of size 0.
     */
    private static byte[] unchunk(byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int position = 0;
        while (position < body.length) {
            int lineEnd = position;
            while (lineEnd + 1 < body.length && !(body[lineEnd] == '\r' && body[lineEnd + 1] == '\n')) {
                lineEnd++;
            }
            String header = new String(body, position, lineEnd - position, StandardCharsets.ISO_8859_1);
            int semicolon = header.indexOf(';');
            int size = Integer.parseInt((semicolon < 0 ? header : header.substring(0, semicolon)).trim(), 16);
            if (size == 0) {
                break;
            }
            int start = lineEnd + 2;
            if (start + size > body.length) {
                throw new IOException("aws-chunked body is cut short");
            }
            out.write(body, start, size);
            position = start + size + 2;
        }
        return out.toByteArray();
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<Error><Code>" + code + "</Code><Message>" + message.replace("&", "&amp;").replace("<", "&lt;") + "</Message>"
                + "<RequestId>" + requestId() + "</RequestId></Error>";
        Http.send(exchange, status, "application/xml", body);
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String requestId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase(Locale.US);
    }
}
