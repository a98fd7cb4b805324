/*
 * Serves data-source operations without the server. Each write is applied to the local copy first.
 * It is then recorded as a pending query together with the result the local layer produced, and
 * the in-memory select cache for its data source is invalidated. Selects read the cache first and
 * fall back to the local copy. Every result handed back, including those inside a packed request,
 * is flagged with setOnCachedData(true).
 */
package com.solrafen.norranex.database;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.database.orm.PendingQueryHelper;
import com.solrafen.norranex.database.orm.PendingQueryRecord;
import com.solrafen.norranex.database.query.AddDataQuery;
import com.solrafen.norranex.database.query.DataQueryBase;
import com.solrafen.norranex.database.query.DataSourceAddResult;
import com.solrafen.norranex.database.query.DataSourceOperationResult;
import com.solrafen.norranex.database.query.DataSourcePackedRequestResult;
import com.solrafen.norranex.database.query.DataSourceRemoveResult;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.DataSourceUpdateResult;
import com.solrafen.norranex.database.query.RemoveDataQuery;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.database.query.UpdateDataQuery;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import timber.log.Timber;

class RemoteOfflineImplementation implements Implementation {
    private LocalImplementation cachedImplementation;
    private DataSourceCache cache;

    RemoteOfflineImplementation(LocalImplementation localImplementation, DataSourceCache cache) {
        this.cachedImplementation = localImplementation;
        this.cache = cache;
    }

    /**
     * A helper is opened per call and closed in finally, so it is released even when the insert
     * fails. An SQLException is only logged: the calling write still returns its local result with
     * no pending record behind it.
     */
    private void addPendingQuery(DataQueryBase query, DataSourceOperationResult addResult) {
        PendingQueryHelper pendingQueryHelper = PendingQueryHelper.getHelper(NorranexApplication.getContext());
        try {
            pendingQueryHelper.add(new PendingQueryRecord(query, addResult));
        } catch (SQLException e) {
            Timber.e(e, "on add pending query");
        } finally {
            pendingQueryHelper.close();
        }

    }

    @Override
    public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException {
        AddDataQuery cachedQuery = AddDataQuery.create(dataSourceId, values);
        return add(cachedQuery);

    }


    @Override
    public DataSourceAddResult add(AddDataQuery query) throws IOException {
        Timber.i("Add to cached offline local DS " + query.getDataSourceId() + "\n" + query.getValues().toString());

        // The local write comes first because its result is stored with the pending query; if it
        // throws, no pending record is made and the cache is left as is.
        DataSourceAddResult localAddResult = cachedImplementation.add(query);
        addPendingQuery(query, localAddResult);

        localAddResult.setOnCachedData(true);

        // Invalidated after the local write so later selects cannot return a cached result that
        // lacks the new row.
        cache.removeByDataSourceId(query.getDataSourceId());

        return localAddResult;
    }

    @Override
    public DataSourceRemoveResult remove(int dataSourceId, String primaryKey) throws IOException {
        DataSourceRemoveResult cachedRemoveResult = cachedImplementation.remove(dataSourceId, primaryKey);

        // The pending record gets a query rebuilt from the arguments, the same
        // RemoveDataQuery.create call the online remove sends.
        addPendingQuery(RemoveDataQuery.create(dataSourceId, primaryKey), cachedRemoveResult);


        cachedRemoveResult.setOnCachedData(true);
        cache.removeByDataSourceId(dataSourceId);

        return cachedRemoveResult;
    }

    @Override
    public DataSourceRemoveResult remove(RemoveDataQuery query) throws IOException {
        DataSourceRemoveResult cachedRemoveResult = cachedImplementation.remove(query);

        addPendingQuery(query, cachedRemoveResult);


        cachedRemoveResult.setOnCachedData(true);
        cache.removeByDataSourceId(query.getDataSourceId());

        return cachedRemoveResult;
    }

    @Override
    public DataSourceRemoveResult removeAll(int dataSourceId, String childIdField, String parentPrimaryKey) throws IOException {
        DataSourceRemoveResult cachedRemoveResult = cachedImplementation.removeAll(dataSourceId, childIdField, parentPrimaryKey);

        // Rebuilt with createForChildren from the same arguments passed to the local removeAll, so
        // the recorded query matches the local effect.
        addPendingQuery(RemoveDataQuery.createForChildren(dataSourceId, childIdField, parentPrimaryKey), cachedRemoveResult);

        cachedRemoveResult.setOnCachedData(true);
        cache.removeByDataSourceId(dataSourceId);

        return cachedRemoveResult;
    }

    @Override
    public DataSourceSelectResult select(SelectDataQuery query) throws IOException {

        // Unlike the online path, the cache is consulted regardless of isAllowSelectFromCache, and
        // a miss reads the local copy without putting the result into the cache.
        DataSourceSelectResult result = cache.get(query);

        if (result == null) {

            result = cachedImplementation.select(query);
        }

        result.setOnCachedData(true);

        return result;
    }

    @Override
    public DataSourceUpdateResult update(Integer dataSourceId, String primaryKey, Map<String, String> values) throws IOException {
        DataSourceUpdateResult result = cachedImplementation.update(dataSourceId, primaryKey, values);
        // The pending record pairs a freshly built UpdateDataQuery with the local result, after
        // the local update succeeded.
        addPendingQuery(UpdateDataQuery.create(dataSourceId, primaryKey, values), result);

        result.setOnCachedData(true);
        cache.removeByDataSourceId(dataSourceId);
        return result;

    }

    @Override
    public DataSourceUpdateResult update(UpdateDataQuery query) throws IOException {

        DataSourceUpdateResult result = cachedImplementation.update(query);
        addPendingQuery(query, result);

        result.setOnCachedData(true);
        cache.removeByDataSourceId(query.getDataSourceId());
        return result;

    }

    @Override
    public DataSourcePackedRequestResult packedRequest(Map<String, DataQueryBase> set) throws IOException {
        // All queries run against the local copy in one call. The loop then walks the results by
        // key and looks each key up in the submitted map to decide what follows.
        final DataSourcePackedRequestResult localResult = cachedImplementation.packedRequest(set);

        for (Map.Entry<String, DataSourceOperationResult> entry : localResult.getResultsMap().entrySet()) {
            // A result key with no matching query yields null here, which falls through both
            // branches and is only flagged.
            DataQueryBase query = set.get(entry.getKey());
            DataSourceOperationResult operationResult = entry.getValue();

            if ((query instanceof RemoveDataQuery) || (query instanceof UpdateDataQuery) || (query instanceof AddDataQuery)) {
                // modifying queries are stored as pending and invalidate the cache
                addPendingQuery(query, operationResult);
                cache.removeByDataSourceId(query.getDataSourceId());


            } else if (query instanceof SelectDataQuery) {
                SelectDataQuery selectDataQuery = (SelectDataQuery) query;
                // A cached select result replaces the local result in localResult and is marked below.
                DataSourceOperationResult cachedResult = cache.get(selectDataQuery);
                if (cachedResult != null) {
                    operationResult = cachedResult;
                    // The local select has already run above; a cache hit only replaces its
                    // outcome.
                    entry.setValue(cachedResult);

                }
            }

            // Runs for every entry, including a substituted cached result.
            operationResult.setOnCachedData(true);
        }

        return localResult;
    }

    /**
     * Wipes the local copy via clearAll; the in-memory select cache is left as it is.
     */
    public void clearCache() {
        cachedImplementation.clearAll();
    }
}
