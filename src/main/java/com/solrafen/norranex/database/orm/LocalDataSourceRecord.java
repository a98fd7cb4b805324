/*
 * Maps one stored data-source row of the "data" table, keeping the data source id, user id, an
 * integer key, the last update time and all field values. Field values are kept together as a
 * single JSON text column. String keys given to the setter are stored as their integer hash and
 * read back as decimal text.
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

@DatabaseTable(tableName = "data")
public class LocalDataSourceRecord implements DataSourceRecord {

    @DatabaseField(columnName = "dataSourceId")
    private Integer dataSourceId;
    @Override
    public Integer getDataSourceId() {
        return dataSourceId;
    }
    public void setDataSourceId(Integer dataSourceId) {
        this.dataSourceId = dataSourceId;
    }


    @DatabaseField(columnName = "norranexUserId")
    private Integer norranexUserId;
    @Override
    public Integer getNorranexUserId() {
        return norranexUserId;
    }
    public void setNorranexUserId(Integer norranexUserId) {
        this.norranexUserId = norranexUserId;
    }


    /**
     * Either generated on insert or set from a hashed string, and read back only as text.
     */
    @DatabaseField(columnName = "norranexPrimaryKey", generatedId = true)
    private Integer norranexPrimaryKey;

    @Override
    public String getNorranexPrimaryKey() {
        // Returns null until the key has been generated by an insert or set through the setter.
        return norranexPrimaryKey == null ? null : norranexPrimaryKey.toString();
    }
    /**
     * Stores a hash of the string key, so getNorranexPrimaryKey returns the hash as text, not the
     * original string.
     */
    public void setNorranexPrimaryKey(String primaryKey) {
        this.norranexPrimaryKey = DataSourceUtils.hashForStringKey(primaryKey);
    }

    @DatabaseField(columnName = "norranexLastUpdate")
    private Date norranexLastUpdate;

    @Override
    public Date getNorranexLastUpdate() {
        return norranexLastUpdate;
    }
    public void setNorranexLastUpdate(Date norranexLastUpdate) {
        this.norranexLastUpdate = norranexLastUpdate;
    }

    /**
     * Holds the whole field map as one JSON object string, for example {"a":"1"}.
     */
    @DatabaseField(columnName = "fields")
    private String fields;
    @Override
    public void setDataMap(Map<String,String> fields){
        JSONObject jobj =new JSONObject(fields);
        this.fields = jobj.toString();
    }

    @Override
    public Map<String, String> getDataMap(){
        // A null or malformed JSON string is logged, and the result is an empty map, or a partial
        // one if reading stopped partway.
        Map<String, String> map = new HashMap<>();

        try{
            JSONObject jobj =new JSONObject(this.fields);
            Iterator<String> iter = jobj.keys();
            while(iter.hasNext()){
                String key = iter.next();
                // getString turns non-string JSON values into text, so a stored number 5 comes
                // back as "5".
                String value = jobj.getString(key);
                map.put(key ,value);
            }
        } catch(Exception e) {
            Timber.e(e);
        }
        return map;
    }
}
