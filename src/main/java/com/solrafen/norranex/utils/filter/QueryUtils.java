/*
 * Starts a SelectDataQuery from the control's data source id and sort options. It then hands that
 * query, with the key, to the control's server search options. Whatever assignToQuery returns is
 * the result, so the search options have the last word on the query the caller gets.
 */
package com.solrafen.norranex.utils.filter;

import com.solrafen.norranex.config.controls.AdvancedControlBase;
import com.solrafen.norranex.database.query.SelectDataQuery;

/**
 * Builds data-source queries from the settings of the controls that show the rows.
 */
public class QueryUtils {

    /**
     * A select of the control's data source with its sort options and its server search filter,
     * the filter's variables taken from the values under key.
     */
    public static SelectDataQuery createQueryForControl(AdvancedControlBase control, String key) {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(control.getDataSourceId());
        query.setSortOptions(control.getSortOptions());
        return control.getServerSearchOptions().assignToQuery(key, query);
    }
}
