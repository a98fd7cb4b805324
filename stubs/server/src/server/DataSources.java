/*
 * Reads each data source's field types, field names, primary-key field and geotracking flag from
 * the config once, in the constructor. It then answers listOperation and packageRequest, both
 * after checking the app id. Each command becomes a JSON object handed to run. run takes a missing
 * operation that has a set clause as an add, and works on the store's per-source document under
 * the store's lock. A packed command that fails becomes its own error entry. Filtering, sorting,
 * grouping and aggregation go to Rows, built on this object as its Source. Owners recorded at add
 * time limit the rows a caller sees.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Part of the stand-in for the app's server: the rows of the data sources of the config it
 * serves, kept per data source id in the data folder's datasource-ID.json, and the commands that
 * read and change them (written from NewNorranexRequestor, database/query/* and
 * JsonResponseParser).
 * <ul>
 * <li>listOperation (appDbId, datasourceId, operation, userId, deviceId, info, ownerId ...):
 * <ul>
 * <li>select (whereClause {"where":[...]}, orderBy {"orderBy":[...]}, start = page index,
 * pageSize, fields {"fields":[...]}, groupBy {"fields":[...]}, aggregations {"column":
 * "SUM(field)"}): {"list":{"total":"N","item":[row, ...]}}, each row's values as text, total
 * counting every match.</li>
 * <li>aggregate (function "NAME(field)" and the select's fields): {"result":{"value":"..."}},
 * "_nodata_" when there is no value; FIRST() and LAST() give the whole row as a select
 * does.</li>
 * <li>add (setClause {"field":"value"}): {"norranex_primary_key":{"value":"KEY"}}; the server
 * numbers the rows 1, 2, ... and sets norranex_userid (the user's unless the set clause has
 * one), norranex_last_update and norranex_is_deleted; a row of a geotracking data source (a
 * tracking session) also gets the caller's deviceId and active "True".</li>
 * <li>update (setClause, whereClause): {"result":{"id":["KEY", ...]}}, the keys of the changed
 * rows; with no whereClause every row changes.</li>
 * <li>delete (whereClause): {"result":{"id":["KEY", ...]}}; with no whereClause no row is
 * deleted.</li>
 * <li>multipleadd (multipart: file, an .xlsx or CSV file whose first row names the fields by id
 * or name; uploadTemplate {"field":"value"} of values for every new row; addType APPEND or
 * OVERWRITE, which first deletes the rows): {"result":{"id":[...]}}. Errors 23 duplicate column,
 * 24 missing columns (every field that the template does not fill), 25 not a spreadsheet, 26 a
 * value that is not a number in a numeric column, each with the columns as message.</li>
 * <li>any other operation is the data source's custom command (setClause: the row's values,
 * inputClause: the form's inputs by control name): the inputs that name fields of the data
 * source are written to the row of the set clause's norranex_primary_key, or added as a new row
 * when there is none; {"result":{"code":0,"needUpdate":true|false}}, or {"result":{"code":-100,
 * "message":...}} when that row is not there.</li>
 * </ul>
 * Set clauses keep only the fields of the data source (and norranex_userid). With an ownerId
 * (the user's company) an operation sees and changes only the rows added with that owner.</li>
 * <li>packageRequest (appDbId, userId, ownerId, commands {"commands":[{id, cmd:"listOperation",
 * datasourceId, operation, ...}]}, each as the query's toJson writes it, an add having no
 * operation): {"ID": the reply of that command, ...}, a failed command's entry being
 * {"error":{"code":N,"message":...}}.</li>
 * </ul>
 * A data source id that the config does not hold is error 37.
 */
class DataSources implements Rows.Source {

    private static final String PRIMARY_KEY = "norranex_primary_key";
    private static final String USER_ID = "norranex_userid";
    private static final String LAST_UPDATE = "norranex_last_update";
    private static final String IS_DELETED = "norranex_is_deleted";

