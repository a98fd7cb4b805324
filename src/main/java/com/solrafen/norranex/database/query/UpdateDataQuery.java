/*
 * Holds an update request: the new column values plus the where items choosing which rows to
 * change, serialized with operation "update". The two factory methods build the where items either
 * from a record's primary key or from a form's update filter. The values map is transient and goes
 * through custom serialization, written and read as a HashMap after the default fields.
 */
package com.solrafen.norranex.database.query;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.DataSource;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDataQuery extends DataQueryWithWhere implements Serializable {

    private static final long serialVersionUID = 6475776185797961266L;

    /**
     * Written by writeObject and restored by readObject, so it must not be null when the object is
     * serialized.
     */
    private transient Map<String, String> newValues;


    private void writeObject(ObjectOutputStream o) throws IOException {
        o.defaultWriteObject();
        // Copying into a HashMap fixes the serialized map type to the one readObject casts to; a
        // null map makes putAll throw NullPointerException.
        HashMap<String, String> map = new HashMap<String, String>();
        map.putAll(newValues);
        o.writeObject(map);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        // Must read in the same order writeObject wrote: default fields first, then the map.
        HashMap<String, String> map = (HashMap<String, String>) in.readObject();
        newValues = new HashMap<String, String>();
        newValues.putAll(map);
    }

    /**
     * create UpdateDataQuery
     *
     * @param dataSourceId datasource id
     * @param recordId     record id
     * @param newValues    new values
     * @return UpdateDataQuery instance
     */
    public static UpdateDataQuery create(final int dataSourceId,
                                         final String recordId,
                                         final Map<String, String> newValues) {
        UpdateDataQuery query = new UpdateDataQuery();
        query.setDataSourceId(dataSourceId);
        // Looks up the data source in application config to find its primary key field, so the id
        // must name a configured data source.
        DataSource ds = NorranexApplication.getConfig().getDataSourceById(dataSourceId);
        WhereItem item = new WhereItem(ds.getPrimaryKeyField());
        item.setQueryVarValue("single", recordId);
        item.setCondition(AdvancedSearchCondition.EQUALS);
        // singletonList yields a one-element list that cannot be changed, matching only the row
        // whose key equals recordId.
        query.setWhereItems(Collections.singletonList(item));
        query.setNewValues(newValues);
        return query;
    }

    public static UpdateDataQuery create(final int dataSourceId,
                                         final Map<String, String> newValues,
                                         final UniversalForm form) {
        UpdateDataQuery query = new UpdateDataQuery();
        query.setDataSourceId(dataSourceId);
        query.setNewValues(newValues);
        // Where items come from the form's update filter after replaceVariables is called with
        // null.
        query.setWhereItems(form.getUpdateActionServerFilter().replaceVariables(null).whereItems);
        return query;
    }

    public Map<String, String> getNewValues() {
        return newValues;
    }

    public void setNewValues(Map<String, String> newValues) {
        this.newValues = newValues;
    }

    @Override
    protected void toJson(JSONObject json) throws JSONException {
        super.toJson(json);
        json.put("operation", "update");

        // Keys of the map become the SET clause entries, and the object is stored as a string, not
        // as a nested JSON object.
        final JSONObject setClauseObj = new JSONObject(getNewValues());
        json.put("setClause", setClauseObj.toString());
    }
}
