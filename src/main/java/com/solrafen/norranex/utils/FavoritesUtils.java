/*
 * Reads favorites records and turns them back into the items they point at. Each record's raw
 * values hold a parent data source id, a parent primary key, a mode and a JSON field mapping.
 * Reference lookups group favorites by parent data source and build one select per group. These
 * selects run either synchronously one at a time or together as a single packed request wrapped in
 * a Flowable. Other helpers select or remove a user's favorites for a given parent item, and
 * getMappedItem copies fields from a loaded reference item into a copy of the favorite according
 * to its mapping. Data source definitions come from the application config, and queries go through
 * the shared DataSourceManager instance.
 */
package com.solrafen.norranex.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceOperationResult;
import com.solrafen.norranex.database.query.DataSourcePackedRequestResult;
import com.solrafen.norranex.database.query.DataSourceRemoveResult;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.PackedDataQuery;
import com.solrafen.norranex.database.query.RemoveDataQuery;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.values.SValue;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class FavoritesUtils {

    /**
     * The modes are stored as text in a favorite's favoritesMode field, and toString and
     * fromString convert to and from that text.
     */
    public enum FavoritesMode {
        REFERENCE,
        COPY;

        @Override
        public String toString() {
            if (this == FavoritesMode.REFERENCE) {
                return "Reference";
            } else {
                return "Copy";
            }
        }

        /**
         * Only the exact text "Reference" maps to REFERENCE. Null, "Copy" and any other text,
         * including lower-case "reference", map to COPY.
         */
        public static FavoritesMode fromString(String value) {
            if ("Reference".equals(value)) {
                return FavoritesMode.REFERENCE;
            } else {
                return FavoritesMode.COPY;
            }
        }
    }

    public enum DetailViewType {
        CUSTOM,
        PARENT;

        /**
         * Only the exact text "Custom" gives CUSTOM, and every other value, null included, falls
         * back to PARENT. Unlike FavoritesMode there is no toString override, so the enum prints
         * as "CUSTOM" rather than "Custom".
         */
        public static DetailViewType fromString(String value) {
            if ("Custom".equals(value)) {
                return DetailViewType.CUSTOM;
            } else {
                return DetailViewType.PARENT;
            }
        }
    }

    /**
     * Returns null when the item has no favoritesMode value at all, which callers can tell apart
     * from COPY. A present value is decoded with FavoritesMode.fromString.
     */
    public static FavoritesMode getItemMode(DatasourceItem item) {
        Map<String, SValue> values = item.getValues();
        if (!values.containsKey("favoritesMode")) {
            return null;
        }
        String modeString = values.get("favoritesMode").getTextValue();
        return FavoritesMode.fromString(modeString);
    }

    /**
     * Returns the detail view control id of the control that a reference-mode favorite points at
     * through its referenceElementId raw value.
     */
    public static String getDetailViewId(DatasourceItem item) {
        // Copy-mode items and items without any mode both return null here.
        if (getItemMode(item) != FavoritesMode.REFERENCE) {
            return null;
        }

        String referenceElementId = item.getRawValues().get("referenceElementId");
        if (org.apache.commons.lang3.StringUtils.isEmpty(referenceElementId)) {
            return null;
        }

        // The config lookup result is cast, so the referenced id must name an AdvancedControl. An
        // unknown id returns an empty string rather than null.
        AdvancedControl control = (AdvancedControl) NorranexApplication.getConfig().getControlById(referenceElementId);
        return control != null ? control.getDetailViewControlId() : "";
    }

    /**
     * Returns true only when the control's data source exists in the config and has type
     * FAVORITES. An unknown data source id gives false.
     */
    public static boolean isFavoritesControl(AdvancedControl control) {
        DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(control.getDataSourceId());

        if (dataSource == null) {
            return false;
        }

        return dataSource.getType() == DataSource.Type.FAVORITES;
    }

    /**
     * Loads Reference datasource items for corresponding Favorite items in DB
     *
     * @param favoriteItems list of Favorites datasource items
     * @return list of Reference items, or empty list if there is error or no reference items found
     */
    public static List<DatasourceItem> loadReferencedItems(Collection<DatasourceItem> favoriteItems) {
        // group favorites items by the id of their parent datasource
        HashMap<Integer, List<DatasourceItem>> refDataSources = new HashMap<>();
        // Example: three favorites whose parentDataSourceId values are 5, 5 and 7 give the map {5:
        // two items, 7: one item}, so two selects run below instead of three.
        // getParentDataSourceId throws NumberFormatException for a missing or non-numeric id
        // before any query is sent.
        for (DatasourceItem favoriteItem : favoriteItems) {
            int parentDataSourceId = getParentDataSourceId(favoriteItem);
            if (!refDataSources.containsKey(parentDataSourceId)) {
                refDataSources.put(parentDataSourceId, new ArrayList<>());
            }
            refDataSources.get(parentDataSourceId).add(favoriteItem);
        }

        List<DatasourceItem> results = new ArrayList<>();
        // Groups are visited in HashMap order, so the returned items follow neither the input
        // order nor the order of the ids.
        for (int dataSourceId : refDataSources.keySet()) {
            List<DatasourceItem> items = refDataSources.get(dataSourceId);

            List<WhereItem> whereItems = new ArrayList<>();
            DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(dataSourceId);
            DataField primaryKeyField = dataSource.getPrimaryKeyField();
            DataField norranexIsDeletedField = dataSource.getFieldById("norranex_is_deleted");

            // The brackets keep the ORed key matches together, so the trailing deleted-row filter
            // applies to all of them: (pk = a OR pk = b) AND norranex_is_deleted = False.
            whereItems.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
            // Each favorite adds one OR-joined equality on the parent's primary key, and duplicate
            // keys simply repeat the same condition.
            for (DatasourceItem item : items) {
                String ref = getParentPk(item);
                whereItems.add(new WhereItem(primaryKeyField, AdvancedSearchCondition.EQUALS, ref, "OR"));
            }
            whereItems.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));
            // Rows flagged as deleted in the parent source are left out, so a favorite whose
            // target was deleted adds nothing to the result.
            whereItems.add(new WhereItem(norranexIsDeletedField, AdvancedSearchCondition.EQUALS, "False", "AND"));

            SelectDataQuery query = new SelectDataQuery();
            query.setWhereItems(whereItems);
            query.setDataSourceId(dataSourceId);

            try {
                // selectSync blocks the calling thread until this group's query returns.
                DataSourceSelectResult selectResult = DataSourceManager.getInstance().selectSync(query);
                // A failed or empty select leaves this group out, and the remaining groups are
                // still queried.
                if (selectResult.isSuccess() && selectResult.getTotal() > 0) {
                    results.addAll(selectResult.getItems());
                }
            } catch (Exception ex) {
                // Exceptions are logged and swallowed per group, so the caller sees fewer items
                // but never an error.
                Timber.e(ex);
            }
        }

        return results;
    }

    /**
     * Builds the same per-parent-source selects as loadReferencedItems, with the same bracketed
     * key list and deleted-row filter. It only collects them into one PackedDataQuery and does not
     * run them.
     */
    private static PackedDataQuery createSelectReferencedItemsQuery(Collection<DatasourceItem> favoriteItems) {
        // group favorites items by the id of their parent datasource
        HashMap<Integer, List<DatasourceItem>> refDataSources = new HashMap<>();
        for (DatasourceItem favoriteItem : favoriteItems) {
            int parentDataSourceId = getParentDataSourceId(favoriteItem);
            if (!refDataSources.containsKey(parentDataSourceId)) {
                refDataSources.put(parentDataSourceId, new ArrayList<>());
            }
            refDataSources.get(parentDataSourceId).add(favoriteItem);
        }
        PackedDataQuery packedDataQuery = new PackedDataQuery();

        for (int dataSourceId : refDataSources.keySet()) {
            List<DatasourceItem> items = refDataSources.get(dataSourceId);

            List<WhereItem> whereItems = new ArrayList<>();
            DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(dataSourceId);
            DataField primaryKeyField = dataSource.getPrimaryKeyField();
            DataField norranexIsDeletedField = dataSource.getFieldById("norranex_is_deleted");

            whereItems.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));

            for (DatasourceItem item : items) {
                String ref = getParentPk(item);
                whereItems.add(new WhereItem(primaryKeyField, AdvancedSearchCondition.EQUALS, ref, "OR"));
            }

            whereItems.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));
            whereItems.add(new WhereItem(norranexIsDeletedField, AdvancedSearchCondition.EQUALS, "False", "AND"));

            SelectDataQuery selectQuery = new SelectDataQuery();
            selectQuery.setWhereItems(whereItems);
            selectQuery.setDataSourceId(dataSourceId);
            // Adds one SelectDataQuery per distinct parent data source. An empty favorites
            // collection gives a packed query with no sub-queries.
            packedDataQuery.addQuery(selectQuery);
        }

        return packedDataQuery;
    }

    /**
     * Returns a cold Flowable: the packed request is sent only when a subscriber arrives, and it
     * runs on the subscribing thread. It emits a single result and completes. An exception thrown
     * by packedRequest reaches the subscriber as onError through Flowable.create.
     */
    private static Flowable<DataSourcePackedRequestResult> executeQuery(final PackedDataQuery query) {
        return Flowable.create(emitter -> {
            DataSourcePackedRequestResult result = DataSourceManager.getInstance().packedRequest(query);
            emitter.onNext(result);
            emitter.onComplete();
        }, BackpressureStrategy.BUFFER);
    }

    /**
     * Loads Reference datasource items for corresponding Favorite items in DB
     *
     * @param favoriteItems list of Favorites datasource items
     * @return list of Reference items, or empty list if no reference items found; emits an error if the request fails
     */
    public static Flowable<List<DatasourceItem>> loadFlowableReferencedItems(Collection<DatasourceItem> favoriteItems) {
        final PackedDataQuery query = createSelectReferencedItemsQuery(favoriteItems);

        // A null or unsuccessful packed result becomes an error. Otherwise the per-query results
        // are merged into one list.
        return executeQuery(query)
            .flatMap(result -> {
                if (result != null && result.isSuccess()) {
                    return Flowable.just(result.getResultsMap().values());
                }
                return Flowable.error(new Exception());
            })
            .flatMap(results -> {
                List<DatasourceItem> items = new ArrayList<>();
                for (DataSourceOperationResult operationResult : results) {
                    // The cast holds because createSelectReferencedItemsQuery only adds
                    // SelectDataQuery entries. A failed or empty sub-result is skipped without
                    // failing the whole list.
                    DataSourceSelectResult selectResult = (DataSourceSelectResult) operationResult;
                    if (selectResult.isSuccess() && selectResult.getTotal() > 0) {
                        items.addAll(selectResult.getItems());
                    }
                }
                return Flowable.just(items);
            });
    }

    public static String getParentPk(DatasourceItem item) {
        // Returns the raw referencePrimaryKey text, or null when the favorite has no such value.
        return item.getRawValues().get("referencePrimaryKey");
    }

    public static int getParentDataSourceId(DatasourceItem item) {
        // Integer.parseInt throws NumberFormatException when parentDataSourceId is absent or is
        // not a decimal integer.
        return Integer.parseInt(item.getRawValues().get("parentDataSourceId"));
    }


    /**
     * Deletes every favorite of the given user in the given favorites source that points at
     * parentItem, then emits whether the removal succeeded. A favorite must match the user id, the
     * parent primary key and the parent data source id together.
     */
    public static Flowable<Boolean> removeFromFavoritesByParent(final DatasourceItem parentItem, final int userId, final int favoritesDatasourceId) {
        return Flowable.create((FlowableEmitter<DataSourceRemoveResult> emitter) -> {

            String parentItemPrimaryKey = parentItem.getPrimaryKey();
            int parentItemDatasourceId = parentItem.getDataSourceId();

            DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(favoritesDatasourceId);
            // When the favorites data source is not in the config, nothing is removed and the
            // Flowable completes without emitting any Boolean.
            if (null != dataSource) {
                DataField parentDataSourceIdField = dataSource.getFieldById("parentDataSourceId");
                DataField referencePrimaryKeyField = dataSource.getFieldById("referencePrimaryKey");

                SelectDataQuery query = new SelectDataQuery();
                query.setDataSourceId(favoritesDatasourceId);
                List<WhereItem> whereItemsList = new ArrayList<>();
                whereItemsList.add(new WhereItem(dataSource.getFieldById("norranex_userid"), AdvancedSearchCondition.EQUALS, String.valueOf(userId), "AND"));
                whereItemsList.add(new WhereItem(referencePrimaryKeyField, AdvancedSearchCondition.EQUALS, parentItemPrimaryKey, "AND"));
                whereItemsList.add(new WhereItem(parentDataSourceIdField, AdvancedSearchCondition.EQUALS, String.valueOf(parentItemDatasourceId), "AND"));
                query.setWhereItems(whereItemsList);

                RemoveDataQuery removeDataQuery = new RemoveDataQuery(query);
                // The removal runs synchronously on the subscribing thread, and concatMap then
                // turns the single remove result into its success flag.
                DataSourceRemoveResult responseData = DataSourceManager.getInstance().removeSync(removeDataQuery);
                emitter.onNext(responseData);
            }
            emitter.onComplete();
        }, BackpressureStrategy.BUFFER).concatMap(dataSourceOperationResult -> Flowable.just(dataSourceOperationResult.isSuccess()));
    }

    /**
     * Asks asynchronously for the user's reference-mode favorites that point at item, and passes
     * the select result to asyncHandler. An invalid item throws before any query starts.
     */
    public static void requestFromFavorites(DatasourceItem item, int userId, int favoritesDatasourceId, AsyncHandler<DataSourceSelectResult> asyncHandler) throws Exception {
        DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(favoritesDatasourceId);

        if (DatasourceItem.isItemValid(item)) {
            int parentDatasourceId = item.getDataSourceId();
            String parentPrimaryKey = item.getPrimaryKey();

            SelectDataQuery query = new SelectDataQuery();
            query.setDataSourceId(favoritesDatasourceId);

            List<WhereItem> whereItemsList = new ArrayList<>();
            whereItemsList.add(new WhereItem(dataSource.getFieldById("norranex_userid"), AdvancedSearchCondition.EQUALS, String.valueOf(userId), "AND"));
            whereItemsList.add(new WhereItem(dataSource.getFieldById("favoritesMode"), AdvancedSearchCondition.EQUALS, "Reference", "AND"));
            whereItemsList.add(new WhereItem(dataSource.getFieldById("parentDataSourceId"), AdvancedSearchCondition.EQUALS, String.valueOf(parentDatasourceId), "AND"));
            whereItemsList.add(new WhereItem(dataSource.getFieldById("referencePrimaryKey"), AdvancedSearchCondition.EQUALS, parentPrimaryKey, "AND"));

            query.setWhereItems(whereItemsList);
            // Integer.MAX_VALUE as the page size returns all matches in one page instead of only
            // the first page.
            query.setPageSize(Integer.MAX_VALUE);

            DataSourceManager.getInstance().select(query, asyncHandler);

        } else {
            throw new Exception("DatasourceItem is not valid");
        }
    }

    /**
     * Maps Json string (in format "{"key1":"value1", ..."keyN":"valueN"}"). Key means Favorites mapping
     * id, whereas value means Reference mapping id
     */
    public static Map<String, String> parseMapping(String mappingJsonString) {
        // Example: {"title":"name","note":""} gives title→name and note→"". Values are read with
        // getAsString, so each must be a JSON primitive, and input that is not a JSON object fails
        // on the cast.
        Map<String, String> mappingsMap = new HashMap<>();

        JsonObject mappingJsonObject = (JsonObject) new JsonParser().parse(mappingJsonString);
        for (Map.Entry<String, JsonElement> mappingEntry : mappingJsonObject.entrySet()) {
            String key = mappingEntry.getKey(), value = mappingEntry.getValue().getAsString();
            mappingsMap.put(key, value);
        }
        return mappingsMap;
    }

    /**
     * Works on favoritesItem.copy() and fills each mapped favorites field with the reference
     * item's raw value for the mapped reference id.
     */
    public static DatasourceItem getMappedItem(DatasourceItem favoritesItem, DatasourceItem referenceItem) {
        String mappingJsonString = favoritesItem.getRawValues().get("referenceMapping");
        JsonObject mappingJsonObject = (JsonObject) new JsonParser().parse(mappingJsonString);
        DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(favoritesItem.getDataSourceId());
        DatasourceItem mappedItem = favoritesItem.copy();
        Map<String, String> mappingsMap = parseMapping(mappingJsonString);
        for (String favoritesMappingId : mappingsMap .keySet()) {
            String referenceMappingId = mappingsMap.get(favoritesMappingId);
            // Mappings with an empty reference id are skipped, so that field keeps whatever the
            // copy holds. With the example mapping above, only title is overwritten, from the
            // reference item's name value.
            if (org.apache.commons.lang3.StringUtils.isEmpty(referenceMappingId)) {
                continue;
            }
            // A reference id that the reference item lacks passes null as the value.
            DataSourceUtils.fillDataSourceItem(dataSource, mappedItem, favoritesMappingId,
                    referenceItem.getRawValues().get(referenceMappingId));
        }
        return mappedItem;
    }

}
