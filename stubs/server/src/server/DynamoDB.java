/*
 * Dispatches each /dynamodb POST on its X-Amz-Target, reads and writes the store's tables under
 * the store's lock, and replies 400 with the DynamoException's type when a call fails.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the app's server, and for Amazon DynamoDB as the AWS SDK's DynamoDB
 * client calls it once its endpoint is this server's /dynamodb: a POST of the JSON protocol
 * (X-Amz-Target DynamoDB_20120810.OPERATION) for the operations the app makes.
 * <ul>
 * <li>BatchWriteItem (RequestItems {TABLE: [{PutRequest:{Item}} | {DeleteRequest:{Key}}]}): puts
 * replace the item of the same key; {"UnprocessedItems":{}}.</li>
 * <li>Query (TableName, KeyConditions {hash key: EQ [value]}, Limit, ExclusiveStartKey,
 * ProjectionExpression, ScanIndexForward): the table's items of that hash key in range key
 * order, a page of at most Limit items with LastEvaluatedKey when more follow.</li>
 * </ul>
 * The tables are those the config's data sources name (DynamoTableName), the geotracking points
 * tables, keyed as the app writes their items: hash key sessionId, range key time. Their items
 * are kept per table in the data folder's dynamodb-TABLE.json, under their key. Signatures are not
 * checked. An unknown table is DynamoDB's ResourceNotFoundException, an operation not listed
 * here UnknownOperationException.
 */
class DynamoDB {

    private static final String HASH_KEY = "sessionId";
    private static final String RANGE_KEY = "time";
    private static final String ERROR_PREFIX = "com.amazonaws.dynamodb.v20120810#";

    private final Store store;
    private final List<String> tables = new ArrayList<>();

