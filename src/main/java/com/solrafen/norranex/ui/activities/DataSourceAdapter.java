/*
 * Loads a list of DatasourceItem rows for a SelectDataQuery through DataSourceInteractor and
 * reports progress to an optional Listener. doQuery starts a load that first clears the current
 * items and cancels any earlier load. It then runs the query on the io scheduler, drops null and
 * deleted items, and on the main thread replaces the item list and notifies the listener. getItem
 * and remove act on the last loaded list.
 */
package com.solrafen.norranex.ui.activities;

import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.ui.view.advanced.list.presenter.DataSourceInteractor;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class DataSourceAdapter {

    private List<DatasourceItem> availableItems;

    private Listener listener;
    private int totalCount = -1;
    private boolean isLoading = false;

    private DataSourceInteractor interactor = new DataSourceInteractor();
    private final CompositeDisposable compositeSubscription = new CompositeDisposable();
    private SelectDataQuery query;

    public DataSourceAdapter(SelectDataQuery query) {
        this.query = query;
        availableItems = new ArrayList<>();
    }

    public int getCurrentCount() {
        return availableItems.size();
    }

    public void doQuery() {
        if (query != null) {
            // Does nothing when constructed with a null query; otherwise it passes a new
            // SelectDataQuery built from the stored one.
            loadData(new SelectDataQuery(query));
        }
    }

    private void loadData(final SelectDataQuery query) {
        // clear() disposes any subscription still running, so only the latest load can deliver
        // results.
        clear();
        isLoading = true;
        onDataLoadingStarted();
        // totalCount takes the total reported by the result, which can exceed the list size after
        // filtering: a total of 50 with 2 deleted items leaves 48 items but totalCount 50.
        Disposable subscription = interactor.load(query)
                .doOnSuccess(value -> totalCount = value.getTotal())
                .subscribeOn(Schedulers.io())
                .flatMap(value -> Single.just(value.getItems()))
                .subscribeOn(Schedulers.io())
                .flatMap(value -> Observable.fromIterable(value)
                        .filter(item -> item != null && !item.isNorranexIsDeleted()).toList())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> {
                    isLoading = false;
                    // The filtered list replaces the previous one rather than being appended to
                    // it.
                    availableItems = value;
                    onDataLoaded(value);
                }, e -> {
                    isLoading = false;
                    Timber.e(e);
                    onDataLoadingError(e);
                });

        compositeSubscription.add(subscription);
    }

    private void onDataLoadingStarted() {
        if (listener != null) {
            listener.onDataLoadingStarted(this);
        }
    }

    private void onDataLoaded(List<DatasourceItem> result) {
        if (listener != null) {
            listener.onDataLoaded(this, result);
        }
    }

    private void onDataLoadingError(Throwable e) {
        if (listener != null) {
            listener.onDataLoadingError((Exception)e);
        }
    }

    public DatasourceItem getItem(int position) {
        return availableItems.get(position);
    }

    public void remove(DatasourceItem item) {
        availableItems.remove(item);
        // Decrements even when the item was not in the list.
        totalCount--;
    }

    public void clear() {
        if (availableItems != null) {
            availableItems.clear();
        }
        totalCount = 0;
        // Disposes pending loads but keeps the CompositeDisposable usable for later ones.
        compositeSubscription.clear();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public SelectDataQuery getQuery() {
        return query;
    }

    public interface Listener {
        void onDataLoadingStarted(DataSourceAdapter adapter);
        void onDataLoadingError(Exception exception);
        void onDataLoaded(DataSourceAdapter adapter, List<DatasourceItem> list);
    }
}
