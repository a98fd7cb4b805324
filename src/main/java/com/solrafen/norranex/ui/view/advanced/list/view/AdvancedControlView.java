/*
 * Declares the calls a list presenter makes on its view: attaching the presenter and data adapter,
 * loading and error indicators, row change notices, toolbar and detail or edit sub-views,
 * messages, and the share flow from the choice dialog to email or PDF display.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.view.advanced.list.presenter.AdvancedListPresenter;
import com.solrafen.norranex.ui.view.advanced.list.presenter.CheckableDataProvider;

import java.io.File;
import java.util.List;

/**
 * The view of an advanced list, as its presenter drives it.
 */
public interface AdvancedControlView {

    void setPresenter(AdvancedListPresenter presenter);

    /**
     * The permissions decide, row by row, whether edit and delete are offered.
     */
    void initAdapter(CheckableDataProvider<DatasourceItem> dataProvider, CellViewAdapter.EditPermissions editPermissions);

    void showLoading();

    void hideLoading();

    void showItemLoadingIndicator();

    void hideItemLoadingIndicator();

    void onDataLoaded();

    void showDataLoadingError(Throwable e);

    void onSearchStarted();

    /**
     * Rows are addressed by adapter position, as in CellViewAdapter.
     */
    void itemChanged(int position);

    void itemRangeChanged(int position, int itemCount);

    void dataInvalidated();

    void onItemRemoved(int position);

    DetailView getDetailView();

    ItemEditView getEditView();

    ToolbarViewWrapper getToolbar();

    void setToolbarMode(int toolbarMode);

    void showToast(String message);

    void showMessage(String message);

    void showError(Throwable e);

    void showShareDialog(CharSequence[] items);

    void onCloseShare();

    void openEmailClient(File report, List<String> attaches);

    void showPdf(File report);
}
