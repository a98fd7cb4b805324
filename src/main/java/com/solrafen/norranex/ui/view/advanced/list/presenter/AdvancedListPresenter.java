/*
 * Declares the presenter side of an advanced list: lifecycle hooks, paged loading, row actions by
 * position, sharing, search, select-all and reactions to data source invalidation. The view
 * forwards user events here, and AdvancedControlView declares the calls the presenter makes back.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.database.DataSourceInvalidateListener;

import java.util.List;

/**
 * What a list view asks of its presenter.
 */
public interface AdvancedListPresenter {

    void onAttachedToWindow();

    void onDetachedFromWindow();

    void loadData();

    void onItemClick(int position);

    void onItemCheck(int position, boolean isChecked);

    void addItem();

    void editItem(int position);

    void deleteItem(int position);

    void clearItems();

    void onShareClicked();

    void share(String which);

    void search(String keyword);

    void selectAll(boolean checked);

    /**
     * Receives the data source id, the kind of change and the primary keys of the rows it touched.
     */
    void onDataSourceInvalidated(int dataSourceId, DataSourceInvalidateListener.Reason reason, List<String> affectedRecordsPrimaryKeys);

    void onScrollChanged(int firstVisible, int lastVisible);

    void syncSelectAllButtonState();

    void enableShareMode();

    void onCloseShare();

    void onDestroy();
}
