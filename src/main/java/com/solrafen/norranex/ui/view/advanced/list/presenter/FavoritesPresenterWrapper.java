/*
 * Wraps an AdvancedListPresenterImpl and forwards every AdvancedListPresenter call to it
 * unchanged, except item clicks. A click looks up the referenced item for that position in the
 * wrapped presenter's FavoritesDataProvider and hands it to onItemLoad, so the favorite's target
 * item is opened rather than the favorite row itself. Lifecycle, loading, checking, sharing,
 * searching and invalidation all run on the wrapped presenter's state.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.database.DataSourceInvalidateListener;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.view.advanced.list.FavoritesDataProvider;

import java.util.List;

public class FavoritesPresenterWrapper implements AdvancedListPresenter{
    /**
     * Holds all list state, and the wrapper keeps none of its own.
     */
    private final AdvancedListPresenterImpl advancedListPresenter;

    public FavoritesPresenterWrapper(AdvancedListPresenterImpl advancedListPresenter) {
        this.advancedListPresenter = advancedListPresenter;
    }

    @Override
    public void onAttachedToWindow() {
        advancedListPresenter.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        advancedListPresenter.onDetachedFromWindow();
    }

    @Override
    public void loadData() {
        advancedListPresenter.loadData();
    }

    @Override
    public void onItemClick(int position) {
        // The cast requires the wrapped presenter to have been built with a FavoritesDataProvider.
        // Any other provider type fails here with ClassCastException.
        DatasourceItem item = ((FavoritesDataProvider) advancedListPresenter.getDataProvider()).getReferencedItem(position);
        // Calling onItemLoad with the resolved item, rather than forwarding the position to
        // onItemClick, passes on the referenced item instead of the favorite at that position.
        advancedListPresenter.onItemLoad(item);
    }

    @Override
    public void onItemCheck(int position, boolean isChecked) {
        advancedListPresenter.onItemCheck(position, isChecked);
    }


    @Override
    public void addItem() {
        advancedListPresenter.addItem();
    }

    @Override
    public void editItem(int position) {
        advancedListPresenter.editItem(position);
    }

    @Override
    public void deleteItem(int position) {
        advancedListPresenter.deleteItem(position);
    }

    @Override
    public void clearItems() {
        advancedListPresenter.clearItems();
    }

    @Override
    public void onShareClicked() {
        advancedListPresenter.onShareClicked();
    }

    @Override
    public void share(String action) {
        advancedListPresenter.share(action);
    }

    @Override
    public void search(String searchText) {
        advancedListPresenter.search(searchText);
    }

    @Override
    public void selectAll(boolean selectAll) {
        advancedListPresenter.selectAll(selectAll);
    }

    @Override
    public void onDataSourceInvalidated(int datasourceId, DataSourceInvalidateListener.Reason reason, List<String> affectedRecordsPrimaryKeys) {
        // Invalidation events are forwarded without filtering, so the wrapped presenter alone
        // decides whether to reload.
        advancedListPresenter.onDataSourceInvalidated(datasourceId, reason, affectedRecordsPrimaryKeys);
    }

    @Override
    public void onScrollChanged(int firstVisible, int lastVisible) {
        advancedListPresenter.onScrollChanged(firstVisible, lastVisible);
    }

    @Override
    public void syncSelectAllButtonState() {
        advancedListPresenter.syncSelectAllButtonState();
    }

    @Override
    public void enableShareMode() {
        advancedListPresenter.enableShareMode();
    }

    @Override
    public void onCloseShare() {
        advancedListPresenter.onCloseShare();
    }

    @Override
    public void onDestroy() {
        advancedListPresenter.onDestroy();
    }
}
