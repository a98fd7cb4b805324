/*
 * Shows a calculated value fetched from a data source and reloads it off the main thread whenever
 * it is refreshed or its data source reports an invalidation. createView sets the control and data
 * source ids and then calls init, which adds a progress spinner and the disposable container.
 * refresh(key) stores the key and runs a RefreshTask on the io scheduler. The task looks up the
 * control in the application Config, builds a select query, runs it synchronously and turns the
 * first result row into an SValue, which is set back on the main thread. The invalidate listener
 * is registered on window attach and removed on detach.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.DSCalculatedField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceInvalidateListener;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SCalculatedFieldValue;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SValueFactory;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class DSCalculatedFieldView extends SCalculatedFieldView implements DataSourceInvalidateListener, Refreshable {

    private ProgressBar progressBar;
    private CompositeDisposable compositeDisposable;
    /**
     * Matched against invalidation events and used as the key for listener registration, so it
     * must be set before the view is attached.
     */
    private int dataSourceId;
    /**
     * Last search key given to refresh(String); the no-argument refresh and invalidation reloads
     * reuse it, and it is null until refresh(String) has been called.
     */
    private String key;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the view;
     * invalidation callbacks from other threads are posted through it.
     */
    private final Handler handler = new Handler();

    public static SView createView(Context context, DSCalculatedField input) {
        DSCalculatedFieldView view = new DSCalculatedFieldView(context, input.getInputThemeName());
        view.setControlId(input.getControlId());
        view.setDataSourceId(input.getDataSourceId());
        // init must run before any refresh or onDestroyView, because it creates the progress bar
        // and the disposable container that both use.
        view.init();
        return view;
    }

    public DSCalculatedFieldView(Context context, String themeName) {
        super(context, themeName);
    }

    @Override
    protected void init() {
        super.init();
        progressBar = new ProgressBar(getContext());
        progressBar.setVisibility(GONE);
        progressBar.setIndeterminate(true);
        progressBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        beforeTextGroup.addView(progressBar);
        compositeDisposable = new CompositeDisposable();
    }

    @Override
    public void setValue(SValue value) {
        // A null value is ignored, so the value already shown stays in place.
        if (value == null) {
            return;
        }
        super.setValue(value);
    }

    @Override
    public void onDestroyView() {
        // Drops pending posted refreshes and disposes in-flight loads, so no callback reaches the
        // view after it is destroyed.
        handler.removeCallbacksAndMessages(null);
        compositeDisposable.clear();
        super.onDestroyView();
    }

    @Override
    public void refresh() {
        // Reuses the stored key, which is null if refresh(String) was never called.
        refresh(key);
    }

    public void refresh(String key) {
        this.key = key;
        refresh(key, true);
    }

    private void refresh(final String key, final boolean allowFromCache) {
        // Clearing first cancels any earlier load, so a slower older result cannot overwrite the
        // newest one.
        compositeDisposable.clear();
        startDownload();
        Disposable subscription = Single.create((SingleOnSubscribe<SValue>) subscriber -> {
            // The task reads the current value on the io thread; on the empty path it changes that
            // same object in place, and on the other paths it copies that value's visible and
            // enabled flags onto the new value.
            RefreshTask task = new RefreshTask(getValue());
            task.setAllowCache(allowFromCache);
            SValue value = task.refresh(key);
            // Nothing is emitted if the subscription was cleared while the query ran.
            if (!subscriber.isDisposed()) {
                subscriber.onSuccess(value);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sValue -> {
                    // The value is set before listeners are notified, so they see the new value.
                    setValue(sValue);
                    stopDownload();
                    notifySViewListener();
                }, throwable -> {
                    Timber.e(throwable);
                    stopDownload();
                });

        compositeDisposable.add(subscription);
    }

    @Override
    public void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> affectedRecordsPrimaryKeys, Map<String, String> matchableFieldPairs) {
        if (this.dataSourceId == dataSourceId) {
            // refresh touches the spinner, the text and the disposables, so calls from other
            // threads are posted to the handler's thread.
            if (ViewUtils.isInUIThread()) {
                refresh();
            } else {
                handler.post(() -> DSCalculatedFieldView.this.refresh());
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters under the same dataSourceId that onAttachedToWindow registered with.
        DataSourceManager.getInstance().unregisterInvalidateListener(this, dataSourceId);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        DataSourceManager.getInstance().registerInvalidateListener(this, dataSourceId);
    }

    private void stopDownload(){
        progressBar.setVisibility(View.GONE);
    }

    private void startDownload(){
        progressBar.setVisibility(View.VISIBLE);
        setText("");
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    /**
     * Synchronous loader meant to run off the main thread. refresh returns an empty value when the
     * Config is missing or the server filter is not ready; otherwise it returns the query result
     * shaped by onSuccess, or an error value if the query throws.
     */
    public static class RefreshTask {
        private final String controlId;
        private SValue initialValue;
        private boolean allowCache = true;

        public RefreshTask(SValue initialValue) {
            // initialValue must not be null; its control id is how the control is found in the
            // Config.
            this.controlId = initialValue.getControlId();
            this.initialValue = initialValue;
        }

        public void setAllowCache(boolean allowCache) {
            this.allowCache = allowCache;
        }

        public SValue refresh(String searchKey) {
            Config config = NorranexApplication.getConfig();

            if (config == null) {
                Timber.e("Config is null");
                return getEmptyValue();
            }

            // The cast assumes the Config entry for this id is a DSCalculatedField.
            DSCalculatedField control = (DSCalculatedField) config.getControlById(controlId);

            // If the server filter is not ready for this key, no query runs and a blank, empty
            // value is returned.
            if (!control.getServerFilter().isFilterReady(searchKey)) {
                Timber.d("search filter is not ready");
                return getEmptyValue();
            }

            SelectDataQuery selectDataQuery = control.getSelectQuery(searchKey);
            selectDataQuery.setAllowSelectFromCache(allowCache);
            return loadData(selectDataQuery);
        }

        SValue loadData(SelectDataQuery selectDataQuery) {
            try {
                DataSourceManager dataSourceManager = DataSourceManager.getInstance();
                // Any exception from selectSync or from onSuccess becomes the blank error value.
                DataSourceSelectResult dataSourceSelectResult = dataSourceManager.selectSync(selectDataQuery);
                return onSuccess(dataSourceSelectResult);
            } catch (Exception e) {
                return getErrorValue();
            }
        }

        private SValue getEmptyValue() {
            // This changes and returns initialValue itself, which is the view's current value
            // object, rather than a new one.
            initialValue.setEmpty(true);
            initialValue.setTextValue("");
            return initialValue;
        }

        /**
         * Converts a raw result into the value type the control expects. A calculated value keeps
         * its object and only gets the control id. When the aggregate function names no affected
         * field, a fresh DS field value carries the text. Otherwise the text goes through the data
         * source's field handling, and the resulting value is cloned under this control id.
         */
        private SValue getRealSValue(SValue sValue) {
            String currentTitleString = sValue.getTextValue();
            Config config = NorranexApplication.getConfig();
            DSCalculatedField dsCalculatedField = (DSCalculatedField) config.getControlById(controlId);
            DataSource dataSource = config.getDataSourceById(dsCalculatedField.getDataSourceId());
            String affectedFieldName = dsCalculatedField.getAggregateFunction().getAffectedField();
            if (sValue instanceof SCalculatedFieldValue) {
                sValue.setControlId(dsCalculatedField.getControlId());
            } else if (StringUtils.isEmpty(affectedFieldName)) {
                sValue = SValueFactory.getDSFieldNewValue(dsCalculatedField);
                sValue.setControlId(controlId);
                sValue.setTextValue(currentTitleString);
                // The empty flag follows the text: "" gives empty true, "42" gives false.
                sValue.setEmpty(StringUtils.isEmpty(currentTitleString));
            } else {
                DatasourceItem datasourceItem = new DatasourceItem();
                datasourceItem.setDataSourceId(dataSource.getId());
                // The text is applied to a scratch item for the affected field, and the value then
                // stored under that field name is cloned below.
                DataSourceUtils.fillDataSourceItem(dataSource, datasourceItem, affectedFieldName, currentTitleString);
                SValue value = datasourceItem.getValues().get(affectedFieldName);
                sValue = value.clone(controlId);
            }
            return sValue;
        }

        /**
         * Only the first row counts. A "result" entry in its value map is used directly; otherwise
         * a calculated value wraps the item. No rows gives a plain new SValue. Every path then
         * goes through getRealSValue and gets the old visible and enabled flags.
         */
        public SValue onSuccess(DataSourceSelectResult result) {

            SValue sValue = null;
            Config config = NorranexApplication.getConfig();
            if (config == null) {
                // Returns null when there is no Config.
                return sValue;
            }

            if (!result.isSuccess()) {
                Timber.e("Result is error");
                return getErrorValue();
            }

            List<DatasourceItem> datasourceItems = result.getItems();

            if (datasourceItems == null || datasourceItems.isEmpty()) {
                sValue = new SValue();
            } else {
                DatasourceItem item = datasourceItems.get(0);
                Map<String, SValue> valueMap = item.getValues();
                if (valueMap.containsKey("result")) {
                    sValue = valueMap.get("result");
                } else {
                    sValue = new SCalculatedFieldValue();
                    sValue.setEmpty(false);
                    // The text is the toString form of the item's raw values.
                    sValue.setTextValue(item.getRawValues().toString());
                    ((SCalculatedFieldValue)sValue).setDatasourceItem(item);
                }
            }
            sValue = getRealSValue(sValue);
            doApplyOldValue(sValue);

            return sValue;
        }

        /**
         * Returns a blank, empty value of the control's DS field type, or null when the Config is
         * missing.
         */
        SValue getErrorValue() {
            Config config = NorranexApplication.getConfig();
            if (config == null) {
                return null;
            }
            DSCalculatedField dsCalculatedField = (DSCalculatedField) config.getControlById(controlId);
            SValue errorSValue = SValueFactory.getDSFieldNewValue(dsCalculatedField);
            errorSValue.setControlId(controlId);
            errorSValue.setTextValue("");
            errorSValue.setEmpty(true);
            doApplyOldValue(errorSValue);
            return errorSValue;
        }

        /**
         * Keeps the visibility and enabled state of the value shown before the refresh, so a
         * reload does not reset them.
         */
        void doApplyOldValue(SValue newSValue) {
            newSValue.setVisible(initialValue.isVisible());
            newSValue.setEnabled(initialValue.isEnabled());
        }
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

}