    DynamoDB(String config, Store store) {
        this.store = store;
        JsonElement dataSources = JsonParser.parseString(config).getAsJsonObject().get("dataSources");
        if (dataSources != null && dataSources.isJsonArray()) {
            for (JsonElement dataSource : dataSources.getAsJsonArray()) {
                JsonElement table = dataSource.getAsJsonObject().get("DynamoTableName");
                if (table != null && !table.isJsonNull()) {
                    tables.add(table.getAsString());
                }
            }
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
            String operation = target == null ? "" : target.substring(target.indexOf('.') + 1);
            JsonObject request;
            try (InputStream in = exchange.getRequestBody()) {
                request = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            int status = 200;
            String body;
            try {
                if ("BatchWriteItem".equals(operation)) {
                    body = batchWriteItem(request).toString();
                } else if ("Query".equals(operation)) {
                    body = query(request).toString();
                } else {
                    throw new DynamoException("UnknownOperationException", "Unknown operation " + operation);
                }
            } catch (DynamoException e) {
                status = 400;
                JsonObject error = new JsonObject();
                error.addProperty("__type", ERROR_PREFIX + e.type);
                error.addProperty("message", e.getMessage());
                body = error.toString();
            }
            System.out.println("dynamodb: " + operation + " -> " + status);
            Http.send(exchange, status, "application/x-amz-json-1.0", body);
        } finally {
            exchange.close();
        }
    }

    private JsonObject batchWriteItem(JsonObject request) throws DynamoException {
        synchronized (store) {
            for (Map.Entry<String, JsonElement> entry : request.getAsJsonObject("RequestItems").entrySet()) {
                JsonObject items = table(entry.getKey());
                // Duplicate keys and batches of more than 25 writes are accepted here, the later
                // write winning; DynamoDB rejects both with a ValidationException.
                for (JsonElement write : entry.getValue().getAsJsonArray()) {
                    JsonObject put = write.getAsJsonObject().getAsJsonObject("PutRequest");
                    JsonObject delete = write.getAsJsonObject().getAsJsonObject("DeleteRequest");
                    if (put != null) {
                        JsonObject item = put.getAsJsonObject("Item");
                        items.add(key(item), item);
                    } else if (delete != null) {
                        items.remove(key(delete.getAsJsonObject("Key")));
                    }
                }
                store.save("dynamodb-" + entry.getKey());
            }
        }
        JsonObject result = new JsonObject();
        result.add("UnprocessedItems", new JsonObject());
        return result;
    }

    private JsonObject query(JsonObject request) throws DynamoException {
        String tableName = request.get("TableName").getAsString();
        JsonObject conditions = request.getAsJsonObject("KeyConditions");
        // Any range key condition in KeyConditions is ignored here, and a KeyConditionExpression
        // request fails, while DynamoDB applies the one and accepts the other.
        JsonObject condition = conditions == null ? null : conditions.getAsJsonObject(HASH_KEY);
        if (condition == null || !"EQ".equals(condition.get("ComparisonOperator").getAsString())) {
            throw new DynamoException("ValidationException", "Query condition missed key schema element: " + HASH_KEY);
        }
        JsonElement hash = condition.getAsJsonArray("AttributeValueList").get(0);
        List<JsonObject> matches = new ArrayList<>();
        synchronized (store) {
            for (Map.Entry<String, JsonElement> entry : table(tableName).entrySet()) {
                JsonObject item = entry.getValue().getAsJsonObject();
                // Hash values match as JSON, so {"N":"1"} misses {"N":"1.0"}, unlike DynamoDB,
                // which compares numbers by value.
                if (hash.equals(item.get(HASH_KEY))) {
                    matches.add(item.deepCopy());
                }
            }
        }
        Comparator<JsonObject> byRange = DynamoDB::compareRange;
        if (request.has("ScanIndexForward") && !request.get("ScanIndexForward").getAsBoolean()) {
            byRange = byRange.reversed();
        }
        matches.sort(byRange);
        int from = 0;
        if (request.has("ExclusiveStartKey")) {
            String start = key(request.getAsJsonObject("ExclusiveStartKey"));
            // An ExclusiveStartKey that no item has gives an empty page here; DynamoDB resumes
            // after that key's place in range order.
            while (from < matches.size() && !key(matches.get(from)).equals(start)) {
                from++;
            }
            from++;
        }
        // Pages have no 1 MB cap here, unlike DynamoDB's.
        int limit = request.has("Limit") ? request.get("Limit").getAsInt() : Integer.MAX_VALUE;
        int to = (int) Math.min(matches.size(), (long) Math.min(from, matches.size()) + limit);
        JsonArray items = new JsonArray();
        for (JsonObject item : matches.subList(Math.min(from, matches.size()), to)) {
            items.add(project(item, request));
        }
        JsonObject result = new JsonObject();
        result.add("Items", items);
        result.addProperty("Count", items.size());
        result.addProperty("ScannedCount", items.size());
        if (to < matches.size()) {
            JsonObject last = new JsonObject();
            last.add(HASH_KEY, matches.get(to - 1).get(HASH_KEY));
            last.add(RANGE_KEY, matches.get(to - 1).get(RANGE_KEY));
            result.add("LastEvaluatedKey", last);
        }
        return result;
    }

    /** The item's attributes that the ProjectionExpression names (all without one). */
    private static JsonObject project(JsonObject item, JsonObject request) {
        if (!request.has("ProjectionExpression")) {
            return item;
        }
        JsonObject names = request.getAsJsonObject("ExpressionAttributeNames");
        JsonObject projected = new JsonObject();
        // Nested paths such as a.b or list[0] are not resolved here, as DynamoDB would resolve
        // them.
        for (String name : request.get("ProjectionExpression").getAsString().split(",")) {
            String attribute = name.trim();
            if (names != null && names.has(attribute)) {
                attribute = names.get(attribute).getAsString();
            }
            if (item.has(attribute)) {
                projected.add(attribute, item.get(attribute));
            }
        }
        return projected;
    }

    private JsonObject table(String name) throws DynamoException {
        if (!tables.contains(name)) {
            throw new DynamoException("ResourceNotFoundException", "Requested resource not found: Table: " + name + " not found");
        }
        return store.get("dynamodb-" + name);
    }

    private static String key(JsonObject item) throws DynamoException {
        if (!item.has(HASH_KEY) || !item.has(RANGE_KEY)) {
            throw new DynamoException("ValidationException", "One of the required keys was not given a value");
        }
        return item.get(HASH_KEY) + "|" + item.get(RANGE_KEY);
    }

    /** The order of two items' range keys: numbers by their value, strings as text. */
    private static int compareRange(JsonObject a, JsonObject b) {
        JsonObject first = a.getAsJsonObject(RANGE_KEY);
        JsonObject second = b.getAsJsonObject(RANGE_KEY);
        if (first.has("N") && second.has("N")) {
            return new BigDecimal(first.get("N").getAsString()).compareTo(new BigDecimal(second.get("N").getAsString()));
        }
        // Strings compare by their JSON text here, where DynamoDB orders them by their UTF-8
        // bytes.
        return first.toString().compareTo(second.toString());
    }

    private static final class DynamoException extends Exception {
        private final String type;

        DynamoException(String type, String message) {
            super(message);
            this.type = type;
        }
    }
}
