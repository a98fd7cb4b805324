/*
 * Describes one column of a data source: its id, display name, type string, flags for sorting,
 * searching, primary key, category, hidden and Dynamo, and optional enum values. parseFromJson
 * builds a field from a JSON object and then runs applyFixes, which forces hidden on for any field
 * whose name is one of the five system field ids. equals and hashCode cover the same nine scalar
 * fields, so two fields are equal when all nine match; enumValues takes no part in either.
 */
package com.solrafen.norranex.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataField implements Serializable {

    public static final String DATAFIELD_TYPE_ADDRESS = "address";
    public static final String DATAFIELD_TYPE_AUDIO = "audio";
    public static final String DATAFIELD_TYPE_BOOLEAN = "boolean";
    public static final String DATAFIELD_TYPE_DATASOURCEITEM = "datasourceitem";
    public static final String DATAFIELD_TYPE_DATE = "date";
    public static final String DATAFIELD_TYPE_DATETIME = "datetime";
    public static final String DATAFIELD_TYPE_ENUM = "enum";
    public static final String DATAFIELD_TYPE_FULL_TIME = "fulltime";
    public static final String DATAFIELD_TYPE_IMAGE = "image";
    public static final String DATAFIELD_TYPE_LOCATION = "location";
    public static final String DATAFIELD_TYPE_NUMERIC = "numeric";
    public static final String DATAFIELD_TYPE_PHOTO_SET = "photoset";
    public static final String DATAFIELD_TYPE_TEXT = "text";
    public static final String DATAFIELD_TYPE_TIME = "time";
    public static final String DATAFIELD_TYPE_VIDEO = "video";

    /**
     * Names of the system columns; applyFixes compares these against a field's name, not its id.
     */
    public static final String NORRANEX_PRIMARY_KEY_FILED_ID = "norranex_primary_key";
    public static final String NORRANEX_IS_DELETED_FILED_ID = "norranex_is_deleted";
    public static final String NORRANEX_LAST_UPDATE_FILED_ID = "norranex_last_update";
    public static final String NORRANEX_USER_ID_FILED_ID = "norranex_userid";
    public static final String NORRANEX_INTERNAL_STATUS_FILED_ID = "norranex_internal_status";

    private static final String[] SYSTEM_FIELDS = new String[]{
            NORRANEX_PRIMARY_KEY_FILED_ID,
            NORRANEX_IS_DELETED_FILED_ID,
            NORRANEX_LAST_UPDATE_FILED_ID,
            NORRANEX_USER_ID_FILED_ID,
            NORRANEX_INTERNAL_STATUS_FILED_ID
    };

    private static final long serialVersionUID = 5448982904311429368L;

    /**
     * Returns a fixed-size list view over SYSTEM_FIELDS in declaration order; calling add or
     * remove on it throws UnsupportedOperationException.
     */
    public static List<String> getSystemFields() {
        return Arrays.asList(SYSTEM_FIELDS);
    }

    /**
     * Name and id start empty and the type starts as text, so a field built with the no-argument
     * constructor has no null in these three unless a setter passes null.
     */
    private String name = "";
    private String id = "";
    private boolean sortable;
    private boolean searchable;
    private boolean primaryKey;
    private boolean categoryField;
    private boolean isHidden;
    private boolean isDynamo;

    private String fieldType = DATAFIELD_TYPE_TEXT;
    private List<String> enumValues;

    public DataField() {
    }

    /**
     * Copies the two strings, the type and all six flags from the given field; enumValues is not
     * carried over, so the copy's list is null.
     */
    public DataField(DataField field) {
        this.name = field.name;
        this.id = field.id;
        this.sortable = field.sortable;
        this.searchable = field.searchable;
        this.primaryKey = field.primaryKey;
        this.categoryField = field.categoryField;
        this.isHidden = field.isHidden;
        this.fieldType = field.fieldType;
        this.isDynamo = field.isDynamo;
    }

    /**
     * The seven keys CategoryField, FieldType, Id, Name, PrimaryKey, Searchable and Sortable are
     * read unconditionally, so if any is missing, get returns null and the call throws
     * NullPointerException. Keys are case-sensitive: isHidden starts lowercase while the others
     * are capitalised.
     */
    public static DataField parseFromJson(JsonObject fieldObject) {
        DataField f = new DataField();
        f.setCategoryField(fieldObject.get("CategoryField").getAsBoolean());
        f.setFieldType(fieldObject.get("FieldType").getAsString());
        f.setId(fieldObject.get("Id").getAsString());
        f.setName(fieldObject.get("Name").getAsString());
        f.setPrimaryKey(fieldObject.get("PrimaryKey").getAsBoolean());
        f.setSearchable(fieldObject.get("Searchable").getAsBoolean());
        f.setSortable(fieldObject.get("Sortable").getAsBoolean());

        // isHidden and Dynamo are optional; when either is absent the field keeps false for it.
        JsonElement isHidden = fieldObject.get("isHidden");
        if (isHidden != null) {
            f.setHidden(isHidden.getAsBoolean());
        }

        if (fieldObject.has("Dynamo")) {
            f.setDynamo(fieldObject.get("Dynamo").getAsBoolean());
        }

        // Must run after isHidden is read, because a system name overrides the JSON. For example,
        // Name norranex_userid with isHidden false still ends up hidden.
        f.applyFixes();

        return f;
    }

    /**
     * Only ever sets hidden to true, never back to false; a name that matches no system field
     * leaves the flag as it was.
     */
    private void applyFixes() {
        for (String sysField : SYSTEM_FIELDS) {
            if (sysField.equals(getName())) {
                setHidden(true);
                break;
            }
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean isDynamo() {
        return isDynamo;
    }

    public void setDynamo(boolean dynamo) {
        isDynamo = dynamo;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    public boolean isSortable() {
        return sortable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setCategoryField(boolean categoryField) {
        this.categoryField = categoryField;
    }

    public boolean isCategoryField() {
        return categoryField;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getFieldType() {
        return fieldType;
    }

    /**
     * String conversions of a DataField yield its name, not its id.
     */
    public String toString() {
        return name;
    }

    public void setHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    public boolean isHidden() {
        return isHidden;
    }

    /**
     * Compares the six boolean flags first, then fieldType, id and name with null-aware checks;
     * enumValues is not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DataField dataField = (DataField) o;

        if (categoryField != dataField.categoryField) {
            return false;
        }
        if (isHidden != dataField.isHidden) {
            return false;
        }
        if (isDynamo != dataField.isDynamo) {
            return false;
        }
        if (primaryKey != dataField.primaryKey) {
            return false;
        }
        if (searchable != dataField.searchable) {
            return false;
        }
        if (sortable != dataField.sortable) {
            return false;
        }
        if (fieldType != null ? !fieldType.equals(dataField.fieldType) : dataField.fieldType != null) {
            return false;
        }
        if (id != null ? !id.equals(dataField.id) : dataField.id != null) {
            return false;
        }
        if (name != null ? !name.equals(dataField.name) : dataField.name != null) {
            return false;
        }

        return true;
    }

    /**
     * Folds in the same nine fields that equals compares, multiplying by 31 at each step, so equal
     * fields give equal hashes. Example: name "a" starts at 97, and an empty id adds 0, giving
     * 31*97 = 3007 before the flags are folded in.
     */
    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (sortable ? 1 : 0);
        result = 31 * result + (searchable ? 1 : 0);
        result = 31 * result + (primaryKey ? 1 : 0);
        result = 31 * result + (categoryField ? 1 : 0);
        result = 31 * result + (isHidden ? 1 : 0);
        result = 31 * result + (isDynamo ? 1 : 0);
        result = 31 * result + (fieldType != null ? fieldType.hashCode() : 0);
        return result;
    }

    public List<String> getEnumValues() {
        return enumValues;
    }

    /**
     * Stores a copy, so later changes to the caller's list do not show here; a null argument
     * throws NullPointerException from the ArrayList constructor.
     */
    public void setEnumValues(List<String> enumValues) {
        this.enumValues = new ArrayList<>(enumValues);
    }
}
