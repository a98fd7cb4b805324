/*
 * Turns the aggregates object of a group-by select into an ordered map of column name to
 * AggregateFunction, and back again. parseAggregates reads a Gson element and
 * getAggregateFunctions exposes the map itself. toJsonAggregateFunctions writes an org.json object
 * with each function's toString under its column name. Equality and hash code rest on the map
 * alone.
 */
package com.solrafen.norranex.utils;

import com.google.gson.JsonElement;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The aggregates of a group-by select, keyed by result column name and kept in config order. In
 * the config and on the wire they are an object of column name to function, for example
 * {"total": "SUM(amount)"}.
 */
public class Aggregates implements Serializable {

    private static final long serialVersionUID = 5173028194675026412L;

    /**
     * Insertion order follows the entry order of the parsed object, so columns come out in config
     * order.
     */
    private final LinkedHashMap<String, AggregateFunction> aggregateFunctions = new LinkedHashMap<>();

    /**
     * Anything but a JSON object gives no aggregates.
     */
    public static Aggregates parseAggregates(JsonElement element) {
        Aggregates aggregates = new Aggregates();
        if (element != null && element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                // Each key of a parsed object appears once, so no function replaces another here.
                aggregates.aggregateFunctions.put(entry.getKey(),
                        AggregateFunction.fromString(entry.getKey(), entry.getValue().getAsString()));
            }
        }
        return aggregates;
    }

    public Map<String, AggregateFunction> getAggregateFunctions() {
        return aggregateFunctions;
    }

    public JSONObject toJsonAggregateFunctions() throws JSONException {
        JSONObject result = new JSONObject();
        for (Map.Entry<String, AggregateFunction> entry : aggregateFunctions.entrySet()) {
            result.put(entry.getKey(), entry.getValue().toString());
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Aggregates)) return false;
        // Map equality compares entries and not their order, so the same columns listed in another
        // order are equal.
        return aggregateFunctions.equals(((Aggregates) o).aggregateFunctions);
    }

    @Override
    public int hashCode() {
        return aggregateFunctions.hashCode();
    }
}
