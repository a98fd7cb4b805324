/*
 * Keys DatasourceItem rows for the multiple-check manager with the same rule as
 * AbstractCheckManager's default: hashCode, or 0 for null.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.database.DatasourceItem;

/**
 * Any number of checked rows, known by DatasourceItem.hashCode, the key a table selection value
 * keeps for each of its rows.
 */
public class DatasourceMultipleItemCheckManager extends MultipleItemsCheckManager<DatasourceItem> {

    @Override
    protected int getItemHashCode(DatasourceItem item) {
        return item == null ? 0 : item.hashCode();
    }
}
