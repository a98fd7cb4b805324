/*
 * Turns the config's JSON for list controls into sort and search objects.
 * parseServerSortConditions builds SortOption lists. parseServerConditions builds WhereItems
 * through parseWhereItem and request params through parseRequestParams, checking fields and params
 * against the given DataSource. getFlag, getString and stripBrackets normalize the loosely typed
 * config values for all of them. Nothing is cached: each call reads the JSON afresh and returns
 * new objects.
 */
package com.solrafen.norranex.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceWebServiceSettings;
import com.solrafen.norranex.database.ServerRequestParam;
import com.solrafen.norranex.database.SortOption;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

/**
 * Reads the sort and search options that list-like controls carry in the config:
 * <pre>
 * "listSortOptions": {"isAlwaysApply": 1, "sortOptions": [{"fieldId": "name", "sortType": "ASC"}]}
 * "listSearchOptions": {"isEnabled": true, "isAlwaysApply": 1, "searchFilterMode": 1,
 *     "conditions": [{"fieldId": "city", "operator": "=", "value": "&lt;cityInput&gt;",
 *                     "comparator": "AND", "required": 1}],
 *     "requestParams": [{"name": "region", "value": "&lt;regionInput&gt;"}]}
 * </pre>
 * Field ids may be written with or without angle brackets. An operator is the server's
 * ("=", "contains", "&lt;=", ...) or the app's own ("&lt;-&gt;" for a range, whose upper bound
 * is "valueTo"). On a location field the value is the point ("lat,lng", "&lt;user.location&gt;" or
 * a tag) and "distance" the radius. Flags may be true, 1 or "1".
 */
public class ParsingUtils {

