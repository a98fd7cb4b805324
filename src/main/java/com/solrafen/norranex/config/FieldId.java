/*
 * Holds a field reference in one of two forms: a single ID string, or a set of IDs keyed by data
 * source ID parsed from a JSON array. The factory methods create a fresh instance and fill it
 * through parseSingleId or parseMultiId, and both forms strip angle brackets. Lookups return the
 * per-source ID when one is available and otherwise fall back to the single or first ID. Blank IDs
 * and the "_dontuse_" marker count as unused.
 */
package com.solrafen.norranex.config;

import android.util.SparseArray;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.database.DataField;

import org.apache.commons.lang3.StringUtils;

public class FieldId {
    
    /**
     * Never parsed, so its ID keeps the "_dontuse_" default and isDontUse returns true.
     */
    public static final FieldId EMPTY = new FieldId();
    
    private String fieldId = "_dontuse_";
    
    private boolean isMultiId = false;
    private SparseArray<String> fieldIds;

    public static FieldId parseFromJson(JsonElement jsonElement, String jsonObjectKey) {
        return parseFromJson(jsonElement.getAsJsonObject().get(jsonObjectKey));
    }

    /**
     * A JSON array becomes the multi-ID form; any other element is read as a string.
     */
    public static FieldId parseFromJson(JsonElement fieldIdElement) {
        FieldId fieldId = new FieldId();
        if (fieldIdElement.isJsonArray()) {
            parseMultiId(fieldId, fieldIdElement.getAsJsonArray());
        } else {
            parseSingleId(fieldId, fieldIdElement.getAsString());
        }
        return fieldId;
    }

    public static FieldId fromString(String fieldId) {
        FieldId result = new FieldId();
        parseSingleId(result, fieldId);
        return result;
    }

    public static FieldId fromDataField(DataField dataField) {
        FieldId result = new FieldId();
        parseSingleId(result, dataField.getId());
        return result;
    }

    private static void parseSingleId(FieldId fieldId, String id) {
        fieldId.isMultiId = false;
        fieldId.fieldId = prepareFieldId(id);
    }

    private static void parseMultiId(FieldId fieldId, JsonArray fieldIdsArray) {
        fieldId.isMultiId = true;
        SparseArray<String> result = new SparseArray<>(fieldIdsArray.size());
        for (JsonElement jsonElement : fieldIdsArray) {
            JsonObject object = jsonElement.getAsJsonObject();
            // Each array item must have dsId and fieldId; a repeated dsId keeps the last fieldId.
            result.put(object.get("dsId").getAsInt(), prepareFieldId(object.get("fieldId").getAsString()));
        }
        fieldId.fieldIds = result;
    }

    /**
     * Removes every '<' and '>', so "<Price>" becomes "Price".
     */
    private static String prepareFieldId(String string) {
        return string.replace("<", "").replace(">", "");
    }

    public String getId() {
        // In the multi form this is the value at index 0; SparseArray sorts by key, so that is the
        // ID of the lowest dsId.
        return isMultiId ? getFirstFieldId() : fieldId;
    }

    /**
     * In the multi form a dsId with no entry gives null, and isDontUse(dsId) treats that as
     * unused. With a single ID or a null dsId it falls back to getId().
     */
    public String getId(Integer dsId) {
        if (fieldIds != null && fieldIds.size() > 0 && dsId != null) {
            return fieldIds.get(dsId);
        }
        return getId();
    }

    public boolean isDontUse() {
        return isDontUse(getId());
    }

    public boolean isDontUse(Integer dsId) {
        return isDontUse(getId(dsId));
    }

    private boolean isDontUse(String fieldId) {
        return StringUtils.isBlank(fieldId) || "_dontuse_".equals(fieldId);
    }

    private String getFirstFieldId() {
        return fieldIds.valueAt(0);
    }
}
