/*
 * Keys DatasourceItem rows for the single-check manager with the same rule as
 * AbstractCheckManager's default: hashCode, or 0 for null.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.database.DatasourceItem;

/**
 * At most one checked row, known by DatasourceItem.hashCode, the key a table selection value keeps
 * for its row.
 */
public class DatasourceSingleItemCheckManager extends SingleItemsCheckManager<DatasourceItem> {

    @Override
    protected int getItemHashCode(DatasourceItem item) {
        return item == null ? 0 : item.hashCode();
    }
}
