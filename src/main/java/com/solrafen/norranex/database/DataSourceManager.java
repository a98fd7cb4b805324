/*
 * Routes add, remove, update, select and packed requests on data sources to one of several backend
 * implementations and tells registered listeners when a change succeeds. The backend is chosen
 * from the configured data source and current connectivity. A single lazily created instance owns
 * two local stores (the normal one and a shadow one) and an online and an offline remote backend;
 * both remote backends write through the shadow store and share one in-memory cache with a
 * one-minute TTL. It also owns a DynamoDB backend for geotracking sources. Most write methods call
 * the chosen backend first and notify listeners only when its result reports success, while the
 * update methods that take or build an UpdateDataQuery do not notify. Listeners are kept per
 * data-source id and are called synchronously under a lock.
 */
package com.solrafen.norranex.database;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.SparseIntArray;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.orm.LocalDataSourceHelper;
import com.solrafen.norranex.database.orm.ShadowDataSourceHelper;
import com.solrafen.norranex.database.query.AddDataQuery;
import com.solrafen.norranex.database.query.DataQueryBase;
import com.solrafen.norranex.database.query.DataSourceAddResult;
import com.solrafen.norranex.database.query.DataSourcePackedRequestResult;
import com.solrafen.norranex.database.query.DataSourceRemoveResult;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.DataSourceUpdateResult;
import com.solrafen.norranex.database.query.PackedDataQuery;
import com.solrafen.norranex.database.query.RemoveDataQuery;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.database.query.UpdateDataQuery;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.utils.Utils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class DataSourceManager implements DataSourceRowCountStorage {
    /**
     * Singleton instance, created on first use by getInstance.
     */
    private static DataSourceManager instance;
    private LocalImplementation localImplementation;
    /**
     * A second LocalImplementation backed by the shadow helper; the online and offline remote
     * backends receive this one, and removeSqlRemoveDataLocally clears data through it.
     */
    private LocalImplementation shadowImplementation;
    private RemoteImplementation remoteImplementation;
    private RemoteOfflineImplementation remoteOfflineImplementation;
    private DynamoDbImplementation dynamoDbImplementation;
    /**
     * Shared by the online and offline remote backends; entries expire after one minute, and
     * clearMemoryCache empties it at once.
     */
    private final DataSourceCacheWithTTL cache;
    /**
     * Row totals keyed by data-source id, exposed through the storage interface this class
     * implements; getDatasourceTotalCount reads 0 for any id that was never set.
     */
    private SparseIntArray datasourceTotalCount;
    @Override
    public SparseIntArray datasourceTotalCount(){
        return datasourceTotalCount;
    }
    /**
     * The linked multimap keeps registration order, so notifyListeners calls listeners in the
     * order they were added; every read and write synchronizes on this map.
     */
    private final Multimap<Integer, DataSourceInvalidateListener> dataSourceInvalidateListeners = LinkedListMultimap.create();

    /**
     * Order matters here: the cache and the shadow implementation must exist before the remote
     * backends, which take them as constructor arguments, and the local and remote backends also
     * receive the manager itself.
     */
    private DataSourceManager() {
        Context context = NorranexApplication.getContext();
        cache = new DataSourceCacheWithTTL(DateUtils.MINUTE_IN_MILLIS);
        localImplementation = new LocalImplementation(this);
        localImplementation.setLocalDataSourceHelper(LocalDataSourceHelper.getHelper(context));
        shadowImplementation = new LocalImplementation(this);
        shadowImplementation.setLocalDataSourceHelper(ShadowDataSourceHelper.getHelper(context));
        remoteOfflineImplementation = new RemoteOfflineImplementation(shadowImplementation, cache);
        dynamoDbImplementation = new DynamoDbImplementation();
        remoteImplementation = new RemoteImplementation(shadowImplementation, cache, this);
        datasourceTotalCount = new SparseIntArray();
    }

    /**
     * Double-checked lazy creation: the outer null test skips the lock once the instance exists,
     * and the inner test stops two threads that both passed the outer test from building two
     * managers.
     */
    public static DataSourceManager getInstance() {
        if(instance == null) {
            synchronized (DataSourceManager.class){
                if (instance == null) {
                    instance = new DataSourceManager();
                }
            }
        }
        return instance;
    }
    public int getDatasourceTotalCount(int dataSourceId) { return datasourceTotalCount.get(dataSourceId,0); }

    /**
     * Always allows the offline remote backend, since it passes true for cached data. On success,
     * listeners get RECORD_ADDED with the new record's Norranex primary key and a read-only view
     * of the values.
     */
    public DataSourceAddResult add(int datasourceId, Map<String, String> values) throws Exception {
        Implementation implementation = getImplementation(datasourceId, true);
        DataSourceAddResult result = implementation.add(datasourceId, values);

        if (result.isSuccess()) {
            notifyListeners(datasourceId, DataSourceInvalidateListener.Reason.RECORD_ADDED, Collections.singletonList(result.getNorranexPrimaryKey()), Collections.unmodifiableMap(values));
        }
        return result;
    }

    /**
     * Same flow as the map-based add, except that the query decides whether the offline backend
     * may be used.
     */
    public DataSourceAddResult add(AddDataQuery query) throws Exception {
        int dataSourceId = query.getDataSourceId();
        Implementation implementation = getImplementation(dataSourceId, query.isCanBePerformedOnCachedData());
        DataSourceAddResult result = implementation.add(query);

        if (result.isSuccess()) {
            notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.RECORD_ADDED, Collections.singletonList(result.getNorranexPrimaryKey()), Collections.unmodifiableMap(query.getValues()));
        }
        return result;
    }


    /**
     * Picks a backend in this order: an unknown id throws IllegalArgumentException, and a remote
     * source of type GEOTRACKING_DYNAMO_DB goes to DynamoDB whatever the network state. Any other
     * remote source goes to the offline backend only when Utils.isConnected() is false and cached
     * data is allowed, and otherwise to the online one; a non-remote source goes to the local
     * store. For example, a remote non-DynamoDB source while offline with
     * canBePerformedOnCachedData false still gets the online backend. The shadow store is never
     * returned here.
     */
    private Implementation getImplementation(int datasourceId, boolean canBePerformedOnCachedData) throws Exception {
        DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(datasourceId);
        if (dataSource != null) {
            Implementation implementation;
            if (dataSource.isRemote()) {
                if (dataSource.getType() == DataSource.Type.GEOTRACKING_DYNAMO_DB){
                    implementation = dynamoDbImplementation;
                }else if (!Utils.isConnected() && canBePerformedOnCachedData) {
                    implementation = remoteOfflineImplementation;
                } else {
                    implementation = remoteImplementation;
                }
            }else {
                implementation = localImplementation;
            }
            return implementation;
        } else {
            throw new IllegalArgumentException("Datasource with id = " + datasourceId + " not found");
        }
    }

    /**
     * Maps the legacy DataSourceType to a backend without consulting the config or connectivity:
     * GLOBAL and RUNTIME share the online remote backend, and a type not listed leaves the result
     * null.
     */
    private Implementation getImplementationForType(DataSourceType type) {
        Implementation impl = null;
        switch (type) {
            case GLOBAL:
            case  RUNTIME:
                impl = remoteImplementation;
                break;
            case SHADOW:
                impl = shadowImplementation;
                break;
            case LOCAL:
                impl = localImplementation;
                break;
        }
        return impl;
    }

    /**
     * Makes this source's listeners refresh by sending RECORD_ADDED with an empty id list and
     * empty data, without touching any backend.
     */
    public void syncDatasourceWithListeners(int datasourceId){
        notifyListeners(datasourceId, DataSourceInvalidateListener.Reason.RECORD_ADDED, new ArrayList<String>(), new HashMap<String, String>());
    }

    /**
     * Lookup and backend exceptions propagate to the caller; on success, listeners get
     * RECORD_DELETED carrying only the given key.
     */
    public DataSourceRemoveResult remove(int datasourceId, String key) throws Exception {
        Implementation implementation = getImplementation(datasourceId, true);
        DataSourceRemoveResult result = implementation.remove(datasourceId, key);

        if (result.isSuccess()) {
            notifyListeners(datasourceId, DataSourceInvalidateListener.Reason.RECORD_DELETED, Collections.singletonList(key), new HashMap<String, String>());
        }

        return result;
    }

    /**
     * Unlike remove, this never throws: any exception is logged and turned into a failed result,
     * in which case no listener is called. On success, listeners receive the keys the backend
     * reports as affected.
     */
    public DataSourceRemoveResult removeSync(RemoveDataQuery query) {
        DataSourceRemoveResult result;
        try {
            int dataSourceId = query.getDataSourceId();
            Implementation implementation = getImplementation(dataSourceId, query.isCanBePerformedOnCachedData());
            result = implementation.remove(query);
            if (result.isSuccess()) {
                notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.RECORD_DELETED, result.getAffectedPrimaryKeys(), new HashMap<String, String>());
            }
        } catch (Exception e) {
            Timber.e(e);
            result = new DataSourceRemoveResult();
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * The backend decides which rows fieldId and condition match; listeners get the affected keys
     * it reports in the result.
     */
    public DataSourceRemoveResult removeAll(int datasourceId, String fieldId, String condition) throws Exception {
        Implementation implementation = getImplementation(datasourceId, true);
        DataSourceRemoveResult result = implementation.removeAll(datasourceId, fieldId, condition);

        if (result.isSuccess()) {
            notifyListeners(datasourceId, DataSourceInvalidateListener.Reason.RECORD_DELETED, result.getAffectedPrimaryKeys(), new HashMap<String, String>());
        }

        return result;
    }

    /**
     * Runs selectSync on an AsyncTask worker and delivers the outcome on the main thread. The
     * background step returns either the result or the caught exception as a plain Object, and
     * onPostExecute tells them apart with instanceof. With a null handler the select still runs
     * and its outcome is dropped.
     */
    public void select(final SelectDataQuery query, final AsyncHandler<DataSourceSelectResult> asyncHandler) {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                Object result = null;
                try {
                    result = selectSync(query);
                } catch (Exception e) {
                    Timber.e(e);
                    result = e;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (asyncHandler != null) {
                    if (result instanceof Exception) {
                        asyncHandler.onError((Exception)result);
                    } else {
                        asyncHandler.onSuccess((DataSourceSelectResult)result);
                    }
                }
            }
        }.execute();
    }

    /**
     * Blocking select on the caller's thread; lookup and backend exceptions propagate.
     */
    public DataSourceSelectResult selectSync(SelectDataQuery query) throws Exception {
        return getImplementation(query.getDataSourceId(), query.isCanBePerformedOnCachedData()).select(query);
    }

    /**
     * Catches every exception into a failed result and notifies no listeners, even when the update
     * succeeds.
     */
    public DataSourceUpdateResult update(UpdateDataQuery query) {
        DataSourceUpdateResult result;
        try {
            result = getImplementation(query.getDataSourceId(), query.isCanBePerformedOnCachedData()).update(query);
        } catch (Exception e) {
            Timber.e(e);
            result = new DataSourceUpdateResult();
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * Bypasses the config and connectivity checks and uses the backend fixed for the given type.
     */
    @Deprecated
    public DataSourceSelectResult selectSync(SelectDataQuery query, DataSourceType type) throws Exception {
        Implementation implementation = getImplementationForType(type);
        return implementation.select(query);
    }

    /**
     * Uses the same type-based lookup, and unlike remove(int, String) it notifies no listeners.
     */
    @Deprecated
    public DataSourceRemoveResult remove(int dataSourceId, String key, DataSourceType type) throws Exception {
        Implementation implementation = getImplementationForType(type);
        return implementation.remove(dataSourceId, key);
    }

    /**
     * Builds an UpdateDataQuery from the form and parameter values and sends it with cached data
     * allowed; no listeners are notified.
     */
    public DataSourceUpdateResult update(final Integer dataSourceId, final UniversalForm form, Map<String, String> parameterValues) throws Exception {
        final UpdateDataQuery query = UpdateDataQuery.create(dataSourceId, parameterValues, form);
        Implementation implementation = getImplementation(dataSourceId, true);
        return implementation.update(query);
    }

    /**
     * Notifying overload that delegates with needNotify set to true.
     */
    public DataSourceUpdateResult update(Integer dataSourceId, String id, Map<String, String> data) throws Exception {
        return update(dataSourceId, id, data, true);
    }

    /**
     * Passing needNotify false lets a caller write without triggering listeners. With true, a
     * successful update sends RECORD_UPDATED with the single id and the caller's data map itself,
     * not a read-only view.
     */
    public DataSourceUpdateResult update(Integer dataSourceId, String id, Map<String, String> data, boolean needNotify) throws Exception {
        DataSourceUpdateResult result;
        Implementation implementation = getImplementation(dataSourceId, true);
        result = implementation.update(dataSourceId, id, data);

        if (result.isSuccess() && needNotify) {
            notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.RECORD_UPDATED, Collections.singletonList(id), data);
        }
        return result;
    }

    /**
     * Sends each group of queries to its backend in one call and merges the per-id results into
     * one result. Queries whose backend lookup threw were already dropped while grouping, so they
     * have no entry in finalResult. An IOException from any backend ends the loop and propagates.
     */
    public DataSourcePackedRequestResult packedRequest(PackedDataQuery packedQuery) throws IOException {
        Map<Implementation, Map<String, DataQueryBase>> packedMap = getPackedImplementationMap(packedQuery);
        DataSourcePackedRequestResult finalResult = new DataSourcePackedRequestResult();
        for (Implementation implementation : packedMap.keySet()) {
            DataSourcePackedRequestResult result = implementation.packedRequest(packedMap.get(implementation));
            synchronized (finalResult) {
                for (String id : result.getResultsMap().keySet()) {
                    finalResult.setResultFor(id, result.getResultsMap().get(id));
                }
            }
        }
        synchronized (packedMap) {
            packedMap.clear();
        }
        return finalResult;
    }

    /**
     * Groups query ids by backend. Because getImplementation returns one of the manager's shared
     * instances, queries for the same backend land under one key. For example, query a on a local
     * source plus b and c on a remote source while online give {local: {a}, remote: {b, c}}. A
     * query whose source id is unknown is logged and left out.
     */
    private Map<Implementation, Map<String, DataQueryBase>> getPackedImplementationMap(PackedDataQuery packedQuery) {
        Map<Implementation, Map<String, DataQueryBase>> packedImplementationMap = new HashMap<>();
        Map<String, DataQueryBase> packedQueries = packedQuery.getQueries();
        for (String id : packedQueries.keySet()) {
            DataQueryBase query = packedQueries.get(id);
            try {
                Implementation implementation = getImplementation(query.getDataSourceId(), query.isCanBePerformedOnCachedData());
                if (!packedImplementationMap.containsKey(implementation)) {
                    packedImplementationMap.put(implementation, new HashMap<String, DataQueryBase>());
                }
                packedImplementationMap.get(implementation).put(id, query);
            } catch (Exception e) {
                Timber.e(e);
            }
        }
        return packedImplementationMap;
    }

    /**
     * Delegates to the shadow store; a SQLException is logged at debug level and reported as a
     * failed result rather than thrown.
     */
    public DataSourceRemoveResult removeSqlRemoveDataLocally(Integer dataSourceId) {
        DataSourceRemoveResult result;
        try {
            result = shadowImplementation.clearSqlRemoteLocalData(dataSourceId);

        } catch (SQLException e) {
            Timber.d(e);
            result = new DataSourceRemoveResult();
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * Asks the local, online remote and offline remote backends to clear their own caches; the
     * shared TTL cache is emptied separately by clearMemoryCache.
     */
    public void clearCache() {
        localImplementation.clearCache();
        remoteImplementation.clearCache();
        remoteOfflineImplementation.clearCache();
    }

    public void clearMemoryCache(){
        cache.clear();
    }

    /**
     * With no ids, the listener is added under every data-source key in the current config;
     * otherwise it is added only under the given ids, skipping nulls. The containsEntry checks
     * keep a listener from being stored twice for one source, so repeated registration gives no
     * duplicate callbacks.
     */
    public void registerInvalidateListener(DataSourceInvalidateListener listener, Integer... datasourceIds) {
        synchronized (dataSourceInvalidateListeners) {
            if (datasourceIds.length == 0) {
                // register to all datasources
                for (Map.Entry entry : NorranexApplication.getConfig().getDataSources().entrySet()) {
                    // The raw cast is needed because a raw Map.Entry key is an Object, which the
                    // Integer-keyed multimap would not accept.
                    if (!dataSourceInvalidateListeners.containsEntry(entry.getKey(), listener)) {
                        ((Multimap) dataSourceInvalidateListeners).put(entry.getKey(), listener);
                    }
                }
            } else {
                for (Integer datasourceId : datasourceIds) {
                    if (datasourceId != null && !dataSourceInvalidateListeners.containsEntry(datasourceId, listener)) {
                        dataSourceInvalidateListeners.put(datasourceId, listener);
                    }
                }
            }
        }
    }

    /**
     * With no ids, the listener is removed from every source it is registered for. When no ids are
     * given and no config is loaded, the else branch loops over the empty array and nothing is
     * removed.
     */
    public void unregisterInvalidateListener(DataSourceInvalidateListener listener, Integer... datasourceIds) {
        synchronized (dataSourceInvalidateListeners) {
            if (datasourceIds.length == 0 && NorranexApplication.getConfig() != null) {
                // unregister from all datasources
                dataSourceInvalidateListeners.values().removeAll(Collections.singleton(listener));
            } else {
                for (Integer datasourceId : datasourceIds) {
                    if (datasourceId != null) {
                        dataSourceInvalidateListeners.remove(datasourceId, listener);
                    }
                }
            }
        }
    }

    /**
     * Package-private so other classes in this package can raise notifications. Callbacks run
     * synchronously on the calling thread, in registration order, while the listener lock is held;
     * a source with no listeners yields an empty collection and nothing is called.
     */
    void notifyListeners(int datasourceId, DataSourceInvalidateListener.Reason reason, List<String> ids, Map<String, String> data) {
        synchronized (dataSourceInvalidateListeners) {
            Collection<DataSourceInvalidateListener> listeners = dataSourceInvalidateListeners.get(datasourceId);
            if (listeners != null) {
                for (DataSourceInvalidateListener listener : listeners) {
                    listener.onDataSourceInvalidated(datasourceId, reason, ids,data);
                }
            }
        }
    }
}