    private final Store store;
    private final String appDbId;
    /**
     * Data source id -> field id -> field type, in config order.
     */
    private final Map<Integer, LinkedHashMap<String, String>> fieldTypes = new HashMap<>();
    /**
     * Data source id -> field id -> field name.
     */
    private final Map<Integer, Map<String, String>> fieldNames = new HashMap<>();
    /**
     * Data source id -> id of its primary key field.
     */
    private final Map<Integer, String> primaryKeys = new HashMap<>();
    /**
     * Ids of the geotracking data sources, whose rows are tracking sessions.
     */
    private final java.util.Set<Integer> geotracking = new java.util.HashSet<>();
    private final Rows rows = new Rows(this);

    DataSources(String config, Store store) {
        this.store = store;
        JsonObject json = JsonParser.parseString(config).getAsJsonObject();
        appDbId = json.get("appDbId").getAsString();
        JsonElement dataSources = json.get("dataSources");
        if (dataSources != null && dataSources.isJsonArray()) {
            for (JsonElement element : dataSources.getAsJsonArray()) {
                JsonObject dataSource = element.getAsJsonObject();
                int id = dataSource.get("id").getAsInt();
                LinkedHashMap<String, String> types = new LinkedHashMap<>();
                Map<String, String> names = new HashMap<>();
                JsonElement fields = dataSource.get("fields");
                if (fields != null && fields.isJsonArray()) {
                    for (JsonElement fieldElement : fields.getAsJsonArray()) {
                        JsonObject field = fieldElement.getAsJsonObject();
                        String fieldId = field.get("Id").getAsString();
                        types.put(fieldId, field.has("FieldType") ? field.get("FieldType").getAsString() : "text");
                        names.put(fieldId, field.has("Name") ? field.get("Name").getAsString() : fieldId);
                        if (field.has("PrimaryKey") && field.get("PrimaryKey").getAsBoolean()) {
                            primaryKeys.put(id, fieldId);
                        }
                    }
                }
                fieldTypes.put(id, types);
                fieldNames.put(id, names);
                if (dataSource.has("type") && "geotracking".equals(dataSource.get("type").getAsString())) {
                    geotracking.add(id);
                }
            }
        }
    }

    void register(Processor processor) {
        processor.register("listOperation", this::listOperation);
        processor.register("packageRequest", this::packageRequest);
    }

    /**
     * Who asks: the user id and the owner (company) id the app sends with every list operation.
     */
    private static class Caller {
        final String userId;
        final String ownerId;
        final String deviceId;

        Caller(Map<String, String> form) {
            userId = form.get("userId");
            deviceId = form.get("deviceId");
            String owner = form.get("ownerId");
            ownerId = owner == null || owner.isEmpty() ? null : owner;
        }
    }

    private String listOperation(Map<String, String> form) throws ApiException {
        checkApp(form);
        Caller caller = new Caller(form);
        if ("multipleadd".equals(form.get("operation"))) {
            return multipleAdd(form, caller).toString();
        }
        JsonObject command = new JsonObject();
        for (Map.Entry<String, String> field : form.entrySet()) {
            command.addProperty(field.getKey(), field.getValue());
        }
        return run(command, caller).toString();
    }

    private String packageRequest(Map<String, String> form) throws ApiException {
        checkApp(form);
        Caller caller = new Caller(form);
        JsonObject packed = object(form.get("commands") == null ? null : new com.google.gson.JsonPrimitive(form.get("commands")), "commands");
        JsonElement commands = packed == null ? null : packed.get("commands");
        if (commands == null || !commands.isJsonArray()) {
            throw new ApiException(Codes.UNKNOWN_ERROR, "commands is missing");
        }
        JsonObject reply = new JsonObject();
        for (JsonElement element : commands.getAsJsonArray()) {
            JsonObject command = element.getAsJsonObject();
            String id = Rows.text(command.get("id"));
            JsonObject result;
            try {
                if (!"listOperation".equals(Rows.text(command.get("cmd")))) {
                    throw new ApiException(Codes.UNKNOWN_ERROR, "Unknown command: " + Rows.text(command.get("cmd")));
                }
                result = run(command, caller);
            } catch (ApiException e) {
                result = JsonParser.parseString(e.toJson()).getAsJsonObject();
            }
            reply.add(id, result);
        }
        return reply.toString();
    }

