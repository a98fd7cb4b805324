/*
 * Serves the data-source interface (add, select, update, remove and packed requests) from the
 * on-device store reached through the helper, doing filtering, sorting, grouping, aggregation and
 * paging in memory. Every select goes through selectLocal, which loads all rows of one data
 * source, tags each row with its key and a deleted flag, then applies in turn the
 * parent-relationship filter, where items, sort options, group-by, a single aggregate and finally
 * paging. Update and remove by query first select the matching items and then act on each primary
 * key. SQL failures are rethrown as IOException for the interface methods. The helper must be set
 * with setLocalDataSourceHelper before any data call, and writes read the current user id from the
 * application.
 */
package com.solrafen.norranex.database;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.database.orm.BatchCallable;
import com.solrafen.norranex.database.orm.DataSourceHelperImpl;
import com.solrafen.norranex.database.orm.DataSourceRecord;
import com.solrafen.norranex.database.orm.LocalDataSourceRecord;
import com.solrafen.norranex.database.query.AddDataQuery;
import com.solrafen.norranex.database.query.DataQueryBase;
import com.solrafen.norranex.database.query.DataSourceAddResult;
import com.solrafen.norranex.database.query.DataSourceOperationResult;
import com.solrafen.norranex.database.query.DataSourcePackedRequestResult;
import com.solrafen.norranex.database.query.DataSourceRemoveResult;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.DataSourceUpdateResult;
import com.solrafen.norranex.database.query.GroupByClause;
import com.solrafen.norranex.database.query.RemoveDataQuery;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.database.query.UpdateDataQuery;
import com.solrafen.norranex.database.relationship.Relationship;
import com.solrafen.norranex.database.relationship.RelationshipUtils;
import com.solrafen.norranex.utils.AggregateFunction;
import com.solrafen.norranex.utils.Aggregates;
import com.solrafen.norranex.utils.DataSourceEnums;
import com.solrafen.norranex.utils.FavoritesUtils;
import com.solrafen.norranex.values.SValue;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Intermediate class for wrapping local implementation classes
 * Use implementation provided by DataSourceManager
 */

class LocalImplementation implements Implementation {

    /**
     * Used only for the many-to-many junction lookup in performLocalFilterForParent.
     */
    private DataSourceManager dataSourceManager;
    /**
     * Every storage call goes through this helper; it stays null until setLocalDataSourceHelper is
     * called.
     */
    private DataSourceHelperImpl localDataSourceHelper;

    LocalImplementation(DataSourceManager dataSourceManager) {
        this.dataSourceManager = dataSourceManager;
    }

    public void setLocalDataSourceHelper(DataSourceHelperImpl localDataSourceHelper) {
        this.localDataSourceHelper = localDataSourceHelper;
    }

    /**
     * A failure here is logged and swallowed, so callers cannot tell whether the tables were
     * emptied.
     */
    public void clearAll() {
        try {
            localDataSourceHelper.clearAll();
        } catch (SQLException e) {
            Timber.e(e, "on clearing local tables");
        }
    }

    /**
     * Wraps SQLException in IOException so interface callers see a single checked exception type.
     */
    @Override
    public DataSourceAddResult add(AddDataQuery addDataQuery) throws IOException {
        try {
            return addLocal(addDataQuery);
        }
        catch (SQLException e){
            throw new IOException(e);
        }
    }

    /**
     * Builds an AddDataQuery from the raw values and takes the same path as the query-based add.
     */
    @Override
    public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException {
        AddDataQuery addDataQuery = AddDataQuery.create(dataSourceId, values);
        return add(addDataQuery);
    }

    /**
     * Empties every row of one data source; the result reports success but carries no affected
     * keys.
     */
    private DataSourceRemoveResult clearLocal(int dataSourceId) throws SQLException {
        localDataSourceHelper.clear(dataSourceId);
        DataSourceRemoveResult result = new DataSourceRemoveResult();
        result.setSuccess(true);
        return result;
    }

    /**
     * Unlike the interface methods, this passes the SQLException through unwrapped.
     */
    public DataSourceRemoveResult clearSqlRemoteLocalData(int dataSourceId) throws SQLException {
        return clearLocal(dataSourceId);
    }

    @Override
    public DataSourceRemoveResult remove(int dataSourceId, String primaryKey) throws IOException {
        try {
            return removeLocal(dataSourceId, primaryKey);
        }
        catch (SQLException e){
            throw new IOException(e);
        }
    }

