package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Part of the stand-in for the app's server: the query rules of listOperation on stored rows, as
 * the app encodes them (database/query/DataQueryFormatter, config/WhereItem, AggregateFunction).
 * <ul>
 * <li>where: a list of {fieldId, operator, value, comparator}. An item's comparator (AND, OR)
 * joins it to the next item, and AND binds before OR, as the app's own local WhereClause does.
 * Operators: =, !=, &lt;, &gt;, &lt;=, &gt;= (compared as numbers for numeric fields, as times for
 * date fields, else as text), contains and notContains (ignoring case), "" (no value), brackets
 * (value {"where":[...]}), in (value {dataSourceId, fieldId, where}: the field's value is one of
 * fieldId's values in the rows of dataSourceId that match where). On a location field &lt;= and
 * &gt;= take "lat,lng:miles" and mean within and beyond that distance.</li>
 * <li>orderBy: a list of {fieldId, operator ASC|DESC, location}; a location field sorts by its
 * distance from location.</li>
 * <li>aggregates: "NAME(fieldId)" with NAME one of COUNT, SUM, AVG, MIN, MAX, FIRST, LAST; SUM
 * and AVG skip values that are not numbers, and over no rows COUNT, SUM, AVG, MIN and MAX give 0
 * and FIRST and LAST give nothing.</li>
 * </ul>
 */
class Rows {

    /**
     * Looks up the rows of another data source, for "in".
     */
    interface Source {
        List<JsonObject> rows(int dataSourceId) throws ApiException;

        String fieldType(int dataSourceId, String fieldId);
    }

    private static final double EARTH_RADIUS_MILES = 3958.8;

    private final Source source;

    Rows(Source source) {
        this.source = source;
    }

    static String value(JsonObject row, String fieldId) {
        JsonElement value = row.get(fieldId);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /**
     * The text of a JSON value as the app sends it: a string or number as is, anything else as
     * its JSON text, null for none.
     */
    static String text(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    List<JsonObject> filter(int dataSourceId, List<JsonObject> rows, JsonArray where) throws ApiException {
        if (where == null || where.isEmpty()) {
            return rows;
        }
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject row : rows) {
            if (matches(dataSourceId, row, where)) {
                result.add(row);
            }
        }
        return result;
    }

    boolean matches(int dataSourceId, JsonObject row, JsonArray where) throws ApiException {
        if (where == null || where.isEmpty()) {
            return true;
        }
        boolean result = false;
        boolean group = true;
        for (int i = 0; i < where.size(); i++) {
            JsonObject clause = where.get(i).getAsJsonObject();
            group = matchesClause(dataSourceId, row, clause) && group;
            String comparator = text(clause.get("comparator"));
            if (i == where.size() - 1 || "OR".equalsIgnoreCase(comparator)) {
                result = result || group;
                group = true;
            }
        }
        return result;
    }

    private boolean matchesClause(int dataSourceId, JsonObject row, JsonObject clause) throws ApiException {
        String operator = text(clause.get("operator"));
        operator = operator == null ? "" : operator;
        String fieldId = text(clause.get("fieldId"));
        JsonElement value = clause.get("value");
        switch (operator) {
            case "brackets":
                return matches(dataSourceId, row, where(value));
            case "in":
                return in(row, fieldId, value);
            default:
                String type = source.fieldType(dataSourceId, fieldId);
                return compare(type, value(row, fieldId), operator, text(value));
        }
    }

    private static JsonArray where(JsonElement value) throws ApiException {
        if (value == null || !value.isJsonObject()) {
            throw new ApiException(Codes.DATA_SOURCE_ERROR, "brackets without a where list");
        }
        JsonElement where = value.getAsJsonObject().get("where");
        return where != null && where.isJsonArray() ? where.getAsJsonArray() : new JsonArray();
    }

    private boolean in(JsonObject row, String fieldId, JsonElement value) throws ApiException {
        if (value == null || !value.isJsonObject()) {
            throw new ApiException(Codes.DATA_SOURCE_ERROR, "in without a select");
        }
        JsonObject select = value.getAsJsonObject();
        int otherId = select.get("dataSourceId").getAsInt();
        String otherField = text(select.get("fieldId"));
        JsonElement where = select.get("where");
        Set<String> values = new HashSet<>();
        for (JsonObject other : filter(otherId, source.rows(otherId), where != null && where.isJsonArray() ? where.getAsJsonArray() : null)) {
            values.add(value(other, otherField));
        }
        return values.contains(value(row, fieldId));
    }

    private static boolean compare(String type, String rowValue, String operator, String value) throws ApiException {
        switch (operator) {
            case "":
                return rowValue == null || rowValue.isEmpty() || "null".equals(rowValue);
            case "contains":
                return rowValue != null && value != null && rowValue.toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
            case "notContains":
                return rowValue == null || value == null || !rowValue.toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
            case "=":
            case "!=":
            case "<":
            case ">":
            case "<=":
            case ">=":
                break;
            default:
                throw new ApiException(Codes.DATA_SOURCE_ERROR, "Unknown where operator: " + operator);
        }
        if ("location".equals(type) && value != null && value.contains(":") && (operator.equals("<=") || operator.equals(">="))) {
            double[] point = location(value.substring(0, value.lastIndexOf(':')));
            double[] rowPoint = location(rowValue);
            if (point == null || rowPoint == null) {
                return false;
            }
            double miles = Double.parseDouble(value.substring(value.lastIndexOf(':') + 1).trim());
            double distance = distanceMiles(rowPoint, point);
            return operator.equals("<=") ? distance <= miles : distance >= miles;
        }
        String left = rowValue == null ? "" : rowValue;
        String right = value == null ? "" : value;
        if ("boolean".equals(type)) {
            left = String.valueOf(bool(left));
            right = String.valueOf(bool(right));
        }
        Integer order = order(type, left, right);
        if (order == null) {
            // a number or time that does not parse is only equal to the same text
            switch (operator) {
                case "=":
                    return left.equals(right);
                case "!=":
                    return !left.equals(right);
                default:
                    return false;
            }
        }
        switch (operator) {
            case "=":
                return order == 0;
            case "!=":
                return order != 0;
            case "<":
                return order < 0;
            case ">":
                return order > 0;
            case "<=":
                return order <= 0;
            default:
                return order >= 0;
        }
    }

    /**
     * The order of two values of a field type, null when they can't be compared as that type.
     */
    private static Integer order(String type, String left, String right) {
        if ("numeric".equals(type)) {
            BigDecimal a = number(left);
            BigDecimal b = number(right);
            return a == null || b == null ? null : a.compareTo(b);
        }
        if (isTime(type)) {
            Date a = time(left);
            Date b = time(right);
            if (a != null && b != null) {
                return a.compareTo(b);
            }
            return left.isEmpty() || right.isEmpty() ? null : left.compareTo(right);
        }
        return left.compareTo(right);
    }

    Comparator<JsonObject> sorting(int dataSourceId, JsonArray orderBy) {
        Comparator<JsonObject> comparator = (a, b) -> 0;
        for (JsonElement element : orderBy) {
            JsonObject clause = element.getAsJsonObject();
            String fieldId = text(clause.get("fieldId"));
            boolean descending = "DESC".equalsIgnoreCase(text(clause.get("operator")));
            String type = source.fieldType(dataSourceId, fieldId);
            double[] point = "location".equals(type) ? location(text(clause.get("location"))) : null;
            Comparator<JsonObject> byField = (a, b) -> {
                String left = value(a, fieldId);
                String right = value(b, fieldId);
                boolean leftEmpty = left == null || left.isEmpty();
                boolean rightEmpty = right == null || right.isEmpty();
                if (leftEmpty || rightEmpty) {
                    // empty values come first
                    return Boolean.compare(!leftEmpty, !rightEmpty);
                }
                if (point != null) {
                    double[] l = location(left);
                    double[] r = location(right);
                    if (l != null && r != null) {
                        return Double.compare(distanceMiles(l, point), distanceMiles(r, point));
                    }
                }
                Integer order = order(type, left, right);
                return order != null ? order : left.compareTo(right);
            };
            comparator = comparator.thenComparing(descending ? byField.reversed() : byField);
        }
        return comparator;
    }

    /**
     * One row per distinct value set of the group fields (in the order they first appear), holding
     * those values and each aggregate under its result column.
     */
    List<JsonObject> group(int dataSourceId, List<JsonObject> rows, List<String> groupFields, Map<String, String> aggregates) throws ApiException {
        Map<List<String>, List<JsonObject>> groups = new LinkedHashMap<>();
        for (JsonObject row : rows) {
            List<String> key = new ArrayList<>();
            for (String field : groupFields) {
                key.add(value(row, field));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        if (groupFields.isEmpty() && groups.isEmpty()) {
            // aggregates over no rows still give their one row
            groups.put(new ArrayList<>(), new ArrayList<>());
        }
        List<JsonObject> result = new ArrayList<>();
        for (Map.Entry<List<String>, List<JsonObject>> group : groups.entrySet()) {
            JsonObject row = new JsonObject();
            for (int i = 0; i < groupFields.size(); i++) {
                row.addProperty(groupFields.get(i), group.getKey().get(i));
            }
            for (Map.Entry<String, String> aggregate : aggregates.entrySet()) {
                Aggregate function = Aggregate.parse(aggregate.getValue());
                if (function.field == null && (function.name.equals("FIRST") || function.name.equals("LAST"))) {
                    throw new ApiException(Codes.DATA_SOURCE_ERROR, function.name + " needs a field in a group-by");
                }
                Object value = aggregate(dataSourceId, group.getValue(), function);
                row.addProperty(aggregate.getKey(), value instanceof String ? (String) value : null);
            }
            result.add(row);
        }
        return result;
    }

    /**
     * A text value, a whole row (FIRST or LAST with no field), or null for no data.
     */
    Object aggregate(int dataSourceId, List<JsonObject> rows, Aggregate function) throws ApiException {
        String field = function.field;
        switch (function.name) {
            case "COUNT":
                if (field == null) {
                    return String.valueOf(rows.size());
                }
                int count = 0;
                for (JsonObject row : rows) {
                    String value = value(row, field);
                    if (value != null && !value.isEmpty()) {
                        count++;
                    }
                }
                return String.valueOf(count);
            case "FIRST":
            case "LAST":
                if (rows.isEmpty()) {
                    return null;
                }
                JsonObject row = rows.get(function.name.equals("FIRST") ? 0 : rows.size() - 1);
                return field == null ? row : value(row, field);
            case "SUM":
            case "AVG":
            case "MIN":
            case "MAX":
                if (field == null) {
                    throw new ApiException(Codes.DATA_SOURCE_ERROR, function.name + " needs a field");
                }
                break;
            default:
                throw new ApiException(Codes.DATA_SOURCE_ERROR, "Aggregate function " + function.text + " is not supported");
        }
        String type = source.fieldType(dataSourceId, field);
        if (function.name.equals("MIN") || function.name.equals("MAX")) {
            String best = null;
            for (JsonObject row : rows) {
                String value = value(row, field);
                if (value == null || value.isEmpty()) {
                    continue;
                }
                if (best == null) {
                    best = value;
                    continue;
                }
                Integer order = order(type, value, best);
                int sign = order != null ? order : value.compareTo(best);
                if (function.name.equals("MIN") ? sign < 0 : sign > 0) {
                    best = value;
                }
            }
            if (best != null && "numeric".equals(type) && number(best) != null) {
                best = format(number(best));
            }
            return best == null ? "0" : best;
        }
        BigDecimal sum = BigDecimal.ZERO;
        int count = 0;
        for (JsonObject row : rows) {
            BigDecimal value = number(value(row, field));
            if (value != null) {
                sum = sum.add(value);
                count++;
            }
        }
        if (function.name.equals("SUM")) {
            return format(sum);
        }
        return count == 0 ? "0" : format(sum.divide(BigDecimal.valueOf(count), MathContext.DECIMAL64));
    }

    /**
     * "NAME(fieldId)", "NAME()" or "NAME".
     */
    static class Aggregate {
        final String text;
        final String name;
        final String field;

        private Aggregate(String text, String name, String field) {
            this.text = text;
            this.name = name;
            this.field = field;
        }

        static Aggregate parse(String text) throws ApiException {
            if (text == null || text.trim().isEmpty()) {
                throw new ApiException(Codes.DATA_SOURCE_ERROR, "No aggregate function");
            }
            String value = text.trim();
            String name = value;
            String field = null;
            int open = value.indexOf('(');
            if (open >= 0 && value.endsWith(")")) {
                name = value.substring(0, open).trim();
                field = value.substring(open + 1, value.length() - 1).trim();
            }
            return new Aggregate(value, name.toUpperCase(Locale.ROOT), field == null || field.isEmpty() ? null : field);
        }
    }

    static BigDecimal number(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String format(BigDecimal number) {
        BigDecimal stripped = number.stripTrailingZeros();
        return stripped.signum() == 0 ? "0" : stripped.toPlainString();
    }

    private static boolean bool(String text) {
        return "true".equalsIgnoreCase(text.trim()) || "1".equals(text.trim());
    }

    static boolean isTime(String type) {
        return "date".equals(type) || "datetime".equals(type) || "time".equals(type) || "fulltime".equals(type);
    }

    private static final String[] TIME_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mmX", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
            "HH:mm:ssX", "HH:mm:ss", "HH:mm"};

    /**
     * A date, date-time or time as the app writes them (UTC), null when it does not parse.
     */
    static Date time(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        for (String pattern : TIME_FORMATS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            try {
                java.text.ParsePosition position = new java.text.ParsePosition(0);
                Date date = format.parse(value, position);
                if (date != null && position.getIndex() == value.length()) {
                    return date;
                }
            } catch (RuntimeException e) {
                // try the next pattern
            }
        }
        return null;
    }

    static double[] location(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.split(",");
        if (parts.length < 2) {
            return null;
        }
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static double distanceMiles(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