    private void checkApp(Map<String, String> form) throws ApiException {
        if (!appDbId.equals(form.get("appDbId"))) {
            throw new ApiException(Codes.UNKNOWN_ERROR, "App " + form.get("appDbId") + " is not found");
        }
    }

    /**
     * One list operation, its fields given as JSON (form fields as strings, packed commands as
     * the query's JSON).
     */
    private JsonObject run(JsonObject command, Caller caller) throws ApiException {
        int dataSourceId = dataSourceId(command.get("datasourceId"));
        String operation = Rows.text(command.get("operation"));
        if (operation == null || operation.isEmpty()) {
            if (!command.has("setClause")) {
                throw new ApiException(Codes.DATA_SOURCE_ERROR, "operation is missing");
            }
            operation = "add";
        }
        synchronized (store) {
            switch (operation) {
                case "select":
                    return select(dataSourceId, command, caller);
                case "aggregate":
                    return aggregate(dataSourceId, command, caller);
                case "add":
                    return add(dataSourceId, command, caller);
                case "update":
                    return update(dataSourceId, command, caller);
                case "delete":
                    return delete(dataSourceId, command, caller);
                case "multipleadd":
                    throw new ApiException(Codes.UPLOAD_DATA_INCORRECT_FILE_FORMAT, "multipleadd needs a file");
                default:
                    return customCommand(dataSourceId, operation, command, caller);
            }
        }
    }

    private int dataSourceId(JsonElement element) throws ApiException {
        String text = Rows.text(element);
        try {
            int id = Integer.parseInt(text == null ? "" : text.trim());
            if (fieldTypes.containsKey(id)) {
                return id;
            }
        } catch (NumberFormatException e) {
            // answered below
        }
        throw new ApiException(Codes.DATA_SOURCE_ERROR, "Data source " + text + " is not found");
    }

    // ---------------------------------------------------------------- select and aggregate

    private List<JsonObject> matching(int dataSourceId, JsonObject command, Caller caller) throws ApiException {
        List<JsonObject> visible = visibleRows(dataSourceId, caller);
        JsonObject where = object(command.get("whereClause"), "whereClause");
        JsonElement clauses = where == null ? null : where.get("where");
        List<JsonObject> result = new ArrayList<>(rows.filter(dataSourceId, visible,
                clauses != null && clauses.isJsonArray() ? clauses.getAsJsonArray() : null));
        JsonObject orderBy = object(command.get("orderBy"), "orderBy");
        JsonElement sort = orderBy == null ? null : orderBy.get("orderBy");
        if (sort != null && sort.isJsonArray()) {
            result.sort(rows.sorting(dataSourceId, sort.getAsJsonArray()));
        }
        return result;
    }

    /**
     * The rows after group-by and aggregations, when the command has them.
     */
    private List<JsonObject> grouped(int dataSourceId, List<JsonObject> matching, JsonObject command) throws ApiException {
        JsonObject groupBy = object(command.get("groupBy"), "groupBy");
        JsonObject aggregations = object(command.get("aggregations"), "aggregations");
        if (groupBy == null && aggregations == null) {
            return matching;
        }
        List<String> groupFields = new ArrayList<>();
        JsonElement fields = groupBy == null ? null : groupBy.get("fields");
        if (fields != null && fields.isJsonArray()) {
            for (JsonElement field : fields.getAsJsonArray()) {
                groupFields.add(field.getAsString());
            }
        }
        Map<String, String> aggregates = new LinkedHashMap<>();
        if (aggregations != null) {
            for (Map.Entry<String, JsonElement> entry : aggregations.entrySet()) {
                aggregates.put(entry.getKey(), Rows.text(entry.getValue()));
            }
        }
        return rows.group(dataSourceId, matching, groupFields, aggregates);
    }

    private JsonObject select(int dataSourceId, JsonObject command, Caller caller) throws ApiException {
        List<JsonObject> matching = matching(dataSourceId, command, caller);
        List<JsonObject> result = grouped(dataSourceId, matching, command);
        JsonObject fields = object(command.get("fields"), "fields");
        JsonElement selectFields = fields == null || result != matching ? null : fields.get("fields");
        JsonArray items = new JsonArray();
        for (JsonObject row : page(result, command)) {
            items.add(reply(dataSourceId, row, selectFields));
        }
        return list(result.size(), items);
    }

