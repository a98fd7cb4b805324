/*
 * Preloads data sources for a preload button. When the device is online and the button's control
 * is not already loading, it marks the control as loading, clears local data of the SQL remote
 * sources, then runs an RxJava chain on IO threads that signs in each source in turn and pages
 * through its server results. Progress is logged on the main thread. Completion or error resets
 * the loading state through DataPreloadManager and shows a toast. Subclasses decide how progress
 * is shown through updateLoadingProgress, and the subscription is handed to DataPreloadManager.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.widget.Toast;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.DataPreloadButton;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.network.OAuthHelper;
import com.solrafen.norranex.ui.view.DataPreloadManager;
import com.solrafen.norranex.utils.ServerSearchConditions;
import com.solrafen.norranex.utils.Utils;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Shared click logic for preload buttons; the button supplies the control id, the data source ids
 * and optional per-source filters.
 */
abstract class DataPreloadClickListenerBase implements Executor {

    protected final DataPreloadButton button;
    protected final Context context;

    DataPreloadClickListenerBase(Context context, DataPreloadButton button) {
        this.button = button;
        this.context = context;
    }

    @Override
    public void execute() {
        // Without a connection nothing starts and the loading state is left untouched; only a
        // toast is shown.
        if (!Utils.isConnected()) {
            showTooltip(Utils.getLocalString("noInternetConnection", "No internet connection."));
        } else {
            loadData();
        }
    }

