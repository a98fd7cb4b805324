/*
 * Holds the list of fields a query groups by. The list is read from a JSON array of field id
 * strings resolved against a data source, and written back as {"fields":[ids]}. Equality and
 * hashing depend on the field list alone.
 */
package com.solrafen.norranex.database.query;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupByClause implements Serializable {

    private static final String FIELDS_KEY = "fields";
    private static final long serialVersionUID = 8691600223726672832L;

    private List<DataField> fields;

    public static GroupByClause parseGroupBy(JsonElement element, DataSource dataSource) {
        GroupByClause groupByClause = new GroupByClause();
        // A missing or non-array element leaves fields null rather than an empty list.
        if (element != null && element.isJsonArray()) {
            JsonArray fieldIDs = element.getAsJsonArray();
            List<DataField> fields = new ArrayList<>();
            for (int i = 0; i < fieldIDs.size(); i++) {
                // Each field id is read as a string and looked up one at a time, so order and any
                // duplicates are kept.
                fields.add(dataSource.getFieldById(fieldIDs.get(i).getAsString()));
            }
            groupByClause.setFields(fields);
        }
        return groupByClause;
    }

    public JSONObject toJsonGroupBy() throws JSONException {
        JSONObject result = new JSONObject();
        // An empty field list gives an empty JSON object with no "fields" key.
        if (!getFields().isEmpty()) {
            JSONArray groupByArray = new JSONArray();
            for (DataField field : getFields()) {
                groupByArray.put(field.getId());
            }
            result.put(FIELDS_KEY, groupByArray);
        }
        return result;
    }

    public List<DataField> getFields() {
        return fields;
    }

    public void setFields(List<DataField> fields) {
        this.fields = fields;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GroupByClause)) return false;
        GroupByClause that = (GroupByClause) o;
        return fields != null ? fields.equals(that.fields) : that.fields == null;

    }

    @Override
    public int hashCode() {
        // Applies the List.hashCode formula to the fields and adds 31, so equal lists give equal
        // hashes as equals requires. Null fields hash to 31 and an empty list to 32.
        int result = 31;
        if (getFields() != null) {
            int fieldsHash = 1;
            for (DataField field : getFields()) {
                fieldsHash = 31 * fieldsHash + field.hashCode();
            }
            result = 31 + fieldsHash;
        }
        return result;
    }
}
