/*
 * Drives a list control bound to one data source. It builds a select query from the control's
 * sort, server search conditions and filter, then loads pages through DataLoader on the io
 * scheduler and delivers them to the view on the main thread. It also handles clicks, checks,
 * edit, delete, search and sharing. The data provider holds the items and the CheckManager holds
 * the selection; both reach the view's adapter in the constructor. Load subscriptions live in
 * compositeDisposable and share subscriptions in interactorDisposable. onDestroy clears both and
 * drops the view, after which loadData returns at once.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceInvalidateListener;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.view.advanced.list.view.AdvancedControlView;
import com.solrafen.norranex.ui.view.advanced.list.view.ListEditPermissions;
import com.solrafen.norranex.utils.ServerSearchConditions;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SValue;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class AdvancedListPresenterImpl implements AdvancedListPresenter {
    /**
     * Holds page loads and detail loads. It is cleared before each new query, so results of an
     * older query are not delivered.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Holds share requests. Only onDestroy clears it, so starting a new query does not cancel a
     * share in progress.
     */
    protected final CompositeDisposable interactorDisposable = new CompositeDisposable();
    private AdvancedControl control;
    private DatasourceItem parentDatasourceItem;
    private DataSource dataSource;
    protected AdvancedControlView view;
    protected DataSourceInteractor dataSourceInteractor;
    private DataSourceDataProvider dataProvider;
    private DataLoader dataLoader;
    private NewNorranexRequestor requestor;

    private CheckManager<DatasourceItem> checkManager;

    public AdvancedListPresenterImpl(AdvancedControl control, final DatasourceItem parentDatasourceItem, final DataSourceDataProvider dataProvider, DataLoader loader, NewNorranexRequestor requestor, final DataSourceInteractor dataSourceInteractor, final AdvancedControlView view) {
        this.control = control;
        this.parentDatasourceItem = parentDatasourceItem;
        // Resolved once from the global config; onDataSourceInvalidated guards against it being
        // null.
        this.dataSource = NorranexApplication.getConfig().getDataSourceById(control.getDataSourceId());
        this.view = view;
        this.dataSourceInteractor = dataSourceInteractor;
        this.dataProvider = dataProvider;
        this.dataLoader = loader;
        this.requestor = requestor;
        // The view gets the presenter first. The check manager is created and given to the
        // provider before the adapter is built over that provider. Edit permissions come from the
        // control's flags and the current user's id.
        view.setPresenter(this);
        this.checkManager = createCheckManager();
        dataProvider.setCheckManager(checkManager);
        view.initAdapter(dataProvider, new ListEditPermissions(control.isUserHasUpdatePermission(), control.isUserHasDeletePermission(), control.isAllowChangeToOwner(), NorranexApplication.getInstance().getUserInfo().getID()));
    }

    protected AdvancedControlView getView() {
        return view;
    }

    @Override
    public final void onAttachedToWindow() {
    }

    @Override
    public final void onDetachedFromWindow() {
    }

    @Override
    public void loadData() {
        if (view == null) {
            return;
        }
        // When the filter is not ready, the list is emptied instead of loaded, so rows from an
        // earlier filter do not stay on screen.
        if (!control.getServerSearchOptions().isFilterReady(null)) {
            Timber.d("search filter is not ready");
            clearItems();
            return;
        }

        SelectDataQuery loadQuery = createSelectQuery();

        load(loadQuery);
    }

    protected void load(SelectDataQuery q) {
        // If changeQuery returns false, nothing happens and the current items and selection stay.
        // Otherwise pending loads are cancelled, the selection and items are cleared, and the
        // first page is requested.
        if (dataLoader.changeQuery(q)) {
            unsubscribeLoading();
            clearSelection();
            dataProvider.clear();
            view.showLoading();
            loadMore(new DisposableSingleObserver<List<DatasourceItem>>() {
                @Override
                public void onSuccess(List<DatasourceItem> datasourceItems) {
                    view.hideLoading();
                    onItemsLoaded(datasourceItems);
                }

                @Override
                public void onError(Throwable e) {
                    view.hideLoading();
                    onDataLoadingError(e);
                }
            });
        }
    }

    private void unsubscribeLoading() {
        compositeDisposable.clear();
        Timber.v("Unsubscribed from loading subscription");
    }

    protected boolean hasMoreData() {
        return dataLoader.hasMoreData();
    }

    /**
     * The loader's work runs on the io scheduler and the observer is called on the main thread.
     * The subscription is tracked so it can be cancelled by the next query or onDestroy.
     */
    protected void loadMore(DisposableSingleObserver<List<DatasourceItem>> singleObserver) {
        Disposable disposable = dataLoader.getSingleData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(singleObserver);
        compositeDisposable.add(disposable);
    }

    @Override
    public void onItemClick(int position) {
        onItemLoad(dataProvider.getItem(position));
    }

    /**
     * Fills the item's related data off the main thread, then shows the filled item in the detail
     * view together with the original. On failure, the error is logged and only the spinner is
     * hidden.
     */
    protected void onItemLoad(final DatasourceItem dsItem) {
        Timber.d("onItemLoaded");
        view.getDetailView().showLoading();

        Disposable disposable = dataLoader
                .fillItemFromRelationship(dsItem, dataSource)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(item -> {
                    Timber.d("onPostExecute");
                    view.getDetailView().hideLoading();
                    view.getDetailView().show(item, dsItem);
                }, throwable -> {
                    Timber.e(throwable);
                    view.getDetailView().hideLoading();
                });
        compositeDisposable.add(disposable);
    }

    @Override
    public void onItemCheck(int position, boolean isChecked) {
        // The checked state is stored in the check manager, then the row is redrawn.
        checkItemInternal(dataProvider.getItem(position), position, isChecked);
        view.itemChanged(position);
    }

    /**
     * Overridable hook for checking an item. Without a check manager it does nothing.
     */
    protected void checkItemInternal(DatasourceItem item, int position, boolean isChecked) {
        if (checkManager != null) {
            checkManager.setItemChecked(item, isChecked);
        }
    }

    private boolean isAllItemsChecked() {
        // With an empty list and nothing checked, 0 equals 0, so this returns true.
        return checkManager != null && checkManager.getItemCheckedCount() == dataProvider.getCount();
    }

    private boolean isEmptyItemsChecked() {
        // A missing check manager counts as nothing checked.
        return checkManager == null || checkManager.getItemCheckedCount() <= 0;
    }

    @Override
    public void addItem() {
        // The new empty item gets this control's data source and the parent item before the edit
        // view opens it.
        DatasourceItem datasourceItem = DatasourceItem.createEmpty();
        datasourceItem.setDataSourceId(control.getDataSourceId());
        datasourceItem.setParentItem(parentDatasourceItem);
        view.getEditView().add(datasourceItem, parentDatasourceItem);
    }

    @Override
    public void editItem(int position) {
        DatasourceItem editItem = dataProvider.getItem(position);
        view.getEditView().edit(editItem, parentDatasourceItem);
    }

    @Override
    public void deleteItem(int position) {
        try {
            // The row is removed from the provider and the view before the server call, so the
            // list updates at once. A failed or errored removal only shows a toast and does not
            // put the row back. The view is checked for null because the result can arrive after
            // onDestroy.
            DatasourceItem deleteItem = dataProvider.getItem(position);
            dataProvider.remove(deleteItem);
            view.onItemRemoved(position);
            dataSourceInteractor.removeItem(deleteItem)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(dataSourceRemoveResult -> {
                                if (view != null && !dataSourceRemoveResult.isSuccess()) {
                                    view.showToast("Delete item failed");
                                }
                            },
                            throwable -> {
                                if (view != null) {
                                    view.showToast("Delete item failed");
                                }
                            });
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    @Override
    public void clearItems() {
        dataProvider.clear();
        view.dataInvalidated();
    }

    @Override
    public void onShareClicked() {
        // The checks run in order: nothing selected, then no connection. Only after both pass are
        // the options built, and a single option is shared directly without a dialog.
        if (isEmptyItemsChecked()) {
            view.showToast(Utils.getLocalString("noneSelectedMessage", "None selected"));
        } else if (!Utils.isConnected()) {
            view.showMessage(Utils.getLocalString("noInternetConnection", "No internet connection"));
        } else {
            CharSequence[] shareOptions = getShareOptions();
            if (shareOptions.length == 1) {
                share(shareOptions[0].toString());
            } else {
                view.showShareDialog(shareOptions);
            }
        }
    }

    private CharSequence[] getShareOptions() {
        CharSequence[] shareOptions;
        // With no configured options, "email" is the only choice, which leads straight to share.
        // Each configured option is cast to CharSequence.
        if (control.getShareOptions().isEmpty()) {
            shareOptions = new CharSequence[]{"email"};
        } else {
            shareOptions = new CharSequence[control.getShareOptions().size()];
            for (int i = 0; i < shareOptions.length; i++) {
                shareOptions[i] = (CharSequence) control.getShareOptions().get(i);
            }
        }
        return shareOptions;
    }

    @Override
    public void share(final String which) {
        // The checked items are copied into a new list before the view leaves share mode.
        Collection<DatasourceItem> checkedItem = getCheckedItems();
        view.onCloseShare();
        ShareListItemsInteractorImpl shareItemsInteractor = new ShareListItemsInteractorImpl(control);
        getView().showLoading();
        // email format 0: build the PDF locally, otherwise let the server send it
        if (control.getEmailFormat() == 0) {
            interactorDisposable.add(shareItemsInteractor.makePdf(checkedItem, dataSource, requestor)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(file -> {
                        view.hideLoading();
                        // The "email" option opens the mail client with the PDF plus the stored
                        // paths of audio and video fields. Any other option just displays the PDF.
                        if ("email".equals(which)) {
                            List<String> attaches = collectAttachesForEmail(checkedItem, dataSource);
                            view.openEmailClient(file, attaches);
                        } else {
                            view.showPdf(file);
                        }
                    }, throwable -> {
                        Timber.e(throwable);
                        view.hideLoading();
                        view.showError(throwable);
                    }));
        } else {
            // Here the server produces and sends the PDF, and on completion the control's success
            // message is shown.
            interactorDisposable.add(shareItemsInteractor.sendPdf(checkedItem, dataSource, requestor)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(() -> {
                        view.hideLoading();
                        view.showMessage(control.getEmailSuccessMessage());
                    }, throwable -> {
                        Timber.e(throwable);
                        view.hideLoading();
                        view.showError(throwable);
                    }));
        }
    }

    private List<DatasourceItem> getCheckedItems() {
        List<DatasourceItem> checkedItem = new ArrayList<>();
        // Walks the provider's items, so only items still in the list can be shared, whatever else
        // the check manager holds.
        for (DatasourceItem ds : dataProvider.getItems()) {
            if (checkManager.isItemChecked(ds)) {
                checkedItem.add(ds);
            }
        }
        return checkedItem;
    }

    /**
     * Collects the string form of each non-empty value whose field type is video or audio, and
     * skips keys unknown to the data source. For two items with one filled video field each, two
     * paths are returned.
     */
    private List<String> collectAttachesForEmail(Collection<DatasourceItem> data, DataSource dataSource) {
        List<String> attachPaths = new ArrayList<>();
        for (DatasourceItem item : data) {
            for (Map.Entry<String, SValue> entry : item.getValues().entrySet()) {
                DataField field = dataSource.getFieldById(entry.getKey());
                if (field != null && (field.getFieldType().equals("video") || field.getFieldType().equals("audio"))) {
                    if (StringUtils.isNotEmpty(entry.getValue().toString())) {
                        attachPaths.add(entry.getValue().toString());
                    }
                }
            }
        }
        return attachPaths;
    }

    @Override
    public void search(String keyword) {
        view.onSearchStarted();
        SelectDataQuery query = createSelectQuery();
        // The control turns the keyword and the normal query into a search query, and the parent
        // item is set on that result. load then reloads only if changeQuery accepts it.
        SelectDataQuery searchQuery = control.getSimpleSearchQuery(keyword, query);
        searchQuery.setParentDataSourceItem(parentDatasourceItem);
        load(searchQuery);

    }

    @Override
    public void selectAll(boolean checked) {
        // Checking all marks the items currently in the provider.
        if (checked) {
            List<DatasourceItem> datasourceItems = dataProvider.getItems();
            checkManager.setCheckedItems(datasourceItems);
        } else {
            clearSelection();
        }
        view.dataInvalidated();
    }

    public void clearSelection() {
        if (checkManager != null) {
            checkManager.uncheckAllItems();
        }
    }


    @Override
    public void onDataSourceInvalidated(int dataSourceId, DataSourceInvalidateListener.Reason reason, List<String> affectedRecordsPrimaryKeys) {
        // Only invalidations of this control's data source matter. Deleted records do not trigger
        // a reload, so a row removed by deleteItem is not fetched again.
        if (dataSource != null && dataSource.getId() == dataSourceId) {
            if (reason != DataSourceInvalidateListener.Reason.RECORD_DELETED) {
                loadData();
            }

        }
    }

    @Override
    public void onScrollChanged(int firstVisible, int lastVisible) {
        // Loads the next page once the last loaded row becomes visible. For example, with 20
        // items, lastVisible 19 triggers it if the loader reports more data.
        if (lastVisible == dataProvider.getCount() - 1 && hasMoreData()) {
            view.showItemLoadingIndicator();
            loadMore(new DisposableSingleObserver<List<DatasourceItem>>() {
                @Override
                public void onSuccess(List<DatasourceItem> datasourceItems) {
                    view.hideItemLoadingIndicator();
                    onItemsLoaded(datasourceItems);

                }

                @Override
                public void onError(Throwable e) {
                    view.hideItemLoadingIndicator();
                    onDataLoadingError(e);
                }
            });
        }

    }

    @Override
    public void syncSelectAllButtonState() {
        // Passes 3 when every loaded item is checked and 4 otherwise; an empty list counts as all
        // checked.
        int statusCode = isAllItemsChecked() ? 3 : 4;
        view.setToolbarMode(statusCode);
    }

    @Override
    public void enableShareMode() {
        view.setToolbarMode(1);
        view.dataInvalidated();
    }

    @Override
    public void onCloseShare() {
        clearSelection();
        view.setToolbarMode(0);
        view.dataInvalidated();
    }

    @Override
    public void onDestroy() {
        // Cancels share and load work, unregisters the provider's listeners and empties it, then
        // drops the view.
        interactorDisposable.clear();
        unsubscribeLoading();
        dataProvider.unregisterAll();
        dataProvider.clear();
        view = null;
    }

    public void onItemsLoaded(List<DatasourceItem> items) {
        // When the provider's count differs from the page size, the range from count minus page
        // size to count plus page size is reported. For example, 40 items after a 20-item page
        // give 20 to 60. Equal sizes, as on a first page of 20 with 20 items, or a null list
        // invalidate the whole list.
        if (items != null && dataProvider.getCount() != items.size()) {
            view.itemRangeChanged(dataProvider.getCount() - items.size(), dataProvider.getCount() + items.size());
        } else {
            view.dataInvalidated();
        }
        view.onDataLoaded();
    }

    private void onDataLoadingError(Throwable e) {
        Timber.e(e);
        view.showDataLoadingError(e);
    }

    protected SelectDataQuery createSelectQuery() {
        SelectDataQuery selectDatasourceQuery = new SelectDataQuery();
        selectDatasourceQuery.setDataSourceId(control.getDataSourceId());
        selectDatasourceQuery.setSortOptions(control.getSortOptions());
        // Variables in the server search options are resolved with null as their input, and the
        // control's filter is applied after the where items. Cache reads are turned off for this
        // query.
        ServerSearchConditions searchConditions = control.getServerSearchOptions().replaceVariables(null);
        selectDatasourceQuery.setRequestParams(searchConditions.requestParams);
        selectDatasourceQuery.setWhereItems(searchConditions.whereItems);
        control.assignSearchFilter(selectDatasourceQuery);
        selectDatasourceQuery.setParentDataSourceItem(parentDatasourceItem);
        selectDatasourceQuery.setAllowSelectFromCache(false);
        return selectDatasourceQuery;
    }

    /**
     * Subclasses may return another CheckManager. It is created during construction and passed to
     * the provider.
     */
    protected CheckManager<DatasourceItem> createCheckManager() {
        return new DatasourceMultipleItemCheckManager();
    }

    protected AdvancedControl getControl() {
        return control;
    }

    protected CheckManager<DatasourceItem> getCheckManager() {
        return checkManager;
    }

    public DataSourceDataProvider getDataProvider() {
        return dataProvider;
    }

    protected NewNorranexRequestor getRequestor() {
        return requestor;
    }
}
