/*
 * Extends the base result with one page of items and a total; the total counts every match, so it
 * can exceed the number of items when results are paged.
 */
package com.solrafen.norranex.database.query;

import com.solrafen.norranex.database.DatasourceItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of rows and the total count of rows that match the query.
 */
public class DataSourceSelectResult extends DataSourceOperationResult {

    private static final long serialVersionUID = -2871054019476021563L;

    /**
     * Starts as an empty list, so getItems returns non-null unless setItems was given null.
     */
    private List<DatasourceItem> items = new ArrayList<>();
    private int total;

    public List<DatasourceItem> getItems() {
        return items;
    }

    public void setItems(List<DatasourceItem> items) {
        this.items = items;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