    /**
     * Mirrors a select result into the local store: items with a blank key are skipped, items
     * flagged deleted are gathered and removed after the loop, and all others are upserted, all
     * inside one call to the helper's batch method. The data source id comes from the first item
     * and is used for every item.
     */
    void putToShadowCopy(final DataSourceSelectResult result) throws IOException {
        List<DatasourceItem> items = result.getItems();
        // Returning here on an empty result also keeps list.get(0) below from failing.
        if (items.isEmpty()) return;

        // The callable iterates this copy, not the list held by the result.
        final List<DatasourceItem> list = new CopyOnWriteArrayList<>(items);

        final int dataSourceId = list.get(0).getDataSourceId();

        try {
            BatchCallable<Void> callable = new BatchCallable<Void>() {
                @Override
                public Void call() throws Exception {
                    List<String> removePrimaryKeys = new ArrayList<>();
                    for (DatasourceItem item : list) {
                        String primaryKey = item.getPrimaryKey();
                        if (StringUtils.isBlank(primaryKey)) {
                            continue;
                        }

                        if (item.isNorranexIsDeleted()) {
                            removePrimaryKeys.add(primaryKey);
                        }
                        else {
                            updateOrCreateLocalSimple(dataSourceId, primaryKey, item.getRawValues());
                        }
                    }

                    // Removals run after all upserts; with an empty key list the partitioning
                    // yields no chunks and the helper is not called.
                    removeLocal(dataSourceId, removePrimaryKeys);
                    return null;
                }
            };

            localDataSourceHelper.callBatchTasks(callable);
        }
        catch (Exception e) {
            Timber.e(e);
            throw new IOException(e);
        }
    }

    /**
     * The select copies data source, where items and parent item, so the parent-relationship
     * filter also limits what is removed; the keys removed are those of the page selectLocal
     * returns.
     */
    @Override
    public DataSourceRemoveResult remove(RemoveDataQuery removeDataQuery) throws IOException {
        try {
            SelectDataQuery selectDataQuery = new SelectDataQuery();
            selectDataQuery.setDataSourceId(removeDataQuery.getDataSourceId());
            selectDataQuery.setWhereItems(removeDataQuery.getWhereItems());
            selectDataQuery.setParentDataSourceItem(removeDataQuery.getParentDataSourceItem());
            return removeLocal(selectDataQuery);
        }
        catch (SQLException e){
            Timber.e(e, "on remove");
            throw new IOException(e);
        }
    }

    /**
     * Runs a single upsert through the helper's batch call; an SQLException passes through
     * unchanged, while any other exception is wrapped in a new SQLException.
     */
    void updateOrCreateLocal(final Integer dataSourceId, final String primaryKey, final Map<String, String> data) throws SQLException {
        try {
            localDataSourceHelper.callBatchTasks(new BatchCallable<DataSourceUpdateResult>() {
                @Override
                public DataSourceUpdateResult call() throws SQLException {
                    return updateOrCreateLocalSimple(dataSourceId, primaryKey, data);
                }
            });
        }
        catch (SQLException se) {
            throw se;
        }
        catch (Exception ex) {
            throw new SQLException(ex);
        }
    }

    /**
     * Reads the current user id on each call and hands it to the helper's upsert; success is
     * reported whenever no exception is thrown.
     */
    private DataSourceUpdateResult updateOrCreateLocalSimple(Integer dataSourceId, String primaryKey, Map<String, String> data) throws SQLException {
        Integer userId = NorranexApplication.getInstance().getUserInfo().getId();
        localDataSourceHelper.updateOrCreate(dataSourceId, userId, primaryKey, data);
        DataSourceUpdateResult result = new DataSourceUpdateResult();
        result.setSuccess(true);
        return result;
    }

    /**
     * Builds the query with RemoveDataQuery.createForChildren and runs it through the query-based
     * remove, so the same select-then-remove path applies.
     */
    @Override
    public DataSourceRemoveResult removeAll(int childDataSourceId, String childIdField, String parentPrimaryKey) throws IOException {
        return remove(RemoveDataQuery.createForChildren(childDataSourceId, childIdField, parentPrimaryKey));
    }

    @Override
    public DataSourceSelectResult select(SelectDataQuery selectDataQuery) throws IOException {
        try{
            return selectLocal(selectDataQuery);
        }
        catch (SQLException e){
            throw new IOException(e);
        }
    }

