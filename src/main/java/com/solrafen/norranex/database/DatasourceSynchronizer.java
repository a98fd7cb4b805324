/*
 * Replays the stored pending queries against the server and reconciles local data with the
 * results. The constructor loads the unfinished records once into pendingQueries. startSync then
 * sends each one through NewNorranexRequestor in list order and marks and saves each successful
 * record as finished. For each successful add it records which server key replaced the shadow key,
 * so substitutePrimaryKeys rewrites norranex_primary_key where values in later queries of the same
 * pass. Datasources touched by successful queries each get one listener notification at the end.
 */
package com.solrafen.norranex.database;

import android.content.Context;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.database.orm.PendingQueryHelper;
import com.solrafen.norranex.database.orm.PendingQueryRecord;
import com.solrafen.norranex.database.query.AddDataQuery;
import com.solrafen.norranex.database.query.DataQueryBase;
import com.solrafen.norranex.database.query.DataQueryWithWhere;
import com.solrafen.norranex.database.query.DataSourceAddResult;
import com.solrafen.norranex.database.query.DataSourceOperationResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.network.NewNorranexRequestor;

import java.io.InvalidClassException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class DatasourceSynchronizer {
    private Context context;
    private Config config;

    /**
     * Loaded only by init during construction and never reloaded by startSync; stays null when
     * loading threw, which getCount reports as 0 and startSync as failure.
     */
    private List<PendingQueryRecord> pendingQueries;

    public DatasourceSynchronizer(Context context, Config config) {
        this.context = context;
        this.config = config;

        init();
    }

    private void init(){
        PendingQueryHelper pendingQueryHelper = PendingQueryHelper.getHelper(context);
        try {
            pendingQueries = pendingQueryHelper.getUnfinished();
        } catch (SQLException e){
            // An InvalidClassException cause is what Java serialization raises when a stored
            // object no longer matches its class, so the unfinished records are deleted;
            // pendingQueries still stays null for this instance, and a failed delete is only
            // logged.
            if (e.getCause() instanceof InvalidClassException) {
                try {
                    pendingQueryHelper.deleteUnfinished();
                } catch (Exception ex) {
                    Timber.e(ex);
                }
            }
            Timber.e(e);
            // TODO: error messages
        } finally {
            pendingQueryHelper.close();
        }
    }

    public int getCount() {
        return pendingQueries != null ? pendingQueries.size() : 0;
    }

    /**
     * Returns true only when every query that was sent succeeded and no exception occurred. A
     * failing query leaves its record unfinished and the loop moves on, while an exception ends
     * the loop and leaves the remaining records unfinished; add queries skipped for null values do
     * not make the result false.
     */
    public boolean startSync() {
        boolean isSuccess = true;
        PendingQueryHelper pendingQueryHelper = PendingQueryHelper.getHelper(context);

        // keyMapping lives only for this call, so shadow keys mapped during an earlier sync are
        // not rewritten in a later one.
        try {
            //transform from shadow Primary Key to server primary key, filled after successful add
            Map<Integer, Map<String, String>> keyMapping = new HashMap<>();
            // Returns false if init failed to load the list. The finally block still
            // closes the helper.
            if (pendingQueries == null) {
                return false;
            }
            int size = pendingQueries.size();
            Timber.i("Pending queries to execute: %s", size);

            if (size > 0){
                Set<Integer> affectedDatasources = new HashSet<>();
                // The database id and the current user id are read once and passed with every
                // request in the loop.
                final Integer dbID = config.getAppDbId();
                final int mUserID = NorranexApplication.getInstance().getUserInfo().getID();
                try {
                    for (PendingQueryRecord pendingQueryRecord : pendingQueries) {
                        DataQueryBase dataQueryBase = pendingQueryRecord.getQuery();
                        Timber.i("Execute pending query %s", dataQueryBase.toString());
                        if (dataQueryBase instanceof DataQueryWithWhere) {
                            // Example: an add on datasource 5 whose shadow key was s1 returned
                            // server key 981; a later query on datasource 5 with a
                            // norranex_primary_key where value s1 is sent with 981 instead, while
                            // queries on other datasources never see that mapping.
                            Map<String, String>  primaryKeyMap = keyMapping.get(dataQueryBase.getDataSourceId());
                            if (primaryKeyMap != null && !primaryKeyMap.isEmpty()) {
                                substitutePrimaryKeys((DataQueryWithWhere) dataQueryBase, primaryKeyMap);
                            }
                        }
                        // Such a record is neither sent nor marked finished, so it stays pending
                        // in storage, and isSuccess is not changed.
                        if (dataQueryBase instanceof AddDataQuery && ((AddDataQuery) dataQueryBase).getValues() == null) {
                            Timber.e("AddDataQuery with null values");
                            continue;
                        }
                        DataSourceOperationResult operationResult = NewNorranexRequestor.getSharedInstance().performQuery(dataQueryBase, config, dbID, mUserID);
                        if (operationResult.isSuccess()) {
                            Timber.i("Query successfully executed.");
                            // additional handling for AddDataQuery
                            if (dataQueryBase instanceof AddDataQuery && operationResult instanceof DataSourceAddResult) {
                                Timber.i("Postprocess pended AddDataQuery.");
                                // The stored shadow result is cast to DataSourceAddResult; if it
                                // is some other type, the ClassCastException is caught below,
                                // ending the loop with a false result.
                                DataSourceAddResult shadowDataSourceAddResult = (DataSourceAddResult) pendingQueryRecord.getShadowResult();
                                String shadowPrimaryKey = shadowDataSourceAddResult.getNorranexPrimaryKey();
                                // store in memory shadow->real pk map for later use in where clause for next queries
                                String realPrimaryKey = ((DataSourceAddResult) operationResult).getNorranexPrimaryKey();
                                int datasourceId = dataQueryBase.getDataSourceId();
                                Map<String, String> primaryKeyMap = keyMapping.get(datasourceId);
                                if (primaryKeyMap == null) {
                                    primaryKeyMap = new HashMap<String, String>();
                                    keyMapping.put(datasourceId, primaryKeyMap);
                                }
                                primaryKeyMap.put(shadowPrimaryKey, realPrimaryKey);
                                // remove entry from shadow table if any and store new record (with correct primary key)
                                Timber.i("Removing from shadow datasource.");
                                // The local row is removed by its shadow key before the row with
                                // the server key is fetched through a one-row select built by
                                // createSelectQueryForPk.
                                DataSourceManager.getInstance().remove(dataQueryBase.getDataSourceId(), shadowPrimaryKey, DataSourceType.SHADOW);
                                // TODO: should be optimized
                                DataSourceManager.getInstance().selectSync(createSelectQueryForPk(dataQueryBase.getDataSourceId(), realPrimaryKey));
                            }
                            // Only datasources with at least one successful query are notified,
                            // and the Set keeps one entry per id.
                            affectedDatasources.add(dataQueryBase.getDataSourceId());
                            // only in case of successful execution enqueued record is "finished"
                            pendingQueryRecord.setFinished(true);
                            // Each record is saved as soon as it succeeds, so records finished
                            // before a later failure or exception keep their finished state.
                            pendingQueryHelper.update(pendingQueryRecord);
                        } else {
                            Timber.e("Query execution error.");
                            isSuccess = false;
                        }
                    }
                } catch (Exception e) {
                    Timber.e(e, "startSync error: %s", e.getMessage());
                    isSuccess = false;
                }
                // Runs after an exception as well, covering the datasources that succeeded before
                // it.
                notifyDataSourceListeners(affectedDatasources);
            } else {
                Timber.i("No pending queries to synchronize.");
            }
        } finally {
            pendingQueryHelper.close();
        }
        return isSuccess;
    }

    // TODO: might be enhanced by adding reason, etc.
    private void notifyDataSourceListeners(Set<Integer> affectedDatasources){
        for (Integer dataSourceId : affectedDatasources) {
            // One call per datasource, with reason UNKNOWN, a null argument and a new empty map
            // each time.
            DataSourceManager.getInstance().notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.UNKNOWN, null, new HashMap<String, String>());
        }
    }

    /**
     * When synchronizing queries created  queries are checked for use local primary keys
     * of shadow data source (in where clause). This keys should be replaced with correct
     * primary keys after successful AddDataQuery execution.
     */
    private void substitutePrimaryKeys(final DataQueryWithWhere dataQueryWithWhere, final Map<String, String> primaryKeyMap) {
        // Only where items on the field "norranex_primary_key" are rewritten. The query's items are
        // changed in place, and values missing from the map are left as they are.
        for (WhereItem item : dataQueryWithWhere.getWhereItems()) {
            if (item.getField().getId().equals("norranex_primary_key")) {
                for (Map.Entry<String, String> queryVar : item.getQueryVars().entrySet()) {
                    String key = queryVar.getValue();
                    // Matching is by exact string value; values that no add in this sync mapped
                    // are sent unchanged.
                    if (primaryKeyMap.containsKey(key)) {
                        queryVar.setValue(primaryKeyMap.get(key));
                    }
                }
            }
        }
    }

    /**
     * Builds a select for one row: page size 1 and a single EQUALS where item, joined by AND, on
     * the datasource's primary key field with the given server key.
     */
    private SelectDataQuery createSelectQueryForPk(int datasourceId, String primaryKeyValue){
        DataSource dataSource = config.getDataSourceById(datasourceId);
        SelectDataQuery selectDataQuery = new SelectDataQuery();
        selectDataQuery.setDataSourceId(datasourceId);
        selectDataQuery.setPageSize(1);
        // TODO: only for primary key
        DataField primaryKeyField = dataSource.getPrimaryKeyField();
        WhereItem whereItem = new WhereItem(primaryKeyField, AdvancedSearchCondition.EQUALS, primaryKeyValue, "AND");
        List<WhereItem> whereItems = Collections.singletonList(whereItem);
        selectDataQuery.setWhereItems(whereItems);
        return selectDataQuery;
    }

}
