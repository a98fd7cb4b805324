/*
 * Builds delete queries: each factory resolves a field through the application config and creates
 * EQUALS where items holding the given id values. toJson adds "operation":"delete" to the
 * inherited where-clause output. A delete can target one record by primary key, rows whose named
 * field matches a value, or several values of one field joined with OR.
 */
package com.solrafen.norranex.database.query;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveDataQuery extends DataQueryWithWhere implements Serializable {

    private static final long serialVersionUID = -5900260107617049379L;

    public static RemoveDataQuery createForChildren(int childDataSourceId, String idFieldName, String idFieldValue) {
        RemoveDataQuery query = new RemoveDataQuery();
        query.setDataSourceId(childDataSourceId);
        Config config = NorranexApplication.getConfig();
        DataSource childDataSource = config.getDataSourceById(childDataSourceId);
        DataField idField = childDataSource.getFieldById(idFieldName);
        WhereItem item = new WhereItem(idField);
        // The value is stored under the "single" query variable, which each factory here uses for
        // its equality match.
        item.setQueryVarValue("single", idFieldValue);
        item.setCondition(AdvancedSearchCondition.EQUALS);
        query.setWhereItems(Collections.singletonList(item));
        return query;
    }
    
    public static RemoveDataQuery createForValues(int dataSourceId, String idFieldName, List<String> idFieldValues) {
        RemoveDataQuery query = new RemoveDataQuery();
        query.setDataSourceId(dataSourceId);
        Config config = NorranexApplication.getConfig();
        DataSource dataSource = config.getDataSourceById(dataSourceId);
        List<WhereItem> whereItems = new ArrayList<>();
        // Creates one item per value, each with comparator "OR"; the formatter wraps the list in a
        // brackets object joined with "AND", so rows match any of the values. An empty list gives
        // no where items, so toJson writes no whereClause.
        for (String id : idFieldValues){
            DataField idField = dataSource.getFieldById(idFieldName);
            WhereItem item = new WhereItem(idField);
            item.setQueryVarValue("single", id);
            item.setCondition(AdvancedSearchCondition.EQUALS);
            item.setComparator("OR");
            whereItems.add(item);
        }
        query.setWhereItems(whereItems);
        return query;
    }

    public static RemoveDataQuery create(int datasourceId, String id) {
        RemoveDataQuery query = new RemoveDataQuery();
        query.setDataSourceId(datasourceId);
        Config config = NorranexApplication.getConfig();
        DataSource dataSource = config.getDataSourceById(datasourceId);
        // Matches on the data source's primary key field instead of a named field.
        DataField primaryKeyField = dataSource.getPrimaryKeyField();
        WhereItem item = new WhereItem(primaryKeyField);
        item.setQueryVarValue("single", id);
        item.setCondition(AdvancedSearchCondition.EQUALS);
        query.setWhereItems(Collections.singletonList(item));
        return query;
    }

    /**
     * Copies the where items, parent item and data source id, so a select's filter can be reused
     * as a delete; a select's free-text search becomes part of the where items.
     */
    public RemoveDataQuery(DataQueryWithWhere query) {
        super(query);
        // super has already copied the where list; for a SelectDataQuery that copy is replaced by
        // whatever its getWhereItems returns, and that list is shared, not copied.
        if (query instanceof SelectDataQuery) {
            setWhereItems(query.getWhereItems());
        }
    }

    public RemoveDataQuery() {
    }

    @Override
    protected void toJson(JSONObject obj) throws JSONException {
        super.toJson(obj);
        obj.put("operation", "delete");
    }
}
