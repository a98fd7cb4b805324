/*
 * Fetches one row from the data source named in a UniversalForm's auto-fill settings and maps its
 * fields to control values. getAutoFillValues checks that field mapping is enabled and that the
 * filter is ready for the current key. It then runs a synchronous select built from those settings
 * and converts the first returned item through the fields mapping. A skipped or failed fill ends
 * in an empty list rather than null. The key from setKey is read by both the readiness check and
 * the query filter.
 */
package com.solrafen.norranex.ui.view.form;

import com.solrafen.norranex.config.controls.AutoFillSettings;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.DataMapping;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.values.SValue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class FormFieldsAutoFiller {

    private String key;

    /**
     * Only UniversalForm controls are filled. Any other control, disabled mapping, an unready
     * filter, no rows or an exception from the select gives an empty list.
     */
    public List<SValue> getAutoFillValues(Control control) {
        List<SValue> itemDataList = null;
        if (control instanceof UniversalForm) {
            UniversalForm universalForm = (UniversalForm) control;
            AutoFillSettings autoFillSettings = universalForm.getAutoFillSettings();
            if (isAvailableAutoFill(autoFillSettings)) {
                try {
                    DataSourceSelectResult selectResult = loadData(autoFillSettings);
                    List<DatasourceItem> items = selectResult.getItems();
                    itemDataList = getDataFromResult(items, autoFillSettings.getFieldsMapping());
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        }
        return itemDataList == null ? Collections.<SValue>emptyList() : itemDataList;
    }

    private boolean isAvailableAutoFill(AutoFillSettings autoFillSettings) {
        // The settings must be non-null, mapping must be switched on, and the filter must accept
        // the current key, checked in that order.
        return autoFillSettings != null && autoFillSettings.isUseFieldsMapping() && autoFillSettings.getFilterOptions().isFilterReady(getKey());
    }

    /**
     * The query uses the settings' data source, aggregate function, server sort options and filter
     * for the key, starting at row 0; exceptions from the select reach the caller, which logs
     * them.
     */
    private DataSourceSelectResult loadData(AutoFillSettings autoFillSettings) throws Exception {
        SelectDataQuery selectDataQuery = new SelectDataQuery();
        selectDataQuery.setDataSourceId(autoFillSettings.getDataSourceId());
        selectDataQuery.setAggregateFunction(autoFillSettings.getAggregateFunction());
        selectDataQuery.setSortOptions(autoFillSettings.getSortOptions().serverSortOptions);
        autoFillSettings.getFilterOptions().assignToQuery(getKey(), selectDataQuery);
        selectDataQuery.setStart(0);
        return DataSourceManager.getInstance().selectSync(selectDataQuery);
    }

    /**
     * Returns null for a null or empty list, which getAutoFillValues turns into an empty list.
     * Otherwise the first item's own data source id and value map are fed through the fields
     * mapping.
     */
    private List<SValue> getDataFromResult(List<DatasourceItem> datasourceItemList, List<DataMapping> fieldsMapping) {
        List<SValue> controlValues = null;
        if (datasourceItemList != null && !datasourceItemList.isEmpty()) {
            DatasourceItem item = datasourceItemList.get(0);
            Integer dataSourceId = item.getDataSourceId();
            Map<String, SValue> dataSourceItemValues = item.getValues();
            controlValues = DataSourceUtils.getSValues(dataSourceId, fieldsMapping, dataSourceItemValues);
        }
        return controlValues;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