    private void loadData() {
        String controlId = button.getControlId();
        // The progress flag is kept per control id in DataPreloadManager, so a repeat tap on the
        // same button while its load runs does nothing, while other controls can still load.
        boolean inProgress = DataPreloadManager.getInstance().getProgressStateByControlId(controlId);
        if (!inProgress) {
            // The flag is set here, synchronously and before anything is subscribed, which is what
            // makes the check above block repeat taps.
            onStartLoading();

            Map<Integer, ServerSearchConditions> conditionsMap = button.getDsFilteredOptions();
            Map<Integer, ?> remoteDS = NorranexApplication.getConfig().getSQLRemoteDatasource();
            DataSourceManager dataSourceManager = DataSourceManager.getInstance();
            // Local data of every configured SQL remote source is removed before reloading,
            // whether or not the button lists that source.
            for (Map.Entry<Integer, ?> entry : remoteDS.entrySet()) {
                dataSourceManager.removeSqlRemoveDataLocally(entry.getKey());
            }

            List<Integer> data = button.getDataSources();
            // Remote source ids are appended after the button's own ids, so they load last, and a
            // new list is built instead of adding to the button's list. Example: button sources
            // [3, 5] and remote keys {9} give [3, 5, 9]. An id in both lists appears twice and is
            // loaded twice.
            if (!remoteDS.isEmpty()) {
                List<Integer> newData = new ArrayList<>();
                newData.addAll(data);
                newData.addAll(remoteDS.keySet());

                data = newData;
            }

            // concatMap runs OAuth for one source at a time in list order; a source whose sign-in
            // dialog is closed gives no id and is not loaded.
            Disposable subscription = Flowable.fromIterable(data)
                    .concatMap(input -> OAuthHelper.startOAuth(input, context).toFlowable().subscribeOn(Schedulers.io()).observeOn(Schedulers.io()))
                    .observeOn(Schedulers.io())
                    .flatMap(id -> {
                        // flatMap subscribes to each source's loader as soon as that sign-in
                        // finishes, so loaders for different sources can overlap; a null map or a
                        // missing entry leaves the query unfiltered.
                        ServerSearchConditions serverSearchConditions = null;
                        if (conditionsMap != null) {
                            serverSearchConditions = conditionsMap.get(id);
                        }
                        // BUFFER keeps every emitted status even when downstream is slower than
                        // the page loop.
                        return Flowable.create(new LoaderSubscribe(id, serverSearchConditions), BackpressureStrategy.BUFFER);
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(downloadStatus -> {
                        // Each event carries the running item count of one source after one page.
                        Timber.d("From DS:" + downloadStatus.dsId + " loaded:" + downloadStatus.loaded + " of:" + downloadStatus.total);
                    }, throwable -> {
                        Timber.e(throwable);
                        // An error from any source ends the whole chain, so later sources are not
                        // loaded and onSuccessLoading is not called.
                        onErrorLoading();
                    }, () -> {
                        Timber.d("DS preloading complete");
                        // Reached only after every source's loader has completed.
                        onSuccessLoading();
                    });

            // Handing the Disposable over lets it be disposed from outside this listener;
            // cancellation makes isCancelled true in the page loops, which then stop.
            DataPreloadManager.getInstance().addSubscription(subscription);
        }
    }

    protected void onStartLoading() {
        updateLoadingProgressAndState(true);
    }

    /**
     * Protected so a subclass can add steps after the state reset and the toast.
     */
    protected void onSuccessLoading() {
        updateLoadingProgressAndState(false);
        showTooltip(Utils.getLocalString("dataPreloadFinished", "Data loading has been successfully finished."));
    }

    private void onErrorLoading() {
        updateLoadingProgressAndState(false);
        showTooltip(Utils.getLocalString("error_app_internal", "Error."));
    }

    private void showTooltip(String string) {
        Toast.makeText(context, string, Toast.LENGTH_LONG).show();
    }

    /**
     * The per-control flag that guards loadData is updated first, then the subclass updates its
     * view.
     */
    private void updateLoadingProgressAndState(boolean showProgress) {
        DataPreloadManager.getInstance().setProgressStateByControlId(showProgress, button.getControlId());
        updateLoadingProgress(showProgress);
    }

    abstract void updateLoadingProgress(boolean showProgress);

    /**
     * Each loader emits this same instance for all of its pages, so a consumer that keeps a
     * reference later sees newer values instead of a snapshot.
     */
    static class DownloadStatus {
        int loaded;
        int total;
        int dsId;
    }

    /**
     * Produces the emissions for one data source by running synchronous selects in a loop on the
     * subscribing thread.
     */
    private static class LoaderSubscribe implements FlowableOnSubscribe<DownloadStatus> {

        @Deprecated
        private final int datasourceId;
        private final ServerSearchConditions serverSearchConditions;

        LoaderSubscribe(int datasourceId, ServerSearchConditions serverSearchConditions) {
            this.datasourceId = datasourceId;
            this.serverSearchConditions = serverSearchConditions;
        }

        @Override
        public void subscribe(FlowableEmitter<DownloadStatus> emitter) throws Exception {
            boolean loadingDone = false;
            SelectDataQuery query = new SelectDataQuery();
            // Both cache options are turned off for every page of this query.
            query.setAllowSelectFromCache(false);
            query.setDataSourceId(datasourceId);
            query.setCanBePerformedOnCachedData(false);
            if (serverSearchConditions != null) {
                // Without conditions the query selects the whole source.
                serverSearchConditions.assignToQuery(null, query);
            }
            int start = 0;
            int loaded = 0;
            DownloadStatus downloadStatus = new DownloadStatus();
            downloadStatus.dsId = datasourceId;
            // Request pages from the server until the reported total has been loaded
            while (!loadingDone && !emitter.isCancelled()) {
                // Pages hold 1000 items; start begins at 0 and goes up by one after each non-final
                // page. Example: if the server returns 1000, 1000 and 500 items with a total of
                // 2500, loaded goes 1000, 2000, 2500 and the loop stops after the third page.
                query.setPageSize(1000);
                query.setStart(start);
                try {
                    DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
                    loaded += result.getItems().size();
                    int total = result.getTotal();
                    // Loading stops once the item count reaches the server total; an empty page
                    // also ends it.
                    if (loaded >= total || result.getItems().isEmpty()) {
                        loadingDone = true;
                    } else {
                        start++;
                    }
                    downloadStatus.loaded = loaded;
                    downloadStatus.total = total;
                    emitter.onNext(downloadStatus);
                } catch (Exception e) {
                    // The loop ends after onError, and the onComplete below still runs; the
                    // emitter drops a terminal event that comes after an error.
                    emitter.onError(e);
                    loadingDone = true;
                }
            }
            // Also reached when the loop stops because the subscriber cancelled.
            emitter.onComplete();
        }
    }
}
