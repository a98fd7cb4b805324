/*
 * Models one configured data source: its identity, a Type that decides where its data comes from,
 * a map of DataField entries and optional settings objects for each kind of source. isRemote
 * combines the type with the scope in the common settings. getDataSourceActionsProvider picks the
 * web-service or external-database settings as the provider and falls back to a simple provider
 * for every other type. The fields live in a HashMap, so results built by iterating it follow no
 * fixed order.
 */
package com.solrafen.norranex.database;

import com.solrafen.norranex.database.relationship.Relationship;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class DataSource {

    private String name = "";
    private Type type;
    private String guid = "";
    private String status = "";
    /**
     * Keyed by field id, since getFieldById looks fields up by that key; setFields replaces this
     * map with the caller's map itself rather than copying it.
     */
    private Map<String, DataField> fields = new HashMap<String, DataField>();
    private DataSourceCommonSettings commonSettings;
    private DataSourceWebServiceSettings webSettings;
    private DataSourceExternalDbSettings extDbSettings;
    private int id;
    /**
     * Created once per DataSource and returned for every type except WEB_SERVICE and EXTERNAL_DB.
     */
    private DataSourceActionsProvider defaultActionsProvider = new SimpleDataSourceActionsProvider();
    private List<Relationship> relationships;
    private DataSourceGeotrackingSettings geotrackingSettings;
    private DataSourceGeotrackingDynamoDbSettings geotrackingDynamoDbSettings;

    private List<DataSourceBindingSettings> bindingSettings;

    public enum Scope {
        GLOBAL("global"),
        RUNTIME("runtime"),
        LOCAL("local");

        private final String value;

        Scope(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matches the stored string exactly, case included; an unknown or null value falls back to
         * GLOBAL, so "Local" gives GLOBAL while "local" gives LOCAL.
         */
        public static Scope fromValue(String value) {
            for (Scope scope : values()) {
                if (scope.getValue().equals(value)) {
                    return scope;
                }
            }
            return GLOBAL;
        }
    }

    public enum Type {

        SPREADSHEET("spreadsheet"),
        WEB_SERVICE("webService"),
        EXTERNAL_DB("externalDb"),
        FAVORITES("favorites"),
        GEOTRACKING("geotracking"),
        GEOTRACKING_DYNAMO_DB("dynamoGeo"),
        ;
        private final String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Uses the same exact-match lookup as Scope; unrecognised or null text falls back to
         * SPREADSHEET, while "dynamoGeo" gives GEOTRACKING_DYNAMO_DB.
         */
        public static Type fromValue(String value) {
            for (Type type : values()) {
                if (type.getValue().equals(value)) {
                    return type;
                }
            }
            return SPREADSHEET;
        }

    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getGuid() {
        return guid;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    /**
     * The type must be set first, since a null type throws when equals is called on it.
     */
    public boolean isRemote() {
        if (getType().equals(Type.EXTERNAL_DB)
                || getType().equals(Type.WEB_SERVICE)
                || getType().equals(Type.GEOTRACKING)
                || getType().equals(Type.GEOTRACKING_DYNAMO_DB)) {
            return true;
        }
        // For the remaining types, SPREADSHEET and FAVORITES, the scope decides: RUNTIME and
        // GLOBAL count as remote, LOCAL does not, and a source without common settings is local.
        // For example, FAVORITES with global scope is remote, while SPREADSHEET with local scope
        // is not.
        if (getCommonSettings() != null) {
            Scope scope = getCommonSettings().getScope();
            return Scope.RUNTIME.equals(scope)
                    || Scope.GLOBAL.equals(scope);
        } else {
            return false;
        }
    }

    public void setFields(Map<String, DataField> fields) {
        this.fields = fields;
    }

    public Map<String, DataField> getFields() {
        return fields;
    }

    public void setCommonSettings(DataSourceCommonSettings commonSettings) {
        this.commonSettings = commonSettings;
    }

    public DataSourceCommonSettings getCommonSettings() {
        return commonSettings;
    }

    /**
     * Returns the first primary-key field met while iterating the HashMap, or null if there is
     * none; if several fields are flagged, which one comes back is not fixed.
     */
    public DataField getPrimaryKeyField() {
        for (Map.Entry<String, DataField> field : fields.entrySet()) {
            DataField f = field.getValue();
            if (f.isPrimaryKey()) {
                return f;
            }
        }
        return null;
    }

    /**
     * A miss logs an error through Timber and still returns null, so callers must check the
     * result.
     */
    public DataField getFieldById(String fieldId) {
        DataField field = fields.get(fieldId);
        if (field == null) {
            Timber.e("Can not find field with id = " + fieldId + " in datasource " + getName());
        }
        return field;
    }

    /**
     * Builds a new list on every call, in HashMap iteration order; the local list shadows the
     * fields member, hence this.fields in the loop.
     */
    public ArrayList<DataField> getSearchableFields() {
        ArrayList<DataField> fields = new ArrayList<DataField>();
        for (Map.Entry<String, DataField> field : this.fields.entrySet()) {
            DataField f = field.getValue();
            if (f.isSearchable()) {
                fields.add(f);
            }
        }
        return fields;
    }

    public void setWebSettings(DataSourceWebServiceSettings webSettings) {
        this.webSettings = webSettings;
    }

    public DataSourceWebServiceSettings getWebSettings() {
        return webSettings;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setRelationships(List<Relationship> relationships) {
        this.relationships = relationships;
    }

    public List<Relationship> getRelationships() {
        return relationships;
    }

    public DataSourceExternalDbSettings getExtDbSettings() {
        return extDbSettings;
    }

    public void setExtDbSettings(DataSourceExternalDbSettings extDbSettings) {
        this.extDbSettings = extDbSettings;
    }

    /**
     * Switches on type, so a null type throws NullPointerException. For WEB_SERVICE and
     * EXTERNAL_DB the matching settings object serves as the provider and is null if it was never
     * set; all other types get defaultActionsProvider.
     */
    public DataSourceActionsProvider getDataSourceActionsProvider() {
        switch (type) {
            case WEB_SERVICE:
                return getWebSettings();
            case EXTERNAL_DB:
                return getExtDbSettings();
            default:
                return defaultActionsProvider;
        }
    }

    public DataSourceGeotrackingSettings getGeotrackingSettings() {
        return geotrackingSettings;
    }

    public void setGeotrackingSettings(DataSourceGeotrackingSettings geotrackingSettings) {
        this.geotrackingSettings = geotrackingSettings;
    }

    public DataSourceGeotrackingDynamoDbSettings getGeotrackingDynamoDbSettings() {
        return geotrackingDynamoDbSettings;
    }

    public void setGeotrackingDynamoDbSettings(DataSourceGeotrackingDynamoDbSettings geotrackingDynamoDbSettings) {
        this.geotrackingDynamoDbSettings = geotrackingDynamoDbSettings;
    }

    public List<DataSourceBindingSettings> getBindingSettings() {
        return bindingSettings;
    }

    public void setBindingSettings(List<DataSourceBindingSettings> bindingSettings) {
        this.bindingSettings = bindingSettings;
    }
}