    private JsonObject aggregate(int dataSourceId, JsonObject command, Caller caller) throws ApiException {
        Rows.Aggregate function = Rows.Aggregate.parse(Rows.text(command.get("function")));
        List<JsonObject> grouped = grouped(dataSourceId, matching(dataSourceId, command, caller), command);
        Object value = rows.aggregate(dataSourceId, grouped, function);
        if (value instanceof JsonObject) {
            JsonArray items = new JsonArray();
            items.add(reply(dataSourceId, (JsonObject) value, null));
            return list(1, items);
        }
        JsonObject result = new JsonObject();
        result.addProperty("value", value == null ? "_nodata_" : (String) value);
        JsonObject reply = new JsonObject();
        reply.add("result", result);
        return reply;
    }

    private static List<JsonObject> page(List<JsonObject> rows, JsonObject command) {
        String startText = Rows.text(command.get("start"));
        String sizeText = Rows.text(command.get("pageSize"));
        long pageSize = sizeText == null || sizeText.isEmpty() ? Integer.MAX_VALUE : Math.max(0, Long.parseLong(sizeText.trim()));
        long start = startText == null || startText.isEmpty() ? 0 : Math.max(0, Long.parseLong(startText.trim()));
        long from = Math.min(rows.size(), start * pageSize);
        long to = Math.min(rows.size(), from + pageSize);
        return rows.subList((int) from, (int) to);
    }

    private static JsonObject list(int total, JsonArray items) {
        JsonObject list = new JsonObject();
        list.addProperty("total", String.valueOf(total));
        list.add("item", items);
        JsonObject reply = new JsonObject();
        reply.add("list", list);
        return reply;
    }

    /**
     * A stored row as the app reads it: every value as text, only the asked fields (and the
     * primary key) when fields are given.
     */
    private static JsonObject reply(int dataSourceId, JsonObject row, JsonElement selectFields) {
        JsonObject item = new JsonObject();
        for (Map.Entry<String, JsonElement> value : row.entrySet()) {
            if (selectFields != null && selectFields.isJsonArray() && !value.getKey().equals(PRIMARY_KEY)
                    && !selectFields.getAsJsonArray().contains(new com.google.gson.JsonPrimitive(value.getKey()))) {
                continue;
            }
            item.addProperty(value.getKey(), value.getValue().isJsonNull() ? "" : value.getValue().getAsString());
        }
        return item;
    }

    // ---------------------------------------------------------------- changes

    private JsonObject add(int dataSourceId, JsonObject command, Caller caller) throws ApiException {
        JsonObject setClause = object(command.get("setClause"), "setClause");
        String key = addRow(dataSourceId, setClause == null ? new JsonObject() : setClause, caller);
        save(dataSourceId);
        JsonObject value = new JsonObject();
        value.addProperty("value", key);
        JsonObject reply = new JsonObject();
        reply.add(PRIMARY_KEY, value);
        return reply;
    }

    private String addRow(int dataSourceId, JsonObject values, Caller caller) {
        JsonObject document = document(dataSourceId);
        long key = document.has("nextKey") ? document.get("nextKey").getAsLong() : 1;
        document.addProperty("nextKey", key + 1);
        JsonObject row = new JsonObject();
        row.addProperty(PRIMARY_KEY, String.valueOf(key));
        String primaryKeyField = primaryKeys.get(dataSourceId);
        if (primaryKeyField != null && !primaryKeyField.equals(PRIMARY_KEY)) {
            row.addProperty(primaryKeyField, String.valueOf(key));
        }
        for (String field : fieldTypes.get(dataSourceId).keySet()) {
            if (!isSystemField(dataSourceId, field) && values.has(field)) {
                row.addProperty(field, stored(values.get(field)));
            }
        }
        String userId = values.has(USER_ID) ? stored(values.get(USER_ID)) : caller.userId;
        row.addProperty(USER_ID, userId == null ? "" : userId);
        if (geotracking.contains(dataSourceId)) {
            // A tracking session is the device's that opened it, active until the app closes it.
            row.addProperty("deviceId", caller.deviceId == null ? "" : caller.deviceId);
            row.addProperty("active", "True");
        }
        row.addProperty(LAST_UPDATE, now());
        row.addProperty(IS_DELETED, "False");
        document.getAsJsonArray("rows").add(row);
        if (caller.ownerId != null) {
            document.getAsJsonObject("owners").addProperty(String.valueOf(key), caller.ownerId);
        }
        return String.valueOf(key);
    }

