/*
 * Holds where a multiple choice list reads its choices: the data source id, the field to show, an
 * optional parent list id, and the filter and sort to apply. The search options and the sort list
 * start as empty objects, so they are never null unless a setter passes null. dataSourceId is 0
 * and the two ids are null until they are set.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.database.SortOption;
import com.solrafen.norranex.utils.ServerSearchConditions;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a multiple choice list takes its choices from: a field of a data source, filtered and
 * sorted, and possibly narrowed by the choice of a parent list.
 */
public class ChoiceFromDBOptions {
    private int dataSourceId;
    /**
     * Null until set; unlike the button field ids, "" is not the empty default here.
     */
    private String fieldId;
    private String parentMultipleInputId;
    private ServerSearchConditions serverSearchOptions = new ServerSearchConditions();
    private List<SortOption> sortOptions = new ArrayList<>();

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getParentMultipleInputId() {
        return parentMultipleInputId;
    }

    public void setParentMultipleInputId(String parentMultipleInputId) {
        this.parentMultipleInputId = parentMultipleInputId;
    }

    public ServerSearchConditions getServerSearchOptions() {
        return serverSearchOptions;
    }

    public void setServerSearchOptions(ServerSearchConditions serverSearchOptions) {
        this.serverSearchOptions = serverSearchOptions;
    }

    public List<SortOption> getSortOptions() {
        return sortOptions;
    }

    public void setSortOptions(List<SortOption> sortOptions) {
        this.sortOptions = sortOptions;
    }
}
