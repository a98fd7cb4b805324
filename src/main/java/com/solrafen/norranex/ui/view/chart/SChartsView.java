/*
 * Shows a configured chart inside a frame. It builds the layout, toolbar buttons, a bar, pie or
 * line sub-view and an optional legend from the ChartControl looked up by control id. refresh
 * packs one select query per axis data item and runs it on an io thread. The packed result becomes
 * ChartDataSets, which reach the sub-view on the main thread while the progress, chart and empty
 * views are toggled. In AUTO refresh mode a main-looper handler reposts a runnable every few
 * minutes while the view is attached. Sharing and lazy values render the chart layout into a JPEG
 * file.
 */
package com.solrafen.norranex.ui.view.chart;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.ChartAxisDataItem;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.ChartControl;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.database.DataSourceInvalidateListener;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourcePackedRequestResult;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.PackedDataQuery;
import com.solrafen.norranex.interfaces.LazyView;
import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.interfaces.ViewLifecycleListener;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.CustomMenuItem;
import com.solrafen.norranex.ui.NorranexContext;
import com.solrafen.norranex.ui.NorranexResources;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.WantToAppMenu;
import com.solrafen.norranex.ui.view.styled.SystemButton;
import com.solrafen.norranex.utils.AggregateFunction;
import com.solrafen.norranex.utils.ChartUtils;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SChartValue;
import com.solrafen.norranex.values.SValue;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import timber.log.Timber;