    private JsonObject update(int dataSourceId, JsonObject command, Caller caller) throws ApiException {
        JsonObject setClause = object(command.get("setClause"), "setClause");
        JsonArray keys = new JsonArray();
        for (JsonObject row : matching(dataSourceId, command, caller)) {
            setValues(dataSourceId, row, setClause == null ? new JsonObject() : setClause);
            keys.add(Rows.value(row, PRIMARY_KEY));
        }
        save(dataSourceId);
        return ids(keys);
    }

    private void setValues(int dataSourceId, JsonObject row, JsonObject values) {
        for (Map.Entry<String, JsonElement> value : values.entrySet()) {
            String field = value.getKey();
            if ((fieldTypes.get(dataSourceId).containsKey(field) && !isSystemField(dataSourceId, field)) || field.equals(USER_ID)) {
                row.addProperty(field, stored(value.getValue()));
            }
        }
        row.addProperty(LAST_UPDATE, now());
    }

    private JsonObject delete(int dataSourceId, JsonObject command, Caller caller) throws ApiException {
        JsonArray keys = new JsonArray();
        if (command.has("whereClause")) {
            List<JsonObject> doomed = matching(dataSourceId, command, caller);
            for (JsonObject row : doomed) {
                keys.add(Rows.value(row, PRIMARY_KEY));
            }
            removeRows(dataSourceId, doomed);
            save(dataSourceId);
        }
        return ids(keys);
    }

    private void removeRows(int dataSourceId, List<JsonObject> doomed) {
        JsonObject document = document(dataSourceId);
        JsonArray kept = new JsonArray();
        for (JsonElement row : document.getAsJsonArray("rows")) {
            if (!doomed.contains(row.getAsJsonObject())) {
                kept.add(row);
            }
        }
        for (JsonObject row : doomed) {
            document.getAsJsonObject("owners").remove(Rows.value(row, PRIMARY_KEY));
        }
        document.add("rows", kept);
    }

    private JsonObject customCommand(int dataSourceId, String operation, JsonObject command, Caller caller) throws ApiException {
        JsonObject setClause = object(command.get("setClause"), "setClause");
        JsonObject inputClause = object(command.get("inputClause"), "inputClause");
        JsonObject inputs = new JsonObject();
        if (inputClause != null) {
            for (Map.Entry<String, JsonElement> input : inputClause.entrySet()) {
                if (fieldTypes.get(dataSourceId).containsKey(input.getKey()) && !isSystemField(dataSourceId, input.getKey())) {
                    inputs.add(input.getKey(), input.getValue());
                }
            }
        }
        String key = setClause == null ? null : Rows.text(setClause.get(PRIMARY_KEY));
        JsonObject result = new JsonObject();
        if (key == null || key.isEmpty()) {
            if (inputs.size() > 0) {
                addRow(dataSourceId, inputs, caller);
                save(dataSourceId);
            }
            result.addProperty("code", 0);
            result.addProperty("needUpdate", inputs.size() > 0);
        } else {
            JsonObject row = null;
            for (JsonObject visible : visibleRows(dataSourceId, caller)) {
                if (key.equals(Rows.value(visible, PRIMARY_KEY))) {
                    row = visible;
                }
            }
            if (row == null) {
                result.addProperty("code", Codes.CUSTOM_COMMAND_ERROR);
                result.addProperty("message", "Command " + operation + ": row " + key + " is not found");
            } else {
                if (inputs.size() > 0) {
                    setValues(dataSourceId, row, inputs);
                    save(dataSourceId);
                }
                result.addProperty("code", 0);
                result.addProperty("needUpdate", inputs.size() > 0);
            }
        }
        System.out.println("listOperation: custom command " + operation + " on data source " + dataSourceId);
        JsonObject reply = new JsonObject();
        reply.add("result", result);
        return reply;
    }

