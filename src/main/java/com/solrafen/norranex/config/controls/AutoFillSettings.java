/*
 * Holds a form's auto fill settings. The sort and filter options start as empty objects and the
 * mapping list as an empty list, so none of them is null before the setters run. aggregateFunction
 * stays null and dataSourceId stays 0 until they are set.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.utils.AggregateFunction;
import com.solrafen.norranex.utils.ParsingUtils;
import com.solrafen.norranex.utils.ServerSearchConditions;

import java.util.ArrayList;
import java.util.List;

/**
 * How a form fills its inputs from a data source when it opens: which row (aggregate function,
 * sort and filter) and which field goes into which input.
 */
public class AutoFillSettings {
    private boolean useFieldsMapping;
    private int dataSourceId;
    private AggregateFunction aggregateFunction;
    private ParsingUtils.ServerSortConditions sortOptions = new ParsingUtils.ServerSortConditions();
    private ServerSearchConditions filterOptions = new ServerSearchConditions();
    /**
     * Has no setter: mappings are added to the list that getFieldsMapping returns, which is this
     * list itself.
     */
    private List<DataMapping> fieldsMapping = new ArrayList<>();

    public boolean isUseFieldsMapping() {
        return useFieldsMapping;
    }

    public void setUseFieldsMapping(boolean useFieldsMapping) {
        this.useFieldsMapping = useFieldsMapping;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public AggregateFunction getAggregateFunction() {
        return aggregateFunction;
    }

    public void setAggregateFunction(AggregateFunction aggregateFunction) {
        this.aggregateFunction = aggregateFunction;
    }

    public ParsingUtils.ServerSortConditions getSortOptions() {
        return sortOptions;
    }

    public void setSortOptions(ParsingUtils.ServerSortConditions sortOptions) {
        this.sortOptions = sortOptions;
    }

    public ServerSearchConditions getFilterOptions() {
        return filterOptions;
    }

    public void setFilterOptions(ServerSearchConditions filterOptions) {
        this.filterOptions = filterOptions;
    }

    public List<DataMapping> getFieldsMapping() {
        return fieldsMapping;
    }
}
