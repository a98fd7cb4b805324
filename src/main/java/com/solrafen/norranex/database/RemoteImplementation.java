/*
 * Serves data-source reads and writes through the network requestor while keeping two local layers
 * in step: an in-memory select cache and a local copy held by a LocalImplementation. Single-row
 * writes go to the server first. Only after the requestor returns does the code drop every cached
 * select for that data source and mirror the change into the local copy, so a rejected request
 * leaves both layers as they were. Selects read the cache when the query allows it. Otherwise they
 * fetch remotely and fill the cache, the local copy and the stored row totals. Packed requests
 * only clear the cache.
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
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.exceptions.NorranexClientException;
import com.solrafen.norranex.utils.DataSourceEnums;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import timber.log.Timber;

class RemoteImplementation implements Implementation {

    /**
     * Obtained once from NewNorranexRequestor.getSharedInstance() in the constructor; every server
     * call in this class goes through it.
     */
    private NewNorranexRequestor requestor;
    private final DataSourceCache cache;
    /**
     * Holds the total row count the server reported per data source id, written by plain
     * successful selects.
     */
    private final DataSourceRowCountStorage totalRowsStorage;
    /**
     * Local copy of data-source rows; successful remote single writes and plain successful selects
     * are mirrored into it.
     */
    private LocalImplementation cachedImplementation;


    RemoteImplementation(LocalImplementation localImplementation,
                         DataSourceCache cache,
                         DataSourceRowCountStorage totalRowsStorage) {
        this.cache = cache;
        this.totalRowsStorage = totalRowsStorage;
        this.requestor = NewNorranexRequestor.getSharedInstance();
        this.cachedImplementation = localImplementation;
    }
    
    @Override
    public DataSourceAddResult add(int dataSourceId, Map<String, String> itemValues) throws IOException {
        AddDataQuery query = AddDataQuery.create(dataSourceId, itemValues);
        // Both add overloads share this path, so they get the same ordering and error wrapping.
        return add(query);
    }

    @Override
    public DataSourceAddResult add(AddDataQuery query) throws IOException {

        try {
            DataSourceAddResult result = requestor.dataSourceAdd(query);
            // The whole data source is invalidated, not just matching queries, because any cached
            // select of it may now be missing the new row.
            cache.removeByDataSourceId(query.getDataSourceId());

            // The local row is stored under the primary key the server assigned, so both sides
            // agree on its identity. An SQLException from this local write is wrapped in
            // IOException even though the server already holds the row and the cache is already
            // cleared.
            String pk = result.getNorranexPrimaryKey();
            cachedImplementation.updateOrCreateLocal(query.getDataSourceId(), pk, query.getValues());
            return result;
        } catch (SQLException | NorranexClientException e) {
            Timber.e(e);
            throw new IOException(e);
        }
    }

    @Override
    public DataSourceRemoveResult remove(int dataSourceId, String primaryKey) throws IOException {
        RemoveDataQuery query = RemoveDataQuery.create(dataSourceId, primaryKey);

        try {
            DataSourceRemoveResult result = requestor.dataSourceRemove(query);
            cache.removeByDataSourceId(dataSourceId);
            // The local delete runs after the server call, so a remove the server rejects leaves
            // the row in the local copy.
            cachedImplementation.remove(dataSourceId, primaryKey);
            return result;
        } catch (IllegalArgumentException | NorranexClientException e) {
            throw new IOException(e);
        }
    }

    @Override
    public DataSourceRemoveResult remove(RemoveDataQuery query) throws IOException {
        try {
            DataSourceRemoveResult result = requestor.dataSourceRemove(query);
            cache.removeByDataSourceId(query.getDataSourceId());
            cachedImplementation.remove(query);
            return result;
        } catch (IllegalArgumentException | NorranexClientException e) {
            throw new IOException(e);
        }
    }

    @Override
    public DataSourceRemoveResult removeAll(int dataSourceId, String childIdField, String parentPrimaryKey) throws IOException {
        // The server gets a query built from the same three arguments that the local removeAll
        // receives afterwards.
        final RemoveDataQuery query = RemoveDataQuery.createForChildren(dataSourceId, childIdField, parentPrimaryKey);

        try {
            final DataSourceRemoveResult result = requestor.dataSourceRemove(query);
            cache.removeByDataSourceId(dataSourceId);
            cachedImplementation.removeAll(dataSourceId, childIdField, parentPrimaryKey);
            return result;
        } catch (IllegalArgumentException | NorranexClientException e) {
            throw new IOException(e);
        }

    }

    private void putToShadowCopy(DataSourceSelectResult result) throws IOException {
        cachedImplementation.putToShadowCopy(result);
    }

    @Override
    public DataSourceSelectResult select(SelectDataQuery query) throws IOException {
        DataSourceSelectResult result = null;

        // When the query forbids cached reads the lookup is skipped and the server is asked, but a
        // successful fresh result is still cached below.
        if (query.isAllowSelectFromCache()) {
            result = cache.get(query);
        }

        if (result == null) {
            try {
                result = requestor.dataSourceSelect(query);
                
                // Unsuccessful results are returned to the caller without being cached, copied
                // locally or counted.
                if (result.isSuccess()) {
                    
                    cache.put(query, result);
                    // only plain (non-aggregate) selects go to the shadow copy and row count storage
                    if (query.getAggregateFunction().getFunctionType() == DataSourceEnums.AggregateFunctionType.NONE) {
                        putToShadowCopy(result);
                        // Records the server's total for this data source, e.g. a select on data
                        // source 7 reporting total 250 stores 250 under id 7.
                        totalRowsStorage.datasourceTotalCount().put(query.getDataSourceId(), result.getTotal());
                    }
                }
            } catch (IllegalArgumentException | NorranexClientException e) {
                Timber.e(e);
                throw new IOException(e);
            }
        }

        return result;
    }

    @Override
    public DataSourceUpdateResult update(Integer dataSourceId, String primaryKey, Map<String, String> itemValues) throws IOException {
        return update(UpdateDataQuery.create(dataSourceId, primaryKey, itemValues));
    }

    @Override
    public DataSourceUpdateResult update(UpdateDataQuery query) throws IOException {
            // An IOException from the requestor or the local update is logged and wrapped in a
            // further IOException, like the client errors.
            try {
                DataSourceUpdateResult result = requestor.dataSourceUpdate(query);
                cache.removeByDataSourceId(query.getDataSourceId());

                cachedImplementation.update(query);
                return result;
            } catch (IOException | NorranexClientException e) {
                Timber.e(e, "on update shadow");
                throw new IOException(e);
            }
    }

    @Override
    public DataSourcePackedRequestResult packedRequest(Map<String, DataQueryBase> set) throws IOException {
        // Packed requests bypass the local copy completely; cached selects are cleared for every
        // data source they change.
        DataSourcePackedRequestResult result = requestor.dataSourcePackedRequest(set, null);
        // Select queries in the set are skipped here, so their results neither fill the cache nor
        // reach the local copy.
        for (DataQueryBase query : set.values()) {
            if (query instanceof AddDataQuery) {
                cache.removeByDataSourceId(query.getDataSourceId());
            } else if (query instanceof UpdateDataQuery) {
                cache.removeByDataSourceId(query.getDataSourceId());
            } else if (query instanceof RemoveDataQuery) {
                cache.removeByDataSourceId(query.getDataSourceId());
            }
        }
        return result;
    }

    /**
     * Empties only the in-memory select cache; rows in the local copy and the stored totals
     * remain.
     */
    public void clearCache() {
        cache.clear();
    }
}