    // ---------------------------------------------------------------- multipleadd

    private JsonObject multipleAdd(Map<String, String> form, Caller caller) throws ApiException {
        int dataSourceId = dataSourceId(new com.google.gson.JsonPrimitive(form.get("datasourceId") == null ? "" : form.get("datasourceId")));
        byte[] file = Http.fileBytes(form, "file");
        List<List<String>> cells;
        try {
            cells = file == null ? null : Spreadsheet.read(file, form.get("file.filename"));
        } catch (IOException e) {
            cells = null;
        }
        if (cells == null) {
            throw new ApiException(Codes.UPLOAD_DATA_INCORRECT_FILE_FORMAT, "The file is not a spreadsheet");
        }
        JsonObject template = object(form.get("uploadTemplate") == null ? null : new com.google.gson.JsonPrimitive(form.get("uploadTemplate")), "uploadTemplate");
        if (template == null) {
            template = new JsonObject();
        }
        while (!cells.isEmpty() && isBlank(cells.get(0))) {
            cells.remove(0);
        }
        List<String> header = cells.isEmpty() ? new ArrayList<>() : cells.remove(0);

        // the field of each column, null for a column that names no field
        Map<String, String> types = fieldTypes.get(dataSourceId);
        List<String> columnFields = new ArrayList<>();
        List<String> duplicates = new ArrayList<>();
        for (String column : header) {
            String field = fieldOfColumn(dataSourceId, column.trim());
            if (field != null && columnFields.contains(field)) {
                duplicates.add(column.trim());
            }
            columnFields.add(field);
        }
        if (!duplicates.isEmpty()) {
            throw new ApiException(Codes.UPLOAD_DATA_DUPLICATE_COLUMN, String.join(", ", duplicates));
        }
        List<String> missing = new ArrayList<>();
        for (String field : types.keySet()) {
            if (!isSystemField(dataSourceId, field) && !columnFields.contains(field) && !template.has(field)) {
                missing.add(fieldNames.get(dataSourceId).get(field));
            }
        }
        if (!missing.isEmpty()) {
            throw new ApiException(Codes.UPLOAD_DATA_NO_COLUMN, String.join(", ", missing));
        }

        List<JsonObject> newRows = new ArrayList<>();
        List<String> badColumns = new ArrayList<>();
        for (List<String> line : cells) {
            if (isBlank(line)) {
                continue;
            }
            JsonObject values = new JsonObject();
            for (Map.Entry<String, JsonElement> value : template.entrySet()) {
                values.add(value.getKey(), value.getValue());
            }
            for (int i = 0; i < columnFields.size(); i++) {
                String field = columnFields.get(i);
                if (field == null) {
                    continue;
                }
                String cell = i < line.size() ? line.get(i).trim() : "";
                String type = types.get(field);
                if ("numeric".equals(type) && !cell.isEmpty() && Rows.number(cell) == null) {
                    if (!badColumns.contains(header.get(i).trim())) {
                        badColumns.add(header.get(i).trim());
                    }
                    continue;
                }
                if ("numeric".equals(type) && !cell.isEmpty()) {
                    cell = Rows.format(Rows.number(cell));
                }
                if (Rows.isTime(type) && Rows.number(cell) != null) {
                    cell = excelTime(type, Rows.number(cell));
                }
                values.addProperty(field, cell);
            }
            newRows.add(values);
        }
        if (!badColumns.isEmpty()) {
            throw new ApiException(Codes.UPLOAD_DATA_INCORRECT_COLUMN_FORMAT, String.join(", ", badColumns));
        }

        JsonArray keys = new JsonArray();
        synchronized (store) {
            if ("OVERWRITE".equalsIgnoreCase(form.get("addType"))) {
                removeRows(dataSourceId, visibleRows(dataSourceId, caller));
            }
            for (JsonObject values : newRows) {
                keys.add(addRow(dataSourceId, values, caller));
            }
            save(dataSourceId);
        }
        System.out.println("listOperation: multipleadd of " + keys.size() + " rows to data source " + dataSourceId);
        return ids(keys);
    }

