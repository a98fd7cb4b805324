/*
 * Maps one row of the ShadowData table: a data-source record identified by its data source id and
 * primary key string. It also holds an owner id, a last update time and the field values as one
 * JSON text column. Setting either key part recomputes the numeric id. The field map is converted
 * to and from JSON on every set and get, so changes to a returned map are not stored until
 * setDataMap runs again.
 */
package com.solrafen.norranex.database.orm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solrafen.norranex.database.DataSourceUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

@DatabaseTable(tableName = "ShadowData")
public class ShadowDataSourceRecord implements DataSourceRecord {

    /**
     * Not generated: recalculateId sets it from a hash of "dataSourceId:norranexPrimaryKey", such
     * as "12:-100", so both setters must run before the record is saved.
     */
    @DatabaseField(id = true)
    private Long id;

    /**
     * Together with dataSourceId it forms a unique pair, so a key may repeat across data sources
     * but not within one.
     */
    @DatabaseField(columnName = "norranexPrimaryKey", uniqueCombo = true)
    private String norranexPrimaryKey;

    @DatabaseField(columnName = "dataSourceId", uniqueCombo = true)
    private Integer dataSourceId;

    @DatabaseField(columnName = "norranexUserId")
    private Integer norranexUserId;

    @DatabaseField(columnName = "norranexLastUpdate")
    private Date norranexLastUpdate;

    @DatabaseField(columnName = "fields")
    private String fields;

    @Override
    public String getNorranexPrimaryKey() {
        return norranexPrimaryKey;
    }

    public void setNorranexPrimaryKey(String norranexPrimaryKey) {
        this.norranexPrimaryKey = norranexPrimaryKey;
        recalculateId();
    }

    @Override
    public Integer getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(Integer dataSourceId) {
        this.dataSourceId = dataSourceId;
        recalculateId();
    }

    @Override
    public Integer getNorranexUserId() {
        return norranexUserId;
    }

    public void setNorranexUserId(Integer norranexUserId) {
        this.norranexUserId = norranexUserId;
    }

    @Override
    public Date getNorranexLastUpdate() {
        return norranexLastUpdate;
    }

    public void setNorranexLastUpdate(Date norranexLastUpdate) {
        this.norranexLastUpdate = norranexLastUpdate;
    }

    @Override
    public void setDataMap(Map<String, String> data) {
        // Each call replaces the whole JSON text, so keys missing from data are dropped.
        fields = new JSONObject(data).toString();
    }

    @Override
    public Map<String, String> getDataMap() {
        Map<String, String> res = new HashMap<>();
        try {
            // If fields was never set or is not valid JSON, the error is logged and the entries
            // read so far are returned, possibly none; getString turns non-string JSON values into
            // text.
            JSONObject json = new JSONObject(fields);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                res.put(key, json.getString(key));
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return res;
    }

    public void recalculateId() {
        // Until both setters have run, the key contains "null", as in "null:-100"; the later
        // setter overwrites the id.
        String key = dataSourceId + ":" + norranexPrimaryKey;
        this.id = (long) DataSourceUtils.hashForStringKey(key);
    }
}
