/*
 * Pages through a data-source select query one page per nextPage call. The query's start index is
 * advanced just before each load, and the total and item count from each result decide whether
 * another page exists. isLoading prevents overlapping loads and is cleared on success, error or
 * disposal. Null and deleted items are removed from the returned list, but they still count toward
 * the position compared with the total.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.SelectDataQuery;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;

import timber.log.Timber;

public class DataSourceDataPager implements DataPager<DatasourceItem, SelectDataQuery> {

    private SelectDataQuery query;
    /**
     * -1 means the total is unknown because no page has been loaded yet.
     */
    private int total = -1;
    private int currentItemsCount = 0;
    private volatile boolean isLoading = false;
    private DataSourceInteractor interactor;

    public DataSourceDataPager(DataSourceInteractor interactor) {
        this.interactor = interactor;
    }

    @Override
    public Single<List<DatasourceItem>> nextPage() {
        // While a load is pending or every row has been counted, the empty Observable turned into
        // a Single fails with NoSuchElementException instead of emitting a list.
        if (!isLoading && hasNextPage()) {
            // The query's start is changed when nextPage is called, while the load itself is
            // deferred until subscription.
            transformQueryForNextPage(query);
            isLoading = true;
            return Single.defer(() -> interactor.load(query))
                .doOnSuccess(result -> {
                    total = result.getTotal();
                    // Adds the raw item count, including deleted rows filtered out below, so the
                    // count keeps pace with the server's total.
                    currentItemsCount += result.getItems().size();
                })
                .flatMap(result -> Single.just(result.getItems()))
                .flatMap(items -> Flowable.fromIterable(items)
                    .filter(input -> input != null && !input.isNorranexIsDeleted())
                    .toList())
                .doOnSuccess(items -> isLoading = false)
                .doOnError(error -> isLoading = false)
                .doOnDispose(() -> {
                    Timber.v("nextPage Flowable unsubscribed");
                    isLoading = false;
                });
        } else {
            return Observable.<List<DatasourceItem>>empty()
                    .singleOrError();
        }
    }

    private void transformQueryForNextPage(SelectDataQuery query) {
        int start = query.getStart();
        query.setStart(start + 1);
    }

    @Override
    public boolean hasNextPage() {
        // For example, a total of 120 with 100 counted gives true, as does an unknown total of -1.
        return !isLoading && (total < 0 || currentItemsCount < total);
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void reset() {
        // Set to -1 so that the first nextPage increments it to page 0.
        query.setStart(-1);
        total = -1;
        currentItemsCount = 0;
        isLoading = false;
    }

    @Override
    public boolean changeQuery(SelectDataQuery query) {
        // An equal query that arrives while a load is running is ignored and returns false; any
        // other query replaces the current one and restarts paging.
        if (isLoading && this.query != null && this.query.equals(query)) {
            return false;
        }
        this.query = query;

        reset();

        return true;
    }
}
