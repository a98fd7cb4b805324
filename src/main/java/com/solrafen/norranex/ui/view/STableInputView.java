/*
 * Shows a table-style input as a header followed by one row view per adapter item, stacked
 * vertically by its own measure and layout code. The view holds an STableInputValue and pushes
 * that value's rows into the adapter. A data set observer on the adapter rebuilds every child view
 * whenever the adapter reports a change. A header click is forwarded to the button listener only
 * once, until the next setValue resets the guard. The nested RefreshTask builds a fresh table
 * value from a data source query for a control looked up in the application config, with one form
 * value per item not flagged as deleted.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.TableInput;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.interfaces.ViewLifecycleListener;
import com.solrafen.norranex.ui.adapters.STableInputItemsAdapter;
import com.solrafen.norranex.ui.listeners.UserInputListener;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.utils.view.TableUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.STableInputValue;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SValueFactory;

import java.util.List;

import timber.log.Timber;

public class STableInputView extends ViewGroup implements View.OnClickListener, ViewLifecycleListener, SCanBeChanged, SCanBeCleared, SClickable, SView<STableInputValue> {
    /**
     * Created once and reused across adapters, so setAdapter can unregister it from the previous
     * adapter before registering it on the new one.
     */
    private final AdapterDataSetObserver dataSetObserver = new AdapterDataSetObserver();
    private String controlId;
    private STableInputItemsAdapter adapter;
    private TableInput tableInput;
    private SViewListener sViewListener = SViewListener.DUMMY;
    private STableInputValue value;
    private UserInputListener listener;
    private SButtonListener sButtonClickListener;
    private TableHeaderLayout header;

    /**
     * Guards onClick so the button listener is called at most once per value; setValue sets it
     * back to false.
     */
    boolean clicked = false;


    public STableInputView(final Context context, final TableInput tableInput) {
        super(context);

        final String controlId = tableInput.getControlId();
        this.controlId = controlId;
        this.tableInput = tableInput;

        this.value = new STableInputValue(controlId);

        // The context must be an Activity, or this cast throws ClassCastException. The header is
        // inflated without attaching it, because populateFromAdapter adds it at index 0 on every
        // rebuild.
        Activity host = (Activity) context;
        header = (TableHeaderLayout) host.getLayoutInflater().inflate(R.layout.table_input_list_header, this, false);
        header.setOnClickListener(this);

        // setAdapter assigns the field, registers the observer and builds the children, so the
        // view has its header and rows as soon as it is constructed.
        STableInputItemsAdapter adapter = new STableInputItemsAdapter(getContext(), this, tableInput);
        setAdapter(adapter);
    }

    public static STableInputView createView(Context context, TableInput tableInput) {
        return new STableInputView(context, tableInput);
    }

    @Override
    public void onClick(View v) {
        // sButtonClickListener must be set before the first header click; a null listener here
        // throws NullPointerException.
        if (!clicked)
            sButtonClickListener.onSButtonClick(this);

        clicked = true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Returning early when the state is unchanged avoids pushing the same flag to the adapter,
        // the value and every child again.
        if (isEnabled() == enabled) return;
        super.setEnabled(enabled);

        if (adapter != null) {
            adapter.setViewsAreEnabled(enabled);
        }

        if (value != null) {
            value.setEnabled(enabled);
        }

        header.setEnabled(enabled);

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            childAt.setEnabled(enabled);
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public STableInputValue getValue() {
        return value;
    }

    @Override
    public void setValue(STableInputValue value) {
        this.value = value;

        // A value flagged empty is cleared before its rows are read, so the adapter is handed the
        // cleared rows.
        if (value.isEmpty()) {
            value.clear();
        }

        // The required marker shows only while the control is required and the value is empty; for
        // example, a required table with no data shows it, and one with rows does not.
        header.setRequired(tableInput.isRequired() && value.isEmpty());

        List<SFormValue> values = value.getRows();
        // Each row is given the table value's parent, so every row shares the same parent as the
        // table itself.
        for (SFormValue formValue : values) {
            formValue.setParentValue(value.getParentValue());
        }

        if (adapter != null) {
            adapter.setValues(values);
        }

        // The listener is null after onDestroyView, so this check keeps setValue usable after
        // teardown.
        if (sViewListener != null && sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this.value);
        }

        clicked = false;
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
        sViewListener = listener;

        if (adapter != null) {
            adapter.setSViewListener(listener);
        }
    }


    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {

        setEnabled(enabled);
    }


    @Override
    public void setVisible(boolean isVisible) {

        ViewUtils.setVisible(this, isVisible);
    }

    @Override
    public void setSButtonClickListener(SButtonListener listener) {
        sButtonClickListener = listener;
    }

    @Override
    public void clear() {
        STableInputValue value = getValue();
        if (value == null) {
            return;
        }
        // Marks the current value empty and reuses setValue, which then clears the rows, updates
        // the required marker and notifies the listener.
        value.setEmpty(true);
        setValue(value);
    }

    public void setAdapter(STableInputItemsAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }

        // Removes the header and all rows. When the new adapter is null the view is left with no
        // children at all, not even the header.
        removeAllViewsInLayout();

        this.adapter = adapter;

        if (this.adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
            populateFromAdapter();
        } else {
            Timber.e("No adapter attached.");
        }

        requestLayout();
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        this.listener = listener;
    }

    public UserInputListener getUserInputListener() {
        return listener;
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }

    @Override
    public void onDestroyView() {
        // Once the adapter is released, later setValue calls skip the adapter, and setAdapter is
        // needed to show rows again.
        if (adapter != null) {
            adapter.onDestroy();
            adapter = null;
        }
        header.setOnClickListener(null);
        sViewListener = null;
        listener = null;
    }

    private void populateFromAdapter() {
        // Add header
        final TableHeaderLayout widget = header;
        ViewGroup.LayoutParams params = widget.getLayoutParams();
        // The header always takes index 0, ahead of every row.
        addViewInLayout(widget, 0, params, true);

        if (adapter.isEmpty()) {
            Timber.e("Adapter is empty");
            return;
        }

        // Row i goes at child index i + 1, after the header. Each call passes a null convertView,
        // so every rebuild asks the adapter for new row views.
        for (int i = 0; i < adapter.getCount(); i++) {
            final View view = adapter.getView(i, null, this);
            params = view.getLayoutParams();
            addViewInLayout(view, i + 1, params, true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is always match_parent
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;

        // Children get the parent's own specs unchanged, and the height is the sum of their
        // measured heights; for example, a 40px header and two 60px rows give 160.
        int childWidthSpec = widthMeasureSpec;
        int childHeightSpec = heightMeasureSpec;

        // Iterate through all child views and measure each
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);

            measureChild(childView, childWidthSpec, childHeightSpec);

            height += childView.getMeasuredHeight();
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int topExtra = getPaddingTop();
        int leftExtra = getPaddingStart();

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            int childWidth = child.getMeasuredWidth();
            // Each child starts where the previous one ended, because topExtra carries the last
            // bottom edge forward. With paddingTop 8, a 40px header spans 8 to 48, and a 60px row
            // below it spans 48 to 108.
            int childHeight = child.getMeasuredHeight() + topExtra;
            child.layout(leftExtra, topExtra, leftExtra + childWidth, childHeight);
            topExtra = childHeight;
        }
    }

    /**
     * Both callbacks do a full rebuild, discarding every child and repopulating from the adapter.
     */
    class AdapterDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            removeAllViewsInLayout();
            populateFromAdapter();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            removeAllViewsInLayout();
            populateFromAdapter();
            requestLayout();
        }
    }

    /**
     * Builds a table value for one control from its configured query, using the control id taken
     * from the initial value.
     */
    public static class RefreshTask {

        private final String controlId;
        private SValue initialValue;

        private boolean allowCache = true;

        public RefreshTask(SValue initialValue) {
            controlId = initialValue.getControlId();
            this.initialValue = initialValue;
        }

        /**
         * Mutates and returns the same initial value object rather than a new one, so the caller's
         * value ends up flagged empty with empty text.
         */
        private SValue getEmptyValue() {
            initialValue.setEmpty(true);
            initialValue.setTextValue("");
            return initialValue;
        }

        /**
         * Falls back to the emptied initial value when no config exists or when the control's
         * server filter is not ready for this parent id; otherwise it runs the control's select
         * query for this parent.
         */
        public SValue refresh(String parentObjectId, DatasourceItem parentItem) {
            Config config = NorranexApplication.getConfig();
            if (config == null) {
                Timber.e("Config is null");
                return getEmptyValue();
            }
            TableInput tableInput = (TableInput) config.getControlById(controlId);

            if (!tableInput.getServerFilter().isFilterReady(parentObjectId)) {
                Timber.d("search filter is not ready");
                return getEmptyValue();
            }
            return loadData(tableInput.getSelectQuery(parentObjectId, parentItem), tableInput);
        }

        SValue loadData(SelectDataQuery query, TableInput tableInput) {
            try {
                DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
                List<Control> controls = tableInput.getControls();
                STableInputValue tableInputValue = new STableInputValue(tableInput.getControlId());
                for (DatasourceItem datasourceItem : result.getItems()) {
                    // Items flagged as deleted produce no row.
                    if (datasourceItem.isNorranexIsDeleted()) {
                        continue;
                    }
                    SFormValue formValue = new SFormValue(tableInput.getControlId());
                    for (Control control : controls) {
                        // A control whose value the factory returns as null adds nothing to the
                        // row. Each value that is kept is tagged with its column control's id.
                        SValue value = SValueFactory.createControlValue(control, datasourceItem, true);
                        if (value != null) {
                            String valueControlId = control.getControlId();
                            value.setControlId(valueControlId);
                            formValue.addControlValue(value);
                        }
                    }
                    // The row keeps its source item alongside the values built from it.
                    formValue.setDatasourceItem(datasourceItem);
                    tableInputValue.add(formValue);
                }
                // Recalculation runs only after every row has been added, so it works on the full
                // set of rows.
                TableUtils.fullRecalculateTableRows(tableInputValue, tableInput);
                Timber.d("");
                return tableInputValue;
            } catch (Exception e) {
                Timber.d("");
                return getEmptyValue();
            }
        }
    }
}