    private String fieldOfColumn(int dataSourceId, String column) {
        if (fieldTypes.get(dataSourceId).containsKey(column)) {
            return column;
        }
        for (Map.Entry<String, String> name : fieldNames.get(dataSourceId).entrySet()) {
            if (name.getValue().equalsIgnoreCase(column)) {
                return name.getKey();
            }
        }
        return null;
    }

    private static boolean isBlank(List<String> line) {
        for (String cell : line) {
            if (!cell.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * An Excel serial day number (days since 1899-12-30) as the app writes that field type in
     * UTC.
     */
    private static String excelTime(String type, BigDecimal serial) {
        long millis = serial.subtract(BigDecimal.valueOf(25569)).multiply(BigDecimal.valueOf(86400000L)).longValue();
        String pattern;
        switch (type) {
            case "date":
                pattern = "yyyy-MM-dd";
                break;
            case "time":
                pattern = "HH:mm:ss";
                break;
            default:
                pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'";
                break;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    // ---------------------------------------------------------------- storage

    private boolean isSystemField(int dataSourceId, String field) {
        return field.equals(PRIMARY_KEY) || field.equals(primaryKeys.get(dataSourceId)) || field.equals(USER_ID)
                || field.equals(LAST_UPDATE) || field.equals(IS_DELETED);
    }

    /**
     * The data source's document: {"nextKey":N,"rows":[...],"owners":{"KEY":"ownerId"}}.
     */
    private JsonObject document(int dataSourceId) {
        JsonObject document = store.get("datasource-" + dataSourceId);
        if (!document.has("rows")) {
            document.add("rows", new JsonArray());
        }
        if (!document.has("owners")) {
            document.add("owners", new JsonObject());
        }
        return document;
    }

    private void save(int dataSourceId) {
        store.save("datasource-" + dataSourceId);
    }

    private List<JsonObject> visibleRows(int dataSourceId, Caller caller) {
        JsonObject document = document(dataSourceId);
        JsonObject owners = document.getAsJsonObject("owners");
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement element : document.getAsJsonArray("rows")) {
            JsonObject row = element.getAsJsonObject();
            if (caller.ownerId == null || caller.ownerId.equals(Rows.text(owners.get(Rows.value(row, PRIMARY_KEY))))) {
                result.add(row);
            }
        }
        return result;
    }

    @Override
    public List<JsonObject> rows(int dataSourceId) throws ApiException {
        if (!fieldTypes.containsKey(dataSourceId)) {
            throw new ApiException(Codes.DATA_SOURCE_ERROR, "Data source " + dataSourceId + " is not found");
        }
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement row : document(dataSourceId).getAsJsonArray("rows")) {
            result.add(row.getAsJsonObject());
        }
        return result;
    }

    @Override
    public String fieldType(int dataSourceId, String fieldId) {
        if (PRIMARY_KEY.equals(fieldId)) {
            return "numeric";
        }
        Map<String, String> types = fieldTypes.get(dataSourceId);
        String type = types == null ? null : types.get(fieldId);
        return type == null ? "text" : type;
    }

    private static JsonObject ids(JsonArray keys) {
        JsonObject result = new JsonObject();
        result.add("id", keys);
        JsonObject reply = new JsonObject();
        reply.add("result", result);
        return reply;
    }

    /**
     * A JSON object given as an object or as its text, null when absent or empty.
     */
    private static JsonObject object(JsonElement element, String name) throws ApiException {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        String text = element.getAsString();
        if (text.trim().isEmpty()) {
            return null;
        }
        try {
            JsonElement parsed = JsonParser.parseString(text);
            if (parsed.isJsonObject()) {
                return parsed.getAsJsonObject();
            }
        } catch (JsonSyntaxException e) {
            // answered below
        }
        throw new ApiException(Codes.DATA_SOURCE_ERROR, name + " is not a JSON object");
    }

    private static String stored(JsonElement value) {
        String text = Rows.text(value);
        return text == null ? "" : text;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