public class SChartsView extends FrameLayout implements DataSourceInvalidateListener,
        LazyView,
        Refreshable,
        ViewLifecycleListener,
        SView<SChartValue>,
        WantToAppMenu,
        OnChartListener {
    /**
     * Starts as a no-op listener; onDestroyView sets it to null, which is why finishUpdate checks
     * for null.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    private ChartControl chartControl;
    /**
     * Chosen by chart type in subViewInit; chart creation, axes, data sets and legend callbacks
     * all go through it.
     */
    private IChartSubView subView;
    private String controlId;
    private TextView emptyView;
    private ProgressBar progressBar;
    /**
     * Created lazily by getValue or replaced in setValue; finishUpdate and getLazyValue later
     * change its empty flag and path.
     */
    private SChartValue value;
    private LinearLayout container;
    /**
     * Only looked up in AUTO refresh mode, and setAutoRefreshEnabled dereferences it, so that
     * method must only run in that mode.
     */
    private SystemButton toolbarRefreshSwitch;
    /**
     * Bound to the main looper, so every auto-refresh run calls refresh on the UI thread, where
     * refresh touches views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null while an auto-refresh loop is scheduled; startDataAutoUpdate checks for null so a
     * second loop is never started.
     */
    private Runnable dataUpdaterRunnable = null;
    /**
     * Minutes between auto refreshes; it is replaced by the control's interval only in AUTO mode.
     */
    private int autoRefreshInterval = 1;
    /**
     * Starts false, so the first setAutoRefreshEnabled(true) call in toolbarInit passes the
     * equality guard and starts the loop.
     */
    private boolean autoRefreshEnabled = false;
    private DatasourceItem datasourceItem;
    /**
     * Stays null when the legend position is NONE; onStartLegendDraw returns before touching it in
     * that case.
     */
    private SChartLegendView legendView;
    /**
     * Holds the load started by refresh; clearing it disposes a pending load, so its subscriber
     * callbacks are not invoked.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    public SChartsView(Context context) {
        super(context);
    }

    /**
     * The control argument supplies only its id; the id must be set before init, because init
     * looks the ChartControl up by it.
     */
    public static SChartsView createView(Context context, ChartControl control, DatasourceItem datasourceItem) {
        SChartsView view = new SChartsView(context);
        view.setControlId(control.getControlId());
        view.setDatasourceItem(datasourceItem);
        view.init();
        return view;
    }

    /**
     * Order matters: containerInit fills container, which toolbarInit and initLegend search.
     * subViewInit must run before initLegend, which adds the sub-view's chart view.
     */
    private void init() {
        Config config = NorranexApplication.getConfig();
        chartControl = (ChartControl) config.getControlById(getControlId());
        containerInit();
        toolbarInit(config);
        subViewInit();
        initLegend();
        subView.setOnChartListener(this);
        subView.createChart(chartControl);
        subView.setChartAxis(chartControl.getChartAxisX(), chartControl.getChartAxisY());
        subView.setChartReplacer(new ChartReplacer(chartControl.getRatesExpression()));
    }

    private void containerInit() {
        final AppTheme appTheme = NorranexApplication.getAppTheme();
        setBackgroundColor(appTheme.getBackgroundColor());

        final Typeface typeface = StylingUtils.getTypeFaceOneOf(appTheme.getGlobalFont(), "Verdana");
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with this view as parent but not attached, so layout params are generated for
        // it; it is added explicitly at the end.
        FrameLayout frameLayout = (FrameLayout) inflater.inflate(R.layout.chart_layout, this, false);
        container = frameLayout.findViewById(R.id.chart_container);
        ViewGroup chartView = container.findViewById(R.id.chart_view);
        chartView.setBackgroundColor(appTheme.getBackgroundColor());
        // The title view is set up only for a title that is not blank after trimming; otherwise it
        // keeps the visibility from the layout.
        if (!chartControl.getChartTitle().trim().isEmpty()) {
            TextView chartTitleView = frameLayout.findViewById(R.id.chart_title);
            chartTitleView.setVisibility(VISIBLE);
            chartTitleView.setText(chartControl.getChartTitle());
            chartTitleView.setTypeface(typeface);
            chartTitleView.setTextColor(appTheme.getForegroundColor());
        }
        // The empty text appears when a load yields no data sets, fails, or the filter is not
        // ready.
        emptyView = frameLayout.findViewById(R.id.chart_empty_text);
        emptyView.setText(chartControl.getEmptyDataMessage());
        emptyView.setTypeface(typeface);
        emptyView.setTextColor(appTheme.getForegroundColor());
        emptyView.setBackgroundColor(appTheme.getBackgroundColor());
        progressBar = frameLayout.findViewById(R.id.chart_progress_bar);
        addView(frameLayout);
    }

    /**
     * Manual refresh and share buttons appear only for FRAME controls, while the auto-refresh
     * toggle depends only on AUTO mode. FULL_SCREEN controls get refresh and share through
     * getCustomMenuItem instead.
     */
    private void toolbarInit(Config config) {
        if (ControlType.FRAME.equals(chartControl.getControlType())
                && ChartUtils.ChartRefresh.MANUAL.equals(chartControl.getShowRefreshButton())) {
            SystemButton refreshBtn = container.findViewById(R.id.refresh_btn);
            refreshBtn.setVisibility(VISIBLE);
            refreshBtn.setText(Utils.getLocalString("refreshButton", "Refresh"));
            refreshBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    refresh();
                }
            });
        }
        if (ChartUtils.ChartRefresh.AUTO.equals(chartControl.getShowRefreshButton())) {
            autoRefreshInterval = chartControl.getIntervalRefresh();
            toolbarRefreshSwitch = container.findViewById(R.id.auto_refresh_btn);
            toolbarRefreshSwitch.setVisibility(VISIBLE);

            // The context must be a NorranexContext here, otherwise the cast throws while building
            // an AUTO-mode toolbar.
            NorranexContext ctx = (NorranexContext) getContext();
            NorranexResources resources = ctx.getNorranexResources();
            toolbarRefreshSwitch.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getFontSize(config.getInitTextSize()));

            Typeface typeface = StylingUtils.getTypeFaceOneOf(NorranexApplication.getAppTheme().getGlobalFont(), "Verdana");
            // Bold style is requested only when the resolved typeface is itself bold.
            toolbarRefreshSwitch.setTypeface(typeface, typeface.isBold() ? Typeface.BOLD : Typeface.NORMAL);
            toolbarRefreshSwitch.setTextColor(NorranexApplication.getAppTheme().getButtonTheme().getTextColor());

            // Enables auto refresh at creation, which sets the toggle label and posts the first
            // run at once. The later startDataAutoUpdate in onAttachedToWindow is then a no-op
            // because the runnable already exists.
            setAutoRefreshEnabled(true);
            toolbarRefreshSwitch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setAutoRefreshEnabled(!autoRefreshEnabled);
                }
            });
        }
        if (ControlType.FRAME.equals(chartControl.getControlType()) && chartControl.isSharingEnabled()) {
            SystemButton shareBtn = container.findViewById(R.id.share_btn);
            shareBtn.setVisibility(VISIBLE);
            shareBtn.setText(Utils.getLocalString("shareButton", "Share"));
            shareBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    share();
                }
            });
        }
    }

    /**
     * Unchanged state returns early, so labels and handler posts are not repeated. The label names
     * the action of the next click: "Disable" while enabled.
     */
    private void setAutoRefreshEnabled(boolean enabled) {
        if (autoRefreshEnabled == enabled) return;
        autoRefreshEnabled = enabled;
        toolbarRefreshSwitch.setText(autoRefreshEnabled ?
                Utils.getLocalString("autoRefreshButtonOn", "Disable auto-refresh") :
                Utils.getLocalString("autoRefreshButtonOff", "Enable auto-refresh")
        );
        if (autoRefreshEnabled) {
            startDataAutoUpdate();
        } else {
            stopDataAutoUpdate();
        }
    }

    private void subViewInit() {
        // BAR and PIE get their own views; every other chart type falls back to a line chart.
        switch (chartControl.getChartType()) {
            case BAR:
                this.subView = new SBarChartView(getContext());
                break;
            case PIE:
                this.subView = new SPieChartView(getContext());
                break;
            default:
                this.subView = new SLineChartView(getContext());
                break;
        }
    }

    private void initLegend() {
        LinearLayout chartContainerView = this.container.findViewById(R.id.chart_container_view);
        final AppTheme theme = NorranexApplication.getAppTheme();
        chartContainerView.setBackgroundColor((theme.getBackgroundColor()));

        // With NONE the chart view fills the container and no legend view is created, so
        // legendView stays null.
        if (ChartUtils.ChartLegendPosition.NONE.equals(chartControl.getLegendPosition())) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            chartContainerView.addView(this.subView.getChartView(), params);
            return;
        }

        // A 4 dp margin separates the legend from the chart on whichever side it sits.
        int margin = Utils.getPixelsFromDp(getContext(), 4);

        this.legendView = new SChartLegendView(getContext());
        legendView.setCustomBackground(chartControl.getLegendBgColor());
        // Hidden until onStartLegendDraw delivers a non-empty list of items.
        legendView.setVisibility(GONE);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lParams.gravity = Gravity.CENTER_VERTICAL;
        // Zero width with weight 1 lets the chart take all horizontal space left by the
        // wrap-content legend.
        LinearLayout.LayoutParams cParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1.0f);

        // LEFT and RIGHT switch to horizontal orientation and put the legend before or after the
        // chart. Any other position adds the chart first with zero height and weight 1, then the
        // legend with a top margin, centered horizontally.
        switch (chartControl.getLegendPosition()) {
            case LEFT:
                chartContainerView.setOrientation(LinearLayout.HORIZONTAL);
                lParams.setMargins(0, 0, margin, 0);
                legendView.setHasCenter(false);
                chartContainerView.addView(legendView, lParams);
                chartContainerView.addView(this.subView.getChartView(), cParams);
                break;
            case RIGHT:
                chartContainerView.setOrientation(LinearLayout.HORIZONTAL);
                lParams.setMargins(margin, 0, 0, 0);
                legendView.setHasCenter(false);
                chartContainerView.addView(this.subView.getChartView(), cParams);
                chartContainerView.addView(legendView, lParams);
                break;
            default:
                lParams.setMargins(0, margin, 0, 0);
                lParams.gravity = Gravity.CENTER_HORIZONTAL;
                LinearLayout.LayoutParams lpChart = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        1.0f);
                // The legend grid is capped at 2 columns and 2 rows on phones, and 3 of each on
                // tablets.
                int maxItemsCount = 2;
                if (Utils.isTablet()) {
                    maxItemsCount = 3;
                }
                legendView.setMaxColumnCount(maxItemsCount);
                legendView.setMaxRowCount(maxItemsCount);
                legendView.setHasCenter(true);
                chartContainerView.addView(this.subView.getChartView(), lpChart);
                chartContainerView.addView(legendView, lParams);
                break;
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SChartValue getValue() {
        // Creates the value on first use. The text is reset to the current chart title on every
        // call, so callers always see that title.
        if (value == null) {
            value = new SChartValue(getControlId());
        }
        value.setTextValue(chartControl.getChartTitle());
        return value;
    }

    @Override
    public void setValue(SChartValue value) {
        // Keeps the result of clone with this view's control id, not the argument object itself.
        this.value = value.clone(getControlId());
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        this.sViewListener = listener;
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    @Override
    public void refresh() {
        // The spinner is shown first so that every path, including a filter that is not ready,
        // ends in finishUpdate.
        startUpdate();
        // Reads the control from config again by id rather than using the field.
        final ChartControl chartControl = (ChartControl) NorranexApplication.getConfig().getControlById(getControlId());
        if (chartControl.isFilterReady(null)) {
            final PackedDataQuery query = new PackedDataQuery();
            // LinkedHashMap keeps insertion order, so data sets come out in the same order as the
            // configured axis data items.
            final Map<String, ChartAxisDataItem> queryMap = new LinkedHashMap<>();
            for (ChartAxisDataItem item : chartControl.getChartAxisDataItems()) {
                // Each axis data item becomes one sub-query; the returned request id later maps
                // its sub-result back to that item.
                String requestId = query.addQuery(chartControl.getSelectQuery(item));
                queryMap.put(requestId, item);
            }

            // Disposes any earlier pending load before starting this one, so a slower old result
            // is not delivered after the new one.
            compositeDisposable.clear();
            // Only IOException becomes onError here; the isDisposed checks stop results from being
            // emitted after the load was cleared.
            Disposable d = Single.<DataSourcePackedRequestResult>create(emitter -> {
                try {
                    final DataSourcePackedRequestResult result =  DataSourceManager.getInstance().packedRequest(query);
                    if (!emitter.isDisposed()) {
                        emitter.onSuccess(result);
                    }
                } catch (IOException e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }
            }).map(dataSourcePackedRequestResult -> getDataSet(queryMap, dataSourcePackedRequestResult))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(chartDataSets -> {
                        // An empty list comes from a failed packed request or from series with no
                        // usable rows. The sub-view then keeps its previous data and only the
                        // empty text is shown.
                        boolean isEmpty = chartDataSets.isEmpty();
                        if (!isEmpty) {
                            subView.setChartDataSets(chartDataSets);
                        }
                        finishUpdate(isEmpty);
                    }, throwable -> {
                        // Any error thrown by the query or by getDataSet is logged and ends the
                        // load as empty.
                        Timber.e(throwable);
                        finishUpdate(true);
                    });
            compositeDisposable.add(d);
        } else {
            // With the filter not ready, no query runs and the chart is shown as empty.
            Timber.d("search filter is not ready");
            finishUpdate(true);
        }
    }

    private void startUpdate(){
        // The progress bar's visibility also serves DataUpdaterRunnable as the "load in progress"
        // flag.
        emptyView.setVisibility(GONE);
        container.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
    }

    private void finishUpdate(boolean isEmpty) {
        progressBar.setVisibility(GONE);
        container.setVisibility(isEmpty ? GONE : VISIBLE);
        emptyView.setVisibility(isEmpty ? VISIBLE : GONE);
        // The empty flag stored in the value is what getLazyValue later checks before rendering a
        // file. getValue here also ensures the value field is non-null for the listener call.
        getValue().setEmpty(isEmpty);
        // The listener is null after onDestroyView, and it is told of the change only when
        // wantReceive returns true.
        if (sViewListener != null && sViewListener.wantReceive()) {
            sViewListener.onValueChanged(value);
        }
    }

    private void share() {
        // A null file means the view was GONE or the drawing cache was unavailable.
        File bitmapFile = getChartBitmapFile();
        if (bitmapFile == null) {
            Timber.w("Chart image is empty");
            Toast.makeText(getContext(), "Nothing to share", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND)
                .setType("image/*")
                .putExtra(Intent.EXTRA_STREAM,
                        FileUtils.convertUriForFileProvider(getContext(), bitmapFile));
        // The read grant lets the receiving app open the content URI produced by the file-provider
        // conversion.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getContext().startActivity(shareIntent);
    }

    public void setDatasourceItem(DatasourceItem datasourceItem) {
        this.datasourceItem = datasourceItem;
    }

    public DatasourceItem getDatasourceItem() {
        return datasourceItem;
    }

    @Override
    public List<CustomMenuItem> getCustomMenuItem() {
        final ChartControl control = (ChartControl) NorranexApplication.getConfig().getControlById(getControlId());
        List<CustomMenuItem> result = new ArrayList<>();
        // Only FULL_SCREEN controls get menu items; all other types return an immutable empty list
        // because their toolbar buttons cover these actions.
        if (ControlType.FULL_SCREEN.equals(control.getControlType())) {
            if (ChartUtils.ChartRefresh.MANUAL.equals(control.getShowRefreshButton())) {
                CustomMenuItem item = new CustomMenuItem();
                item.title = Utils.getLocalString("refreshButton", "Refresh");
                item.action = new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                };
                result.add(item);
            }
            if (control.isSharingEnabled()) {
                CustomMenuItem item = new CustomMenuItem();
                item.title = Utils.getLocalString("shareButton", "Share");
                item.action = new Runnable() {
                    @Override
                    public void run() {
                        share();
                    }
                };
                result.add(item);
            }
        } else {
            result = Collections.emptyList();
        }
        return result;
    }

    @Override
    public void onStartLegendDraw(List<SChartLegendView.LegendItem> legendItems) {
        // An empty list or a NONE position leaves the legend untouched; otherwise the items are
        // set and the legend becomes visible.
        if (legendItems.isEmpty()
                || ChartUtils.ChartLegendPosition.NONE.equals(chartControl.getLegendPosition())) return;

        legendView.setLegendItems(legendItems);
        legendView.setVisibility(VISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Ties the auto-refresh loop to window attachment, but only in AUTO mode.
        if (ChartUtils.ChartRefresh.AUTO.equals(chartControl.getShowRefreshButton())) {
            startDataAutoUpdate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching stops the loop, so no refresh runs on a view that is off screen.
        if (ChartUtils.ChartRefresh.AUTO.equals(chartControl.getShowRefreshButton())) {
            stopDataAutoUpdate();
        }
    }

    public void startDataAutoUpdate() {
        // The runnable is posted without delay, so the first run refreshes at once unless a load
        // is already showing the spinner.
        if (dataUpdaterRunnable == null) {
            dataUpdaterRunnable = new DataUpdaterRunnable();
            handler.post(dataUpdaterRunnable);
        }
    }

    public void stopDataAutoUpdate() {
        // Removing the callbacks and dropping the reference lets a later startDataAutoUpdate begin
        // a new loop.
        handler.removeCallbacks(dataUpdaterRunnable);
        dataUpdaterRunnable = null;
    }

    @Override
    public void onDataSourceInvalidated(int dataSourceId,
                                        Reason reason,
                                        List<String> affectedRecordsPrimaryKeys,
                                        Map<String, String> primaryKeyColumns) {
        final ChartControl control = (ChartControl) NorranexApplication.getConfig().getControlById(getControlId());
        // Only invalidations of this control's data source trigger a reload; the reason and record
        // details are not used.
        if (dataSourceId == control.getDataSourceId()) {
            // Off the UI thread, the refresh is posted to this view's queue, because refresh
            // changes view visibility.
            if (ViewUtils.isInUIThread()) {
                SChartsView.this.refresh();
            } else {
                SChartsView.this.post(new Runnable() {
                    @Override
                    public void run() {
                        SChartsView.this.refresh();
                    }
                });
            }
        }
    }

    @Override
    public void getLazyValue(LazyValueCallback callback) {
        Timber.d("getLazyValue");
        // A null callback is rejected with an exception; otherwise the callback is always called
        // once, synchronously.
        if (callback == null) {
            throw new IllegalArgumentException("callback must be not null");
        }
        // This local is the same object as the value field, since getValue returns that field.
        final SChartValue value = getValue();
        // A file is rendered only when the last load was not empty. Its path is stored on success;
        // if no file exists the value is marked empty.
        if (!value.isEmpty()) {
            File bitmapFile = getChartBitmapFile();
            if (bitmapFile != null && bitmapFile.exists()) {
                this.value.setPath(bitmapFile.getAbsolutePath());
                this.value.setEmpty(false);
            } else {
                this.value.setEmpty(true);
            }
        }
        callback.onValueReceived(value);
    }

    @Override
    public void onDestroyView() {
        // Drops the listener and disposes a pending load; the auto-refresh loop stops only on
        // detach or through the toggle.
        sViewListener = null;
        compositeDisposable.clear();
    }

    /**
     * Each run reschedules itself, so only removeCallbacks in stopDataAutoUpdate ends the loop.
     * While a load is in progress, runs are skipped but keep being scheduled.
     */
    private class DataUpdaterRunnable implements Runnable {

        @Override
        public void run() {
            // With autoRefreshInterval 5 the next run is 5 * 60 * 1000 = 300000 ms later; the
            // default of 1 gives 60000 ms.
            if (progressBar.getVisibility() != VISIBLE) {
                refresh();
            }
            // interval is configured in minutes
            handler.postDelayed(this, autoRefreshInterval * 60 * 1000);
        }
    }

    /**
     * Runs on the io thread inside map. A failed packed request yields an empty list, and a failed
     * sub-result skips only its axis item. Deleted rows and rows with an empty x value are
     * dropped, and series left with no values are omitted. Example: one item returns 3 rows, one
     * deleted and one with empty x, and a second item fails; the result is one data set with one
     * value.
     */
    private static List<ChartDataSet> getDataSet(Map<String, ChartAxisDataItem> queryMap, DataSourcePackedRequestResult requestResult) {
        if (requestResult.isSuccess()) {
            List<ChartDataSet> result = new ArrayList<>();
            for (Entry<String, ChartAxisDataItem> entry : queryMap.entrySet()) {
                final ChartAxisDataItem axisItem = entry.getValue();
                // Each request id was created from a select query in refresh, so its result is
                // cast to a select result.
                final DataSourceSelectResult queryResult = (DataSourceSelectResult) requestResult.getResultFor(entry.getKey());
                if (queryResult.isSuccess()) {
                    final ChartDataSet dataSet = new ChartDataSet();
                    final List<ChartDataSet.ChartDataValue> values = new ArrayList<>();
                    for (DatasourceItem item : queryResult.getItems()) {
                        if (!item.isNorranexIsDeleted()) {
                            final SValue xValue = item.getValues().get(axisItem.getFieldIdX());
                            SValue yValue;
                            // When aggregates are configured, y comes from the field of the first
                            // entry of the aggregate map; otherwise it comes from fieldIdY.
                            if (axisItem.getAggregates() != null && axisItem.getAggregates().getAggregateFunctions() != null) {
                                Entry<String, AggregateFunction> aggregateEntry = axisItem.getAggregates().getAggregateFunctions().entrySet().iterator().next();
                                String fieldId = aggregateEntry.getValue().getFieldName();
                                yValue = item.getValues().get(fieldId);
                            } else {
                                yValue = item.getValues().get(axisItem.getFieldIdY());
                            }
                            // Only the x value is checked; the y value is passed to the data value
                            // whether or not it is present.
                            if (!xValue.isEmpty()) {
                                values.add(new ChartDataSet.ChartDataValue(xValue, yValue));
                            }
                        }
                    }
                    // Colour, label, line type and marker come from the axis item, so each series
                    // keeps its configured styling.
                    if (!values.isEmpty()) {
                        dataSet.setValue(values);
                        dataSet.setColor(axisItem.getLineColor());
                        dataSet.setLabel(axisItem.getDataTitle());
                        dataSet.setLineType(axisItem.getLineType());
                        dataSet.setMarkerType(axisItem.getMarkerType());
                        result.add(dataSet);
                    }
                }
            }
            return result;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Returns null when this view is GONE or the drawing cache is null. If writing fails, it
     * returns the file obtained before the failure.
     */
    public File getChartBitmapFile() {
        final int viewVisibility = getVisibility();
        File chartBitmapFile = null;
        LinearLayout chartLayout = container.findViewById(R.id.chart_view);
        Bitmap chartBitmap = null;
        if (viewVisibility != GONE) {
            // The previous drawing-cache setting is restored after the snapshot, so the chart
            // layout's own setting is kept.
            boolean wasDrawingCacheEnabled = chartLayout.isDrawingCacheEnabled();
            chartLayout.setDrawingCacheEnabled(true);
            Bitmap cache = chartLayout.getDrawingCache();
            if (cache == null) {
                //lack of memory
            } else {
                // The bitmap is taken from the cache before the cache setting is reset, and it is
                // the one saved and recycled below.
                chartBitmap = Bitmap.createBitmap(cache);
            }
            chartLayout.setDrawingCacheEnabled(wasDrawingCacheEnabled);
        }

        if (chartBitmap != null) {
            try {
                // The file name is built from the control id with a .jpg suffix in the app's
                // downloads storage.
                chartBitmapFile = InternalStorageProvider.getInstance().getAppStorage().downloads().newFile(controlId + ".jpg");
                Utils.saveBitmapToFile(chartBitmapFile, chartBitmap);
            } catch (IOException e) {
                Timber.e(e);
            } finally {
                // Recycling in finally frees the snapshot whether or not saving succeeded.
                if (!chartBitmap.isRecycled()) {
                    chartBitmap.recycle();
                }
            }
        }
        return chartBitmapFile;
    }

    /**
     * Touches on chart values have no effect in this view.
     */
    @Override
    public void onValueTouched(DatasourceItem datasourceItem) {
        //do nothing
    }
}
