/*
 * Builds a query that inserts one record: a data source id plus a map of field ids to string
 * values. The map is written to JSON as a "setClause" object next to the inherited "datasourceId"
 * key. The map is transient and serialized by hand as a HashMap, so Java serialization does not
 * depend on the runtime type of the caller's map.
 */
package com.solrafen.norranex.database.query;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDataQuery extends DataQueryBase {

    private static final long serialVersionUID = 6839016474159726651L;
    // written and read by hand as a HashMap copy
    private transient Map<String, String> values;

    /**
     * Writes the base fields first, then a HashMap copy of the values; readObject must read them
     * back in the same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        Map<String, String> temp = new HashMap<>();
        temp.putAll(values);
        out.writeObject(temp);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        Map<String, String> temp = (HashMap) in.readObject();
        // Restores into a fresh HashMap, so after deserialization the field always holds a
        // HashMap.
        values = new HashMap<>();
        values.putAll(temp);
    }

    public static AddDataQuery create(int dataSourceId, Map<String, String> values) {
        AddDataQuery query = new AddDataQuery();
        query.setDataSourceId(dataSourceId);
        query.setValues(values);
        return query;
    }

    public AddDataQuery(AddDataQuery query) {
        super(query);
        // Shares the source query's map instance rather than copying it, so changes made through
        // one query show in the other.
        values = query.values;
    }

    public AddDataQuery() {
    }

    private JSONObject getSetClause() throws JSONException {
        JSONObject clause = new JSONObject();
        for (Map.Entry<String, String> entry : getValues().entrySet()) {
            clause.put(entry.getKey(), entry.getValue());
        }
        return clause;
    }

    @Override
    protected void toJson(JSONObject obj) throws JSONException {
        super.toJson(obj);
        obj.put("setClause", getSetClause());
    }

    public Map<String, String> getValues() {
        return values;
    }

    public void setValues(Map<String, String> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return "AddDataQuery{" +
                       "values=" + (values != null ? values.toString() : "null") +
                       "} " + super.toString();
    }
}