    /**
     * Catches Exception rather than SQLException because updateLocal declares Exception.
     */
    @Override
    public DataSourceUpdateResult update(Integer dataSourceId, String primaryKey, Map<String, String> updateValues) throws IOException {
        try {
            return updateLocal(dataSourceId, primaryKey, updateValues);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Selects matching items, then applies the same new values to each by primary key. With three
     * matches the helper is called three times and three keys are returned; if the second call
     * fails, the first update stays applied and the whole call ends in IOException.
     */
    @Override
    public DataSourceUpdateResult update(UpdateDataQuery updateDataQuery) throws IOException {
        try {

            SelectDataQuery selectDataQuery = new SelectDataQuery();
            selectDataQuery.setDataSourceId(updateDataQuery.getDataSourceId());
            selectDataQuery.setWhereItems(updateDataQuery.getWhereItems());
            // No parent item is copied here, unlike remove, so only the where items restrict the
            // match.
            DataSourceSelectResult result = selectLocal(selectDataQuery);

            List<String> affectedPKs = new ArrayList<>();

            for(DatasourceItem item : result.getItems()) {
                String primaryKey = item.getPrimaryKey();

                updateLocal(item.getDataSourceId(), primaryKey, updateDataQuery.getNewValues());
                affectedPKs.add(primaryKey);
            }

            DataSourceUpdateResult updateResult = new DataSourceUpdateResult();
            updateResult.setSuccess(true);
            updateResult.setAffectedPrimaryKeys(affectedPKs);
            return updateResult;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Has no body; the class keeps no cached state to drop.
     */
    public void clearCache() {

    }

    /**
     * Runs each query in the map's key order, dispatching on its runtime type; a query of any
     * other type gets no entry in the result. The first query that throws ends the call, and no
     * result is returned for the queries already run.
     */
    @Override
    public DataSourcePackedRequestResult packedRequest(Map<String, DataQueryBase> queriesMap) throws IOException {
        DataSourcePackedRequestResult result = new DataSourcePackedRequestResult();
        for (String id : queriesMap.keySet()) {
            DataQueryBase dQuery = queriesMap.get(id);
            DataSourceOperationResult partResult = null;
            if (dQuery instanceof SelectDataQuery) {
                partResult = select((SelectDataQuery) dQuery);
            } else if (dQuery instanceof RemoveDataQuery) {
                partResult = remove((RemoveDataQuery) dQuery);
            } else if (dQuery instanceof UpdateDataQuery) {
                partResult = update((UpdateDataQuery) dQuery);
            } else if (dQuery instanceof AddDataQuery) {
                partResult = add((AddDataQuery) dQuery);
            }
            if (partResult != null) {
                result.setResultFor(id, partResult);
            }
        }
        return result;
    }

    /**
     * Total is set from the record count after filtering, grouping and aggregation but before
     * paging, so it counts all matches rather than the page.
     */
    public DataSourceSelectResult selectLocal(SelectDataQuery selectDataQuery) throws SQLException {

        int dataSourceId = selectDataQuery.getDataSourceId();
        Config config = NorranexApplication.getConfig();
        Integer userId = NorranexApplication.getInstance().getUserInfo().getId();
        DataSource dataSource = config.getDataSourceById(dataSourceId);

        Collection<DataSourceRecord> localRecords = selectAllFromDataSource(dataSource);

        // Every record gets these two keys before filtering, so where clauses and sorting can
        // match on norranex_primary_key, and norranex_is_deleted always reads "False" for local
        // rows.
        for (DataSourceRecord localRecord : localRecords) {
            Map<String, String> dataMap = localRecord.getDataMap();
            dataMap.put("norranex_primary_key", String.valueOf(localRecord.getNorranexPrimaryKey()));
            dataMap.put("norranex_is_deleted", "False");
            localRecord.setDataMap(dataMap);
        }

        DatasourceItem parentDataSourceItem = selectDataQuery.getParentDataSourceItem();
        // The relationship filter runs only when a parent item is given and passes
        // DatasourceItem.isItemValid.
        if (parentDataSourceItem != null && DatasourceItem.isItemValid(parentDataSourceItem)) {
            localRecords = performLocalFilterForParent(selectDataQuery.getDataSourceId(), localRecords, parentDataSourceItem);
        }

        List<WhereItem> whereItems = selectDataQuery.getWhereItems();
        if (whereItems != null && !whereItems.isEmpty()){
            localRecords = performLocalAdvancedSearch(localRecords, selectDataQuery);
        }

        List<SortOption> sortOptions = selectDataQuery.getSortOptions();
        if (sortOptions != null && !sortOptions.isEmpty()) {
            localRecords = performLocalSort(localRecords, sortOptions);
        }

        // Grouping needs both a clause and aggregates; with either missing the records pass
        // through ungrouped.
        GroupByClause groupByClause = selectDataQuery.getGroupBy();
        Aggregates aggregates = selectDataQuery.getAggregates();
        if (groupByClause != null && aggregates != null) {
            localRecords = performLocalGroupByAndAggregate(localRecords, groupByClause, aggregates);
        }

        // Runs after grouping, so when both are set this aggregate sees the grouped rows.
        AggregateFunction agFunction = selectDataQuery.getAggregateFunction();
        if (agFunction.getFunctionType() != DataSourceEnums.AggregateFunctionType.NONE){
            localRecords = performLocalAggregate(localRecords, agFunction);
        }

        DataSourceSelectResult selectResult = new DataSourceSelectResult();
        selectResult.setSuccess(true);
        selectResult.setTotal(localRecords.size());
        // Start is a page index, not a row offset: with page size 20 and start 2, rows 40 to 59
        // are taken; if only 45 rows remain, end is clamped to 45 and five items come back, and a
        // start past the end yields no items while total stays 45.
        int start = selectDataQuery.getPageSize() * selectDataQuery.getStart();
        int end = Math.min(start + selectDataQuery.getPageSize(), localRecords.size());
        List<DataSourceRecord> recordList = new ArrayList<>(localRecords);
        for(int i = start; i < end; i++) {
            DataSourceRecord record = recordList.get(i);
            // Each item is built with the query's aggregates and linked back to the parent used
            // for filtering.
            DatasourceItem datasourceItem = getDatasourceItem(dataSource, record, selectDataQuery.getAggregates());
            datasourceItem.setParentItem(parentDataSourceItem);
            selectResult.getItems().add(datasourceItem);
        }

        return selectResult;
    }

    /**
     * For non-favorites sources this is a plain load of all rows. For favorites, rows whose
     * favoritesMode is "Reference" are resolved: stub items carrying the parent data source,
     * referenced key and mapping are loaded through FavoritesUtils, matched back by a
     * "<dataSourceId>_<primaryKey>" key, and the mapped fields are copied into the favorite row.
     */
    private List<DataSourceRecord> selectAllFromDataSource(DataSource dataSource) throws SQLException {

        if (dataSource.getType() != DataSource.Type.FAVORITES) {
            return localDataSourceHelper.select(dataSource.getId());
        }

        List<DataSourceRecord> localRecords = localDataSourceHelper.select(dataSource.getId());
        List<DataSourceRecord> favoritesRecords = new ArrayList<>();
        List<DatasourceItem> itemsToRelatedParents = new ArrayList<>();

        for (DataSourceRecord record : localRecords) {
            Map<String, String> dataMap = record.getDataMap();
            if (!"Reference".equals(dataMap.get("favoritesMode"))) {
                continue;
            }

            favoritesRecords.add(record);

            DatasourceItem favoritesItem = new DatasourceItem();
            // Both ids pass through Integer.valueOf, so a non-numeric value throws
            // NumberFormatException, and "007" becomes "7" before it is used in keys.
            Integer parentDataSourceId = Integer.valueOf(dataMap.get("parentDataSourceId"));
            favoritesItem.getRawValues().put("parentDataSourceId", String.valueOf(parentDataSourceId));
            Integer referencePrimaryKey = Integer.valueOf(dataMap.get("referencePrimaryKey"));
            favoritesItem.getRawValues().put("referencePrimaryKey", String.valueOf(referencePrimaryKey));
            favoritesItem.getRawValues().put("referenceMapping", dataMap.get("referenceMapping"));
            itemsToRelatedParents.add(favoritesItem);
        }

        // With no reference rows the loader is not called at all.
        if (itemsToRelatedParents.isEmpty()) {
            return localRecords;
        }

        List<DatasourceItem> favoritesResult = FavoritesUtils.loadReferencedItems(itemsToRelatedParents);
        // For data source 12 and primary key "34" the key is "12_34", the same form built from the
        // favorite row below.
        HashMap<String, DatasourceItem> favoritesMap = new HashMap<>();
        for (DatasourceItem favorites : favoritesResult) {
            int parentDsId = favorites.getDataSourceId();
            String primaryKey = favorites.getPrimaryKey();
            String key = String.valueOf(parentDsId) + "_" + primaryKey;
            favoritesMap.put(key, favorites);
        }

        for (DataSourceRecord record : favoritesRecords) {
            Map<String, String> inputMap = record.getDataMap();
            Integer parentDataSourceId = Integer.valueOf(inputMap.get("parentDataSourceId"));
            Integer referencePrimaryKey = Integer.valueOf(inputMap.get("referencePrimaryKey"));
            String key = String.valueOf(parentDataSourceId) + "_" + referencePrimaryKey;
            DatasourceItem item = favoritesMap.get(key);
            // A reference with no loaded item is left with its stored values unchanged.
            if (item == null) {
                continue;
            }

            String outputMappingString = inputMap.get("referenceMapping");
            //first key is data_key with destination, second is data_value with source
            Map<String, String> outputMap = FavoritesUtils.parseMapping(outputMappingString);
            for (Map.Entry<String, String> outputMapEntry : outputMap.entrySet()) {
                String targetKey = outputMapEntry.getKey();
                String sourceKey = outputMapEntry.getValue();
                String outputValue = item.getRawValues().get(sourceKey);
                // A mapped source field missing from the referenced item is written as an empty
                // string, not left absent.
                if (outputValue == null) {
                    outputValue = "";
                }
                inputMap.put(targetKey, outputValue);
            }

            // Reference rows are updated in place, and the returned list still holds every row,
            // including non-reference ones.
            record.setDataMap(inputMap);
        }

        return localRecords;
    }

    /**
     * Sorts a copy with Collections.sort, which is stable, so rows that compare equal keep their
     * prior order. The first checked option on which both rows have a value decides; values
     * compare as strings, so "10" sorts before "9".
     */
    private List<DataSourceRecord> performLocalSort(Collection<DataSourceRecord> records, final List<SortOption> sortOptions) {
        List<DataSourceRecord> recordList = new ArrayList<>(records);
        Collections.sort(recordList, new Comparator<DataSourceRecord>() {
            @Override
            public int compare(DataSourceRecord lhs, DataSourceRecord rhs) {
                for (int i = 0; i < sortOptions.size(); i++) {
                    SortOption sortOption = sortOptions.get(i);
                    // Unchecked options are ignored entirely, not treated as ascending.
                    if (!sortOption.isChecked()) {
                        continue;
                    }

                    String fieldName = sortOption.getFieldId();
                    String lhsFieldVal = lhs.getDataMap().get(fieldName);
                    String rhsFieldVal = rhs.getDataMap().get(fieldName);

                    // A missing value on either side defers to the next option rather than
                    // ordering nulls first or last.
                    if (lhsFieldVal == null || rhsFieldVal == null) {
                        continue;//todo consider always not null value for client
                    }

                    int res;

                    if ("ASC".equals(sortOption.getSortType())) {
                        res = lhsFieldVal.compareTo(rhsFieldVal);
                    } else {
                        res = rhsFieldVal.compareTo(lhsFieldVal);
                    }

                    return res;
                }
                return 0;
            }
        });
        return recordList;
    }

    /**
     * Only the first group-by field and the first aggregate function are used. Guava's
     * Multimaps.index rejects null keys, so every record must carry the group field. Rows A/5, A/3
     * and B/2, summed into "total", give {city: A, total: 8.0} then {city: B, total: 2.0}, in
     * order of first appearance.
     */
    private Collection<DataSourceRecord> performLocalGroupByAndAggregate(Collection<DataSourceRecord> records, GroupByClause groupByClause, Aggregates aggregates) {
        if (groupByClause.getFields().isEmpty() || aggregates.getAggregateFunctions().isEmpty()) {
            return records;
        }

        final DataField groupByField = groupByClause.getFields().get(0);//for now

        Multimap<String, DataSourceRecord> groupByResult = Multimaps.index(records, new Function<DataSourceRecord, String>() {
            @Override
            public String apply(DataSourceRecord input) {
                return input.getDataMap().get(groupByField.getId());
            }
        });

        final Map.Entry<String, AggregateFunction> agFunctionEntry = aggregates.getAggregateFunctions().entrySet().iterator().next();//for now
        final AggregateFunction agFunction = agFunctionEntry.getValue();

        Collection<DataSourceRecord> res = new ArrayList<>();

        // Each group becomes one new record holding only the group value and the aggregate result.
        for (String key : groupByResult.asMap().keySet()) {
            Map<String, String> values = new HashMap<>();
            values.put(groupByField.getId(), key);

            for (DataSourceRecord agRecords : performLocalAggregate(groupByResult.get(key), agFunction)) {
                // The aggregate's single record stores its value under "result", which is copied
                // under the function's field name.
                String aggregateValue = agRecords.getDataMap().get("result");
                values.put(agFunction.getFieldName(), aggregateValue);
            }

            DataSourceRecord agResultRecord = new LocalDataSourceRecord();
            agResultRecord.setDataMap(values);
            res.add(agResultRecord);
        }
        return res;
    }

    /**
     * Reduces records to one row. Empty input gives no rows for FIRST, LAST and NONE, and a single
     * "0" for the rest. COUNT uses the row count; FIRST and LAST pick by position after sorting
     * and return the whole row when no field is named; SUM, AVG, MIN and MAX parse the named field
     * as doubles. Any other type returns the records unchanged.
     */
    private Collection<DataSourceRecord> performLocalAggregate(Collection<DataSourceRecord> records, AggregateFunction agFunction) {
        DataSourceEnums.AggregateFunctionType functionType = agFunction.getFunctionType();
        if(records.isEmpty()) {
            switch (functionType) {
                case FIRST:
                case LAST:
                case NONE: {
                    break;
                }
                default:{
                    records = getSingleValueAggregateResult(String.valueOf(0));
                    break;
                }
            }
            return records;
        }
        String affectedField = agFunction.getAffectedField();
        LocalAggregator aggregator;
        List<DataSourceRecord> recordList = new ArrayList<>(records);
        if (functionType == DataSourceEnums.AggregateFunctionType.COUNT) {
            return getSingleValueAggregateResult(String.valueOf(recordList.size()));
        } else if (functionType == DataSourceEnums.AggregateFunctionType.FIRST) {
            if (StringUtils.isEmpty(affectedField)) {
                return getSingleItemAggregateResult(recordList.get(0));
            }
            String rawValue = recordList.get(0).getDataMap().get(affectedField);
            return getSingleValueAggregateResult(rawValue);

        }else if (functionType == DataSourceEnums.AggregateFunctionType.LAST) {
            if (StringUtils.isEmpty(affectedField)) {
                return getSingleItemAggregateResult(recordList.get(recordList.size() - 1));
            }
            String rawValue = recordList.get(recordList.size() - 1).getDataMap().get(affectedField);
            return getSingleValueAggregateResult(rawValue);
        } else {
            switch (functionType) {
                case SUM: {
                    aggregator = new SumAggregator();
                    break;
                }
                case AVG: {
                    aggregator = new AvgAggregator();
                    break;
                }
                case MIN: {
                    aggregator = new MinAggregator();
                    break;
                }
                case MAX:{
                    aggregator = new MaxAggregator();
                    break;
                }
                default: {
                    return records;
                }
            }
        }

        // Missing or unparseable values add 0, and for AVG they still count toward the divisor.
        for (DataSourceRecord record : recordList) {
            String value = record.getDataMap().get(agFunction.getAffectedField());
            aggregator.add(parseDouble(value));
        }

        // The double is turned to text with String.valueOf, so a sum of 8 reads "8.0".
        return getSingleValueAggregateResult(String.valueOf(aggregator.getResult()));
    }

    /**
     * Null or empty text gives 0; text that fails to parse, such as "abc", is logged and also
     * gives 0.
     */
    private double parseDouble(String strNumber) {
        if(strNumber != null && strNumber.length() > 0){
            try {
                return Double.parseDouble(strNumber);
            }catch (Exception e) {
                Timber.e(e.getMessage());
                return 0;
            }
        }
        return 0;
    }

    /**
     * Wraps one existing record so FIRST and LAST without a field return it with all its values.
     */
    private Collection<DataSourceRecord> getSingleItemAggregateResult(DataSourceRecord record) {
        Collection<DataSourceRecord> result = new ArrayList<>();
        result.add(record);
        return result;
    }

    /**
     * Builds a fresh record whose only key is "result", read later by the group-by step.
     */
    private Collection<DataSourceRecord> getSingleValueAggregateResult(final String rawValue) {
        DataSourceRecord agResultRecord = new LocalDataSourceRecord();
        Map<String, String> values = new HashMap<>();
        values.put("result", rawValue);
        agResultRecord.setDataMap(values);

        Collection<DataSourceRecord> result = new ArrayList<>();
        result.add(agResultRecord);
        return result;
    }

    /**
     * Keeps child records tied to the parent item through the relationship the two sources share;
     * with no shared relationship, or a type other than the three handled, records pass through.
     * The result is a Collections2.filter view, so the predicate runs again each time it is
     * iterated.
     */
    private Collection<DataSourceRecord> performLocalFilterForParent(int dataSourceId, Collection<DataSourceRecord> records, DatasourceItem parentDataSourceItem) {
        Config config = NorranexApplication.getConfig();
        DataSource dataSource = config.getDataSourceById(dataSourceId);
        DataSource parentDataSource = config.getDataSourceById(parentDataSourceItem.getDataSourceId());
        Relationship relationship = RelationshipUtils.getCommonRelationship(dataSource, parentDataSource);
        if (relationship == null) {
            return records;
        }

        final String parentIdField = relationship.getParentIdField();
        // The parent's value for the relationship's parent field is what child or junction rows
        // must match.
        final String parentIdValue = parentDataSourceItem.getValues().get(parentIdField).getTextValue();
        final String childIdField = relationship.getChildIdField();

        Predicate<DataSourceRecord> predicate = null;
        if (relationship.getType() == Relationship.Type.ONE_TO_MANY || relationship.getType() == Relationship.Type.ONE_TO_ONE){
            predicate = new Predicate<DataSourceRecord>() {
                @Override
                public boolean apply(DataSourceRecord input) {
                    // One-to-one and one-to-many keep records whose child field equals the parent
                    // value as text; two nulls also count as equal with StringUtils.equals.
                    String childIdValue = input.getDataMap().get(childIdField);
                    return StringUtils.equals(parentIdValue, childIdValue);
                }
            };
        }
        else if (relationship.getType() == Relationship.Type.MANY_TO_MANY){
            // Many-to-many first loads junction rows whose "currentId" equals the parent value,
            // then keeps records whose child field matches any junction row's "relatedId".
            SelectDataQuery selectDataQuery = new SelectDataQuery();
            selectDataQuery.setDataSourceId(relationship.getJunctionTableId());

            DataField dataField = new DataField();
            dataField.setId("currentId");
            WhereItem whereItem = new WhereItem(dataField);
            whereItem.setCondition(AdvancedSearchCondition.EQUALS);
            whereItem.setQueryVarValue("single", parentIdValue);
            selectDataQuery.setWhereItems(Collections.singletonList(whereItem));
            // A page size of Integer.MAX_VALUE with page 0 gives row offset 0 and an end clamped
            // to the row count, so all junction rows come back in one page.
            selectDataQuery.setPageSize(Integer.MAX_VALUE);
            selectDataQuery.setStart(0);

            try {
                // Goes through the manager rather than selectLocal, so the junction source is read
                // through whatever the manager's selectSync does.
                final DataSourceSelectResult junctionRecords = dataSourceManager.selectSync(selectDataQuery);

                predicate = new Predicate<DataSourceRecord>() {
                    @Override
                    public boolean apply(DataSourceRecord input) {
                        String relatedId = input.getDataMap().get(childIdField);
                        // Scans every junction row for each record, so cost grows with records
                        // times junction rows.
                        for (DatasourceItem item : junctionRecords.getItems()) {
                            if (item.getValues().get("relatedId").getTextValue().equals(relatedId)) {
                                return true;
                            }
                        }
                        return false;
                    }
                };
            }
            catch (Exception e) {
                // If the junction lookup fails, no child record is kept.
                Timber.e(e, "Many to many filtering");
                return new ArrayList<DataSourceRecord>();
            }
        }

        if (predicate != null) {
            return Collections2.filter(records, predicate);
        }
        else {
            return records;
        }
    }

    /**
     * Builds one WhereClause from all where items and evaluates it per record. A record whose
     * evaluation throws is logged and dropped, while the other records are still tested.
     */
    private Collection<DataSourceRecord> performLocalAdvancedSearch(Collection<DataSourceRecord> records, SelectDataQuery selectDataQuery) {
        List<WhereItem> whereItems = selectDataQuery.getWhereItems();
        if(whereItems == null || whereItems.isEmpty()) {
            return records;
        }

        // If the where clause cannot be built, no record is kept.
        final WhereClause whereClause = new WhereClause();
        try {
            whereClause.build(whereItems);
        } catch (Exception e) {
            Timber.e(e);
            return new ArrayList<DataSourceRecord>();
        }

        // Returns a lazy filtered view; the clause is evaluated again each time the view is
        // iterated.
        return Collections2.filter(records, new Predicate<DataSourceRecord>() {
            @Override
            public boolean apply(DataSourceRecord input) {
                try {
                    return whereClause.getResult(input);
                } catch (Exception e) {
                    Timber.e(e);
                    return false;
                }
            }
        });
    }

    /**
     * Logs the new values, then updates through the helper with the current user id; the result
     * lists just the one key.
     */
    private DataSourceUpdateResult updateLocal(Integer dataSourceId, String primaryKey, Map<String, String> newValues) throws Exception {
        Timber.i("Update local DS "+dataSourceId+"\n"+newValues.toString());
        Integer userId = NorranexApplication.getInstance().getUserInfo().getId();
        localDataSourceHelper.update(dataSourceId, userId, primaryKey, newValues);
        DataSourceUpdateResult result = new DataSourceUpdateResult();
        result.setSuccess(true);
        result.setAffectedPrimaryKeys(Collections.singletonList(String.valueOf(primaryKey)));
        return result;
    }

    /**
     * The helper returns the key it generated for the new row, which the result carries back to
     * the caller.
     */
    private DataSourceAddResult addLocal(AddDataQuery addDataQuery) throws SQLException {

        int dataSourceId = addDataQuery.getDataSourceId();
        Map<String, String> values = addDataQuery.getValues();
        Timber.i("Add to local DS " + dataSourceId + "\n" + values.toString());
        Integer userId = NorranexApplication.getInstance().getUserInfo().getId();
        String primaryKey = localDataSourceHelper.add(dataSourceId, userId, values);
        DataSourceAddResult addResult = new DataSourceAddResult();
        addResult.setNorranexPrimaryKey(primaryKey);
        addResult.setSuccess(true);
        return addResult;
    }

    /**
     * Removes exactly the keys on the page selectLocal returns for this query, including any
     * parent filtering it carries.
     */
    private DataSourceRemoveResult removeLocal(SelectDataQuery query) throws SQLException {
        DataSourceSelectResult result = selectLocal(query);
        List<String> primaryKeysToRemove = new ArrayList<>();

        for(DatasourceItem item : result.getItems()) {
            primaryKeysToRemove.add(item.getPrimaryKey());
        }

        return removeLocal(query.getDataSourceId(), primaryKeysToRemove);
    }

    private DataSourceRemoveResult removeLocal(int dataSourceId, String primaryKey) throws SQLException {
        return removeLocal(dataSourceId, Collections.singletonList(primaryKey));
    }

    /**
     * Removes keys chunk by chunk and reports every requested key as affected.
     */
    private DataSourceRemoveResult removeLocal(int dataSourceId, List<String> primaryKeysToRemove) throws SQLException {
        // remove in chunks of at most 900 keys
        List<List<String>> partitions = Lists.partition(primaryKeysToRemove, 900);
        // With 2000 keys the helper is called with 900, 900 and 200 keys; if a later chunk fails,
        // earlier chunks stay removed and the SQLException propagates.
        for (List<String> partition : partitions) {
            localDataSourceHelper.remove(dataSourceId, partition);
        }
        DataSourceRemoveResult result = new DataSourceRemoveResult();
        result.setSuccess(true);
        result.setAffectedPrimaryKeys(new ArrayList<>(primaryKeysToRemove));
        return result;
    }

    /**
     * Builds an item from a record: each field declared by the data source but absent from the
     * record is added to the record's own map as an empty string, each non-null entry is passed to
     * both fill helpers, and the metadata is copied from the record.
     */
    private DatasourceItem getDatasourceItem(DataSource dataSource, DataSourceRecord record, Aggregates aggregates) {
        final DatasourceItem item = new DatasourceItem();

        Map<String, String> localData = record.getDataMap();
        for(Map.Entry<String, DataField> field : dataSource.getFields().entrySet()){
            DataField dataField = field.getValue();
            if(!localData.containsKey(dataField.getId())){
                localData.put(dataField.getId(), "");
            }
        }

        for(Map.Entry<String, String> entry : localData.entrySet()) {
            // Entries with null values are skipped, so neither fill helper sees them.
            if(entry.getValue() == null) continue;

            DataSourceUtils.fillDataSourceItem(dataSource, item, entry.getKey(), entry.getValue());
            DataSourceUtils.fillAggregateDataSourceItem(dataSource, item, aggregates, entry.getKey(), entry.getValue());
        }

        item.setDataSourceId(record.getDataSourceId());
        item.setNorranexUserId(String.valueOf(record.getNorranexUserId()));
        item.setNorranexLastUpdate(record.getNorranexLastUpdate());
        // The item's key comes from the record itself, not from the "norranex_primary_key" entry
        // added in selectLocal.
        item.setNorranexPrimaryKey(String.valueOf(record.getNorranexPrimaryKey()));

        return item;
    }

    /**
     * Values are fed one at a time through add, then read once with getResult.
     */
    private abstract class LocalAggregator<T>{
        public abstract void add(T val);
        public abstract T getResult();
    }

    /**
     * Starts at 0, so a sum over only missing values gives 0.0.
     */
    private class SumAggregator extends LocalAggregator<Double>{
        private double res = 0;
        @Override
        public void add(Double val) {
            res += val;
        }

        @Override
        public Double getResult() {
            return res;
        }

    }

    /**
     * For 2, 3 and 7 the result is 12 / 3 = 4.0; with no values it returns 0 instead of dividing
     * by zero.
     */
    private class AvgAggregator extends LocalAggregator<Double>{
        private double res = 0;
        private int count = 0;

        @Override
        public void add(Double val) {
            res += val;
            count++;
        }

        @Override
        public Double getResult() {
            return count > 0 ? (res / count) : 0;
        }
    }

    private class MinAggregator extends LocalAggregator<Double>{
        /**
         * Starting at the largest double makes the first value always replace it.
         */
        private double res = Double.MAX_VALUE;

        @Override
        public void add(Double val) {
            if(val < res) {
                res = val;
            }
        }

        @Override
        public Double getResult() {
            return res;
        }
    }

    private class MaxAggregator extends LocalAggregator<Double>{
        /**
         * Uses -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive double, not the
         * most negative one.
         */
        private double res = -Double.MAX_VALUE;

        @Override
        public void add(Double val) {
            if(val > res) {
                res = val;
            }
        }

        @Override
        public Double getResult() {
            return res;
        }
    }

}