    /**
     * Sort options configured for a control; with alwaysApplyServerSortOptions the person using
     * the list cannot choose another sort.
     */
    public static class ServerSortConditions implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Filled in config order; an empty list means no sort is configured.
         */
        public List<SortOption> serverSortOptions = new ArrayList<>();
        public boolean alwaysApplyServerSortOptions = false;
    }

    /**
     * A missing or null element gives empty options.
     */
    public static ServerSortConditions parseServerSortConditions(JsonElement json) {
        ServerSortConditions result = new ServerSortConditions();
        if (json == null || !json.isJsonObject()) {
            return result;
        }
        JsonObject sortObject = json.getAsJsonObject();
        result.alwaysApplyServerSortOptions = getFlag(sortObject, "isAlwaysApply");
        JsonElement sortOptions = sortObject.get("sortOptions");
        if (sortOptions != null && sortOptions.isJsonArray()) {
            for (JsonElement element : sortOptions.getAsJsonArray()) {
                JsonObject sortOptionObject = element.getAsJsonObject();
                SortOption sortOption = new SortOption();
                // Each element must be an object with a fieldId. The brackets are dropped, so
                // "<name>" and "name" give the same field.
                sortOption.setFieldId(stripBrackets(sortOptionObject.get("fieldId").getAsString()));
                // Anything but "DESC" (in any case) sorts ascending.
                JsonElement sortType = sortOptionObject.get("sortType");
                if (sortType != null && SortOption.DESC_SORT_TYPE.equalsIgnoreCase(sortType.getAsString())) {
                    sortOption.setSortType(SortOption.DESC_SORT_TYPE);
                } else {
                    sortOption.setSortType(SortOption.ASC_SORT_TYPE);
                }
                sortOption.setChecked(true);
                result.serverSortOptions.add(sortOption);
            }
        }
        return result;
    }

    /**
     * A missing or null element gives empty conditions. A condition on a field the data source
     * lacks (or with no data source) is left out, since it could not be sent.
     */
    public static ServerSearchConditions parseServerConditions(JsonElement json, DataSource dataSource) {
        ServerSearchConditions result = new ServerSearchConditions();
        if (json == null || !json.isJsonObject()) {
            return result;
        }
        JsonObject searchObject = json.getAsJsonObject();
        result.isAlwaysApply = getFlag(searchObject, "isAlwaysApply");
        JsonElement filterMode = searchObject.get("searchFilterMode");
        // The mode is set only when the key is present; otherwise ServerSearchConditions keeps its
        // own default. The value is read as an int, e.g. 1.
        if (filterMode != null) {
            result.setSearchFilterMode(ServerSearchConditions.SearchFilterMode.fromInt(filterMode.getAsInt()));
        }
        JsonElement conditions = searchObject.get("conditions");
        if (conditions != null && conditions.isJsonArray()) {
            for (JsonElement element : conditions.getAsJsonArray()) {
                // A null from parseWhereItem drops only that condition; the rest keep their order.
                WhereItem whereItem = parseWhereItem(element.getAsJsonObject(), dataSource);
                if (whereItem != null) {
                    result.whereItems.add(whereItem);
                }
            }
        }
        // Params are read even when no condition survives, from the same search object.
        result.requestParams = parseRequestParams(searchObject, dataSource);
        return result;
    }

    /**
     * Reads "requestParams". Whether a param is required is what the data source's web service
     * declares for it; a param it does not declare is optional.
     */
    public static List<ServerRequestParam> parseRequestParams(JsonObject json, DataSource dataSource) {
        List<ServerRequestParam> result = new ArrayList<>();
        JsonElement requestParams = json.get("requestParams");
        if (requestParams == null || !requestParams.isJsonArray()) {
            return result;
        }
        // Stays null when there is no data source or no web settings, which makes every param
        // optional.
        HashMap<String, DataSourceWebServiceSettings.WebServiceRequestParam> declaredParams = null;
        if (dataSource != null && dataSource.getWebSettings() != null) {
            declaredParams = dataSource.getWebSettings().getSelectRequestParams();
        }
        JsonArray paramsArray = requestParams.getAsJsonArray();
        for (JsonElement element : paramsArray) {
            JsonObject paramObject = element.getAsJsonObject();
            String name = paramObject.get("name").getAsString();
            JsonElement valueElement = paramObject.get("value");
            // A missing or JSON-null value becomes an empty string, the same rule getString
            // applies.
            String valueSource = valueElement != null && !valueElement.isJsonNull() ? valueElement.getAsString() : "";
            // For example, if the web service declares "region" as required, {"name":"region"}
            // gives required true; "zone", which is not declared, gives false.
            boolean required = declaredParams != null && declaredParams.containsKey(name) && declaredParams.get(name).required;
            result.add(new ServerRequestParam(name, valueSource, required));
        }
        return result;
    }

    private static WhereItem parseWhereItem(JsonObject conditionObject, DataSource dataSource) {
        String fieldId = stripBrackets(conditionObject.get("fieldId").getAsString());
        // Fields are matched by the bracket-free id, so "<city>" finds the field "city".
        DataField field = dataSource != null ? dataSource.getFieldById(fieldId) : null;
        if (field == null) {
            Timber.e("Search condition on unknown field " + fieldId + " is skipped");
            return null;
        }
        String operator = conditionObject.get("operator").getAsString();
        // The server operator is tried first for this field. When that gives DEFAULT_VALUE, the
        // same text is looked up again with getByOperator, which is how an app operator such as
        // "<->" can reach RANGE.
        AdvancedSearchCondition condition = AdvancedSearchCondition.fromServerOperator(operator, field);
        if (condition == AdvancedSearchCondition.DEFAULT_VALUE) {
            condition = AdvancedSearchCondition.getByOperator(operator);
        }

        HashMap<String, String> queryVars = new HashMap<>();
        String value = getString(conditionObject, "value");
        // Location fields store the point under LOCATION and the radius under DISTANCE, and the
        // operator plays no part in which values are read. Other fields store the value under
        // SINGLE, plus TO only for RANGE.
        if (WhereItem.LOCATION.equals(field.getFieldType())) {
            queryVars.put(WhereItem.LOCATION, value);
            queryVars.put(WhereItem.DISTANCE, getString(conditionObject, "distance"));
        } else {
            queryVars.put(WhereItem.SINGLE, value);
            if (condition == AdvancedSearchCondition.RANGE) {
                queryVars.put(WhereItem.TO, getString(conditionObject, "valueTo"));
            }
        }

        JsonElement comparatorElement = conditionObject.get("comparator");
        // A missing comparator means AND; a given one is upper-cased, so "or" becomes "OR".
        String comparator = comparatorElement != null ? comparatorElement.getAsString().toUpperCase() : WhereItem.COMPARATOR_AND;
        WhereItem whereItem = new WhereItem(field, condition, queryVars, comparator);
        whereItem.setRequired(getFlag(conditionObject, "required"));
        return whereItem;
    }

    /**
     * A missing or null key gives "".
     */
    private static String getString(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && !element.isJsonNull() ? element.getAsString() : "";
    }

    /**
     * True for true, 1 and "1" (or "true"); false for anything else, a missing key included.
     */
    private static boolean getFlag(JsonObject object, String key) {
        JsonElement element = object.get(key);
        // Objects, arrays and JSON null all give false.
        if (element == null || !element.isJsonPrimitive()) {
            return false;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        // Numbers are compared by their text, so 1 is true but 1.0 is not; " 1 " counts as true
        // after trimming.
        String text = primitive.getAsString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    private static String stripBrackets(String fieldId) {
        // Every bracket is removed, not only a surrounding pair, e.g. "a<b>" becomes "ab".
        return fieldId.replace("<", "").replace(">", "");
    }
}
