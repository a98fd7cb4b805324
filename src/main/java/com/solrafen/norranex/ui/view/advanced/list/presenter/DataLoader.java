/*
 * Declares the loading side of a list: fetching the next page as a Single, filling an item with
 * the fields of related items, asking whether more pages remain and switching to another query.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.SelectDataQuery;

import io.reactivex.Single;

import java.util.List;

/**
 * Loads the rows of a list page by page into its data provider.
 */
public interface DataLoader {

    /**
     * The next page of rows, added to the provider when it arrives.
     */
    Single<List<DatasourceItem>> getSingleData();

    /**
     * The item with the fields of its one-to-one related items added.
     */
    Single<DatasourceItem> fillItemFromRelationship(DatasourceItem item, DataSource dataSource);

    boolean hasMoreData();

    boolean changeQuery(SelectDataQuery query);
}
