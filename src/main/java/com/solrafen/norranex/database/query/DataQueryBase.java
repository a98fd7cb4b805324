/*
 * Holds the data source id and the cached-data flag shared by every query, and defines how queries
 * become JSON. The final toJson() creates an empty object and hands it to the protected toJson
 * hook, which subclasses override to add their own keys.
 */
package com.solrafen.norranex.database.query;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DataQueryBase implements Serializable {

    private static final long serialVersionUID = -5932247405806963884L;
    private int dataSourceId;
    /**
     * Starts true and changes only through its setter; it is not written to JSON here.
     */
    private boolean canBePerformedOnCachedData = true;

    public DataQueryBase() {
    }

    public DataQueryBase(DataQueryBase query) {
        dataSourceId = query.dataSourceId;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    /**
     * Overrides should call super first so the "datasourceId" key stays in the output.
     */
    protected void toJson(JSONObject obj) throws JSONException {
        obj.put("datasourceId", getDataSourceId());
    }

    public final JSONObject toJson() throws JSONException {
        final JSONObject result = new JSONObject();
        toJson(result);
        return result;
    }

    public boolean isCanBePerformedOnCachedData() {
        return canBePerformedOnCachedData;
    }

    public void setCanBePerformedOnCachedData(boolean canBePerformedOnCachedData) {
        this.canBePerformedOnCachedData = canBePerformedOnCachedData;
    }

    @Override
    public String toString() {
        return "DataQueryBase{" +
                "dataSourceId=" + dataSourceId +
                ", canBePerformedOnCachedData=" + canBePerformedOnCachedData +
                '}';
    }
}
