/*
 * Adapts a table-selection control onto the shared advanced list presenter, keeping an
 * STableSelectionValue in step with which rows are checked. Rows are identified by their
 * DatasourceItem hashCode. Hashes flow from the value into the check manager in setValue. Check
 * events flow back from the check manager into the value in onItemCheck and selectAll, as
 * SFormValues built by mapItemToValue. The control's selection mode decides which check manager is
 * created and whether checking a row first clears the others. The control's flags decide whether
 * freshly loaded rows start checked and whether the query loads everything in one page.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.view.advanced.list.view.AdvancedControlView;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.STableSelectionValue;
import com.solrafen.norranex.values.SValue;

import java.util.List;
import java.util.Map;

public class TableSelectionPresenterImpl extends AdvancedListPresenterImpl implements TableSelectionPresenter {

    /**
     * Current selection handed out by getValue. It is replaced wholesale by setValue and edited in
     * place by onItemCheck and selectAll. Those two methods dereference it, so it must be set
     * before any check event arrives.
     */
    private STableSelectionValue value;

    public TableSelectionPresenterImpl(
            AdvancedControl control,
            DatasourceItem parentDatasourceItem,
            DataSourceDataProvider dataSourceDataProvider,
            DataLoader dataLoader,
            NewNorranexRequestor norranexRequestor,
            DataSourceInteractor dataSourceInteractor,
            AdvancedControlView advancedControlView) {

        super(control,
                parentDatasourceItem,
                dataSourceDataProvider,
                dataLoader,
                norranexRequestor,
                dataSourceInteractor,
                advancedControlView);
    }

    @Override
    protected TableSelectionControl getControl() {
        return (TableSelectionControl) super.getControl();
    }

    /**
     * Only MULTIPLE gets the multi-item manager; every other selection mode falls to the default
     * branch and gets the single-item manager.
     */
    @Override
    protected CheckManager<DatasourceItem> createCheckManager() {
        TableSelectionControl.SelectionMode selectionMode = getControl().getSelectionMode();
        AbstractCheckManager<DatasourceItem> checkManager;
        switch (selectionMode) {
            case MULTIPLE:
                checkManager = new DatasourceMultipleItemCheckManager();
                break;

            default:
                checkManager = new DatasourceSingleItemCheckManager();
                break;
        }

        return checkManager;
    }

    /**
     * Stores the value first and only then pushes its item hashes into the check manager and
     * redraws. With no check manager yet, or a null value, the value is kept but no row is
     * re-marked.
     */
    @Override
    public void setValue(STableSelectionValue newValue) {
        this.value = newValue;

        CheckManager<DatasourceItem> checkedItems = getCheckManager();
        if (checkedItems != null && newValue != null) {
            checkedItems.setCheckedItemsHashes(newValue.getItemsHashCodes());
            getView().dataInvalidated();
        }
    }

    /**
     * Mirrors one row's check change into the value. Example in single mode: A is checked and the
     * user checks B, so selectAll(false) empties the value, then B is added and the value holds
     * only B. In MULTIPLE mode A and B would both remain.
     */
    @Override
    public void onItemCheck(int position, boolean isChecked) {
        boolean isUncheckPrevious = getControl().getSelectionMode() != TableSelectionControl.SelectionMode.MULTIPLE;
        // Clearing happens only when a row is being checked; unchecking in single mode leaves the
        // other rows alone.
        if (isUncheckPrevious && isChecked) {
            selectAll(false);
        }

        // Runs after the clear and before the value is updated, so the shared check handling sees
        // the cleared state first.
        super.onItemCheck(position, isChecked);

        DataSourceDataProvider dataProvider = getDataProvider();
        DatasourceItem item = dataProvider.getItem(position);

        // Adds and removes are keyed by the item's hashCode, the same key setValue passes to the
        // check manager, so both directions stay consistent.
        if (isChecked) {
            int itemHashCode = item.hashCode();
            SFormValue formValue = mapItemToValue(item, getControl());
            value.add(formValue, itemHashCode);
        } else {
            int itemHashCode = item.hashCode();
            value.removeWithItemHashCode(itemHashCode);
        }
    }

    /**
     * Rebuilds the value from scratch rather than patching it. The super call runs first, so the
     * loop below reads check flags that already reflect it. With false the value simply ends up
     * empty.
     */
    @Override
    public void selectAll(boolean isSelectAllMode) {

        super.selectAll(isSelectAllMode);

        this.value.clear();

        if (isSelectAllMode) {

            DataSourceDataProvider dataSourceDataProvider = getDataProvider();
            TableSelectionControl control = getControl();
            List<DatasourceItem> items = dataSourceDataProvider.getItems();
            int size = items.size();
            for (int i = 0; i < size; i++) {

                // Only rows the data provider reports as checked are added, so rows excluded by
                // the check manager stay out of the value even in select-all mode.
                boolean isItemChecked = dataSourceDataProvider.isItemChecked(i);
                if (isItemChecked) {

                    DatasourceItem item = items.get(i);
                    SFormValue sFormValue = mapItemToValue(item, control);

                    this.value.add(sFormValue, item.hashCode());
                }
            }
        }
    }

    @Override
    public STableSelectionValue getValue() {
        return this.value;
    }

    /**
     * With select-all-on-load enabled, new rows are marked checked and the whole value is rebuilt
     * before the shared loading logic runs. A null list skips this and goes straight to the super
     * call.
     */
    @Override
    public void onItemsLoaded(List<DatasourceItem> newLoadedItems) {
        if (getControl().isSelectAllOnLoad() && newLoadedItems != null) {
            CheckManager<DatasourceItem> checkManager = getCheckManager();
            checkManager.addCheckedItems(newLoadedItems);
            selectAll(true);
        }
        super.onItemsLoaded(newLoadedItems);
    }

    /**
     * Builds one selection entry: a form value under this control's id, holding the SValues that
     * DataSourceUtils picks from the item by the control's datasource id and field list. It keeps
     * a link back to the source item.
     */
    private SFormValue mapItemToValue(DatasourceItem item, TableSelectionControl tableSelectionControl) {

        final Map<String, SValue> datasourceItemValues = item.getValues();

        SFormValue sFormValue = new SFormValue(tableSelectionControl.getControlId());
        List<SValue> sValues = DataSourceUtils.getSValues(tableSelectionControl.getDataSourceId(),
                tableSelectionControl.getFields(),
                datasourceItemValues);
        sFormValue.addControlValues(sValues);
        sFormValue.setDatasourceItem(item);
        return sFormValue;
    }

    @Override
    protected SelectDataQuery createSelectQuery() {
        SelectDataQuery query = super.createSelectQuery();
        // Related records are not requested for this list's query.
        query.setIgnoreRelations(true);
        if (getControl().isDisablePaging()) {
            // paging disabled: load everything in one page
            query.setPageSize(Integer.MAX_VALUE);
        }
        return query;
    }

}
