/*
 * Adds where items, an optional parent record and a flag that turns off relationship filtering to
 * the base query. DataQueryFormatter.formatWhereClauses turns the parent item and the where items
 * into a JSON array, and toJson writes that array inside a "whereClause" object.
 */
package com.solrafen.norranex.database.query;

import com.google.common.collect.Lists;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.database.DatasourceItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataQueryWithWhere extends DataQueryBase implements Serializable {

    private static final long serialVersionUID = 5761709938098779559L;
    private List<WhereItem> whereItems = new ArrayList<>();
    private DatasourceItem parentDataSourceItem;
    private boolean ignoreRelations = false;

    public DataQueryWithWhere() {
    }

    public DataQueryWithWhere(DataQueryWithWhere query) {
        super(query);
        // The copy gets its own list, plus a copy of the parent item made by its copy(), so later
        // edits to the original's list do not reach it; the WhereItem objects themselves are
        // shared.
        whereItems = query.whereItems != null ? Lists.newArrayList(query.whereItems) : null;
        parentDataSourceItem = query.parentDataSourceItem != null ? query.parentDataSourceItem.copy() : null;
    }

    public JSONArray formatWhereClauses() throws JSONException {
        return DataQueryFormatter.formatWhereClauses(this);
    }

    public List<WhereItem> getWhereItems() {
        return whereItems;
    }

    public void setWhereItems(List<WhereItem> whereItems) {
        this.whereItems = whereItems;
    }

    public DatasourceItem getParentDataSourceItem() {
        return parentDataSourceItem;
    }

    public void setParentDataSourceItem(DatasourceItem parentDataSourceItem) {
        this.parentDataSourceItem = parentDataSourceItem;
    }

    @Override
    protected void toJson(JSONObject obj) throws JSONException {
        super.toJson(obj);
        // Where clauses are written only when there is at least one where item, so a relationship
        // filter from the parent item alone is never emitted. The output looks like
        // {"whereClause":{"where":[...]}}.
        if (!getWhereItems().isEmpty()) {
            JSONArray whereClauses = formatWhereClauses();
            if (whereClauses.length() > 0) {
                JSONObject jData = new JSONObject();
                jData.put("where", whereClauses);
                obj.put("whereClause", jData);
            }
        }
    }

    public boolean isIgnoreRelations() {
        return ignoreRelations;
    }

    public void setIgnoreRelations(boolean ignoreRelations) {
        this.ignoreRelations = ignoreRelations;
    }

    @Override
    public String toString() {
        return "DataQueryWithWhere{" +
                "ignoreRelations=" + ignoreRelations +
                ", parentDataSourceItem=" + parentDataSourceItem +
                ", whereItems=" + whereItems +
                "} " + super.toString();
    }
}
