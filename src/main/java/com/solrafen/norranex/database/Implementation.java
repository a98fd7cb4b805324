/*
 * Package-private contract that each storage backend fulfils. Most row operations come in two
 * forms: one takes a data source id with a key or a value map, and the other takes a ready query
 * object. Every method declares IOException for storage that fails.
 */
package com.solrafen.norranex.database;

import com.solrafen.norranex.database.query.AddDataQuery;
import com.solrafen.norranex.database.query.DataQueryBase;
import com.solrafen.norranex.database.query.DataSourceAddResult;
import com.solrafen.norranex.database.query.DataSourcePackedRequestResult;
import com.solrafen.norranex.database.query.DataSourceRemoveResult;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.DataSourceUpdateResult;
import com.solrafen.norranex.database.query.RemoveDataQuery;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.database.query.UpdateDataQuery;

import java.io.IOException;
import java.util.Map;

/**
 * One way of storing data-source rows (local SQLite, shadow copy, app server, offline queue,
 * DynamoDB); DataSourceManager picks one per call.
 */
interface Implementation {

    DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException;

    DataSourceAddResult add(AddDataQuery query) throws IOException;

    /**
     * primaryKey picks the single row to remove.
     */
    DataSourceRemoveResult remove(int dataSourceId, String primaryKey) throws IOException;

    DataSourceRemoveResult remove(RemoveDataQuery query) throws IOException;

    /**
     * Removes every row of the child data source whose childIdField holds parentPrimaryKey.
     */
    DataSourceRemoveResult removeAll(int dataSourceId, String childIdField, String parentPrimaryKey) throws IOException;

    /**
     * Select exists only in the query form.
     */
    DataSourceSelectResult select(SelectDataQuery query) throws IOException;

    /**
     * dataSourceId is a boxed Integer here, unlike the int of the other methods, so null compiles
     * as an argument.
     */
    DataSourceUpdateResult update(Integer dataSourceId, String primaryKey, Map<String, String> values) throws IOException;

    DataSourceUpdateResult update(UpdateDataQuery query) throws IOException;

    /**
     * Runs every query of the map; results are keyed by the same ids.
     */
    DataSourcePackedRequestResult packedRequest(Map<String, DataQueryBase> queries) throws IOException;
}
