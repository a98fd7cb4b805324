/*
 * Builds the data source item that a form is auto-filled from, chosen by the form mode, the
 * formType given at construction and the form's data source action. getAutoFillDatasourceItem is
 * the entry point. Outside edit mode it reuses the current item or, for formType 2, re-reads it by
 * primary key. In edit mode getUpdateItem picks the current item, its parent, or a fresh select
 * built from the form's update filter and sort options. Both fetch paths end in
 * selectDatasourceItem, which runs a synchronous query and keeps the first row. The key from
 * setKey is read by the update filter on the edit-mode path.
 */
package com.solrafen.norranex.ui.view.form;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.utils.AggregateFunction;
import com.solrafen.norranex.utils.DataSourceEnums;
import com.solrafen.norranex.values.SFormValue;

import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class FormDatasourceItemAutoFiller {
    /**
     * Selects the lookup branch: 2 re-reads the item by id outside edit mode, and 1 makes edit
     * mode return a copy of the current item without consulting the form's action.
     */
    private final int formType;
    /**
     * Passed to the update action's server filter, both for the readiness check and for building
     * the query's conditions; null until setKey is called.
     */
    private String key;

    public FormDatasourceItemAutoFiller(int formType) {
        this.formType = formType;
    }

    /**
     * Outside edit mode, a null or empty current item leaves the result null. Example: non-edit
     * mode with formType 2 and a non-empty item goes through getDetailViewItem, while formType 0
     * with the same item returns a plain copy.
     */
    public DatasourceItem getAutoFillDatasourceItem(Control control, DatasourceItem currentDatasourceItem, int formMode) {
        DatasourceItem itemForUpdate = null;
        if (formMode != SFormValue.MODE_EDIT) {
            if (formType == 2 && currentDatasourceItem != null && !currentDatasourceItem.isEmpty()) {
                itemForUpdate = getDetailViewItem(currentDatasourceItem);
            } else if (currentDatasourceItem != null && !currentDatasourceItem.isEmpty()) {
                itemForUpdate = currentDatasourceItem.copy();
            }
        } else {
            itemForUpdate = getUpdateItem(currentDatasourceItem, control);
        }
        // An empty result is turned into null, so callers only need a null check.
        if (itemForUpdate != null && itemForUpdate.isEmpty()) {
            itemForUpdate = null;
        }
        return itemForUpdate;
    }

    /**
     * Falls back to a copy of the current item whenever the by-id re-read is skipped or finds no
     * row, so a non-empty input never yields null here.
     */
    private DatasourceItem getDetailViewItem(DatasourceItem currentDatasourceItem) {
        DataSource ds = NorranexApplication.getConfig().getDataSourceById(currentDatasourceItem.getDataSourceId());
        if (ds == null || ds.getType() == DataSource.Type.WEB_SERVICE || ds.getCommonSettings().isHasCustomSelectCommand()) {
            // web_service item with id is not available. Return current item instead.
            return currentDatasourceItem.copy();
        } else {
            DatasourceItem item = updateDatasourceItemById(currentDatasourceItem);
            if (item == null) {
                item = currentDatasourceItem.copy();
            }
            return item;
        }
    }

    /**
     * A UniversalForm is used directly, or unwrapped from a container that wraps a PdfFormControl;
     * any other control gets a copy of the current item. Null means the action does not call for
     * filling: there is no action, its submission type is not UPDATE, or the update filter is not
     * ready for the key.
     */
    private DatasourceItem getUpdateItem(DatasourceItem currentDatasourceItem, Control control) {
        if (formType == 1) {
            return currentDatasourceItem.copy();
        }

        UniversalForm universalForm = null;
        if (control instanceof UniversalForm) {
            universalForm = (UniversalForm) control;
        } else if (control.isControlContainer() && control.getWrappedControl() instanceof PdfFormControl) {
            universalForm = (PdfFormControl) control.getWrappedControl();
        }

        if (universalForm != null) {
            FormAction dataSourceAction = universalForm.getDataSourceAction();
            if (dataSourceAction == null) {
                return null;
            }

            if (DataSourceEnums.SubmissionType.UPDATE != dataSourceAction.getSubmissionType()) {
                return null;
            }

            // When the current item has a parent, a copy of the parent is returned with the parent
            // itself set as the copy's parent item; otherwise the current item is copied.
            if (dataSourceAction.getFillFormFrom() == DataSourceEnums.FillFormFrom.CURRENT_ITEM) {
                DatasourceItem item;
                DatasourceItem parentItem = currentDatasourceItem.getParentItem();
                if (parentItem != null) {
                    item = parentItem.copy();
                    item.setParentItem(parentItem);
                } else {
                    item = currentDatasourceItem.copy();
                }
                return item;
            }

            if (!universalForm.getUpdateActionServerFilter().isFilterReady(key)) {
                Timber.d("search filter is not ready");
                return null;
            }

            // When the action reports an aggregate-all function, no server select is made and the
            // current item is copied instead.
            if (dataSourceAction.isAggregateAllFunction()) {
                return currentDatasourceItem.copy();
            }

            return updateDatasourceItem(currentDatasourceItem, universalForm, dataSourceAction);
        }

        return currentDatasourceItem.copy();
    }

    /**
     * The query takes the action's data source and aggregate function, the form's server sort
     * options and the update filter for the current key, starting at row 0. The first row returned
     * gets the current item's parent attached.
     */
    private DatasourceItem updateDatasourceItem(DatasourceItem currentDatasourceItem, UniversalForm formControl, FormAction dsAction) {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dsAction.getDataSourceId());
        query.setAggregateFunction(dsAction.getAggregateFunction());
        query.setStart(0);
        query.setSortOptions(formControl.getServerSortOptions());
        formControl.getUpdateActionServerFilter().assignToQuery(key, query);
        DatasourceItem datasourceItem = selectDatasourceItem(query);
        if (datasourceItem != null) {
            datasourceItem.setParentItem(currentDatasourceItem.getParentItem());
        }
        return datasourceItem;
    }

    /**
     * Reads a single row from offset 0 with no aggregate, scoped to the current item's parent,
     * using one EQUALS condition.
     */
    private DatasourceItem updateDatasourceItemById(DatasourceItem currentDatasourceItem) {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(currentDatasourceItem.getDataSourceId());
        query.setAggregateFunction(AggregateFunction.none());
        query.setPageSize(1);
        query.setStart(0);
        query.setParentDataSourceItem(currentDatasourceItem.getParentItem());
        DataField whereField = new DataField();
        // Matches on the "norranex_primary_key" column when the item has one, otherwise on the
        // item's own primary key field. Either way the value compared is getPrimaryKey().
        whereField.setId(currentDatasourceItem.getNorranexPrimaryKey() == null ?
                currentDatasourceItem.getPrimaryKeyFieldIdFromField() : "norranex_primary_key");
        WhereItem item = new WhereItem(whereField, AdvancedSearchCondition.EQUALS,
                currentDatasourceItem.getPrimaryKey(), "AND");
        query.setWhereItems(Collections.singletonList(item));
        return selectDatasourceItem(query);
    }

    /**
     * An exception from the synchronous select is logged and becomes null, as does a null or empty
     * item list; when several rows come back, only the first is returned.
     */
    private DatasourceItem selectDatasourceItem(SelectDataQuery query) {
        try {
            DataSourceSelectResult selectResult = DataSourceManager.getInstance().selectSync(query);
            List<DatasourceItem> datasourceItems = selectResult.getItems();
            if (datasourceItems != null && !datasourceItems.isEmpty()) {
                return datasourceItems.get(0);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return null;
    }

    /**
     * Sets the key that later edit-mode lookups pass to the update filter.
     */
    public void setKey(String key) {
        this.key = key;
    }
}
