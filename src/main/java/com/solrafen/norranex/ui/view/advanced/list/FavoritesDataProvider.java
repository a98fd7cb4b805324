/*
 * Keeps a map of referenced items beside the favorites list held by the parent provider. The map
 * is keyed by a data source id and a primary key joined with an underscore. setReferencedItems
 * fills the map, and a REFERENCE-mode favorite is looked up by its parent data source id and
 * parent key, so both sides use the same key format. remove and clear keep the map in step with
 * the list.
 */
package com.solrafen.norranex.ui.view.advanced.list;

import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.view.advanced.list.presenter.DataSourceDataProvider;
import com.solrafen.norranex.utils.FavoritesUtils;

import java.util.HashMap;
import java.util.List;

public class FavoritesDataProvider extends DataSourceDataProvider {
    /**
     * Keys look like "12_abc": data source id, underscore, primary key. A later put with the same
     * key replaces the earlier item.
     */
    private final HashMap<String, DatasourceItem> referencedItemsMap = new HashMap<>();

    @Override
    protected void remove(DatasourceItem datasourceItem) {
        super.remove(datasourceItem);
        // Only REFERENCE-mode favorites lose an entry here, and the key comes from the favorite's
        // parent fields, not its own.
        removeReferencedItemsMap(datasourceItem);

    }

    @Override
    protected void clear() {
        super.clear();
        clearReferencedItemsMap();
    }

    private void clearReferencedItemsMap() {
        referencedItemsMap.clear();
    }

    private void removeReferencedItemsMap(final DatasourceItem datasourceItem) {
        final FavoritesUtils.FavoritesMode favoritesMode = FavoritesUtils.getItemMode(datasourceItem);
        if (favoritesMode == FavoritesUtils.FavoritesMode.REFERENCE) {
            String mapKey = getMapKeyFromFavoritesItem(datasourceItem);
            referencedItemsMap.remove(mapKey);
        }
    }

    /**
     * Adds to the map without clearing it first, so repeated calls accumulate entries; a duplicate
     * key keeps the last item given.
     */
    public void setReferencedItems(List<DatasourceItem> referencedItems) {
        for (DatasourceItem referencedItem : referencedItems)
            referencedItemsMap.put(getMapKeyFromReferencedItem(referencedItem), referencedItem);
    }

    private String getMapKeyFromReferencedItem(DatasourceItem referencedItem) {
        int dataSourceId = referencedItem.getDataSourceId();
        String pk = referencedItem.getPrimaryKey();
        return String.valueOf(dataSourceId) + "_" + pk;
    }

    public boolean isContainsItem(DatasourceItem favoritesItem) {
        String keyWhichMayContainReferencedItem = getMapKeyFromFavoritesItem(favoritesItem);
        return referencedItemsMap.containsKey(keyWhichMayContainReferencedItem);
    }

    /**
     * A REFERENCE favorite is merged with its referenced record through
     * FavoritesUtils.getMappedItem. When no referenced record is stored, the favorite itself is
     * passed as both arguments. Items in other modes come back unchanged.
     */
    public DatasourceItem getReferencedItem(int position) {
        final DatasourceItem itemFromProvider = getItem(position);

        final FavoritesUtils.FavoritesMode favoritesMode = FavoritesUtils.getItemMode(itemFromProvider);

        if(favoritesMode == FavoritesUtils.FavoritesMode.REFERENCE) {
            final DatasourceItem referencedItem = getReferencedItem(itemFromProvider);
            return FavoritesUtils.getMappedItem(itemFromProvider, referencedItem);
        } else {
            return itemFromProvider;
        }
    }

    /**
     * If the key is absent, the given item is returned, so a missing entry yields the item itself
     * rather than null.
     */
    public DatasourceItem getReferencedItem(DatasourceItem dsItem) {
        String key = getMapKeyFromFavoritesItem(dsItem);
        if(referencedItemsMap.containsKey(key))
            return referencedItemsMap.get(key);
        else
            return dsItem;

    }

    /**
     * Uses the same id_key format as getMapKeyFromReferencedItem, built from the favorite's parent
     * fields. For example, parent source 7 and parent key "A1" give "7_A1", which matches a
     * referenced item with source 7 and key "A1".
     */
    private String getMapKeyFromFavoritesItem(DatasourceItem favoritesItem) {
        int parentReferencedSourceId = FavoritesUtils.getParentDataSourceId(favoritesItem);
        String parentPk = FavoritesUtils.getParentPk(favoritesItem);
        return String.valueOf(parentReferencedSourceId) + "_" + parentPk;
    }
}
