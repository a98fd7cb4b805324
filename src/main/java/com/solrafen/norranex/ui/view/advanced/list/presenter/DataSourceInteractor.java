/*
 * Wraps DataSourceManager's blocking select, add, update and remove calls as RxJava sources. Add,
 * update and remove each make one manager call on subscription and emit its result or its
 * exception. load runs executeQuery, which can fetch several pages in a row until enough undeleted
 * rows are gathered, and merges them into a single result. All of this work runs on whatever
 * scheduler the caller subscribes on.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.google.common.collect.FluentIterable;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.AddDataQuery;
import com.solrafen.norranex.database.query.DataSourceAddResult;
import com.solrafen.norranex.database.query.DataSourceRemoveResult;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.DataSourceUpdateResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.database.query.UpdateDataQuery;
import com.solrafen.norranex.network.exceptions.NorranexApiException;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.List;

public class DataSourceInteractor {

    public Single<DataSourceSelectResult> load(final SelectDataQuery query) {
        return executeQuery(query)
                .collect(DataSourceSelectResult::new, (accumulator, item) -> {
                    if (item != null) {
                        accumulator.getItems().addAll(item.getItems());
                        accumulator.setTotal(item.getTotal());
                    }
                });
    }

    public Single<DataSourceRemoveResult> removeItem(DatasourceItem item) {
        // Uses the item's data source id, narrowed to int, together with its primary key.
        return removeItem(item.getDataSourceId().intValue(), item.getPrimaryKey());
    }

    public Single<DataSourceRemoveResult> removeItem(final int dsId, final String key) {
        return Single.create(emitter -> {
            try {
                emitter.onSuccess(DataSourceManager.getInstance().remove(dsId, key));
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    public Single<DataSourceAddResult> addItem(final AddDataQuery addDataQuery) {
        return Single.create(emitter -> {
            try {
                emitter.onSuccess(DataSourceManager.getInstance().add(addDataQuery));
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    public Single<DataSourceUpdateResult> updateItem(final UpdateDataQuery query) {
        return Single.create(emitter -> {
            try {
                emitter.onSuccess(DataSourceManager.getInstance().update(query));
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    private Flowable<DataSourceSelectResult> executeQuery(final SelectDataQuery query) {
        // Pages are emitted as they are fetched and buffered if the subscriber is slower.
        return Flowable.create(subscriber -> {
            try {
                boolean completed = false;
                int count = 0;
                do {
                    DataSourceSelectResult result = selectItems(query);
                    // A cancelled subscriber stops the loop without any further signal; a failed
                    // result ends the stream with a NorranexApiException carrying the result's
                    // error code.
                    if (subscriber.isCancelled()) {
                        return;
                    } else if (!result.isSuccess()) {
                        subscriber.onError(new NorranexApiException("Select error.", 0, result.getErrorCode()));
                        break;
                    } else {
                        List<DatasourceItem> items = result.getItems();
                        if (items.isEmpty()) {
                            completed = true;
                        } else {
                            // Only non-null, undeleted items count toward filling the page,
                            // although the whole page result is emitted.
                            count += FluentIterable.from(items)
                                .filter(input -> input != null && !input.isNorranexIsDeleted()) //filter deleted
                                .size();
                            int pageSize = query.getPageSize();
                            int start = query.getStart();
                            // Fetches another page while the undeleted count is below the page
                            // size and the server still has rows past this page. For example, with
                            // pageSize 500, start 0, 480 undeleted rows and total 1200: 480 < 500
                            // and 0+480 < 1200, so start becomes 1. The count keeps accumulating
                            // across pages.
                            if (count < pageSize && pageSize * start + count < result.getTotal()) {
                                // The caller's query object is changed here, so the pager's next
                                // page continues after the last page fetched in this loop.
                                query.setStart(++start);
                            } else {
                                completed = true;
                            }
                        }
                        if (subscriber.isCancelled()) {
                            return;
                        }
                        subscriber.onNext(result);
                    }
                } while (!completed);
                // After an error, the break leaves completed false, so onComplete is not sent
                // after onError.
                if (completed) {
                    subscriber.onComplete();
                }
            } catch (Exception e) {
                // Exceptions from selectSync are passed on unless the subscriber has already
                // cancelled.
                if (!subscriber.isCancelled()) {
                    subscriber.onError(e);
                }
            }
        }, BackpressureStrategy.BUFFER);
    }

    private DataSourceSelectResult selectItems(SelectDataQuery query) throws Exception {
        return DataSourceManager.getInstance().selectSync(query);
    }
}
