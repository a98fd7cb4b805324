/*
 * Holds a set of selected strings along with an initial set and related datasource items.
 * Emptiness and text output come from the selected set alone.
 */
package com.solrafen.norranex.values;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.solrafen.norranex.database.DatasourceItem;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SListValue extends SValue {
    private static final long serialVersionUID = -124953899908137408L;

    /**
     * Insertion order is kept and duplicates are dropped, so getTextValue lists entries in the
     * order they were first added.
     */
    private Set<String> data = new LinkedHashSet<>();

    /**
     * Marked JsonIgnore, as is dataSourceItems, so Jackson leaves both out when serializing.
     */
    @JsonIgnore
    private Set<String> initialData = new LinkedHashSet<>();

    @JsonIgnore
    private Set<DatasourceItem> dataSourceItems;

    /**
     * data is copied unconditionally and must not be null here. The other two sets are copied only
     * when present; otherwise the clone keeps its defaults.
     */
    protected final void copyTo(SListValue clone) {
        super.copyTo(clone);
        clone.data = new LinkedHashSet<>(this.data);
        if(this.initialData != null){
            clone.initialData = new LinkedHashSet<>(this.initialData);
        }
        if(this.dataSourceItems != null) {
            clone.dataSourceItems = new LinkedHashSet<>(dataSourceItems);
        }
    }

    public Set<String> getData() {
        return data;
    }

    public void setData(Set<String> data) {
        this.data = data;
    }

    @Override
    public SListValue clone(String defaultControlId) {
        SListValue result = new SListValue();
        copyTo(result);
        result.setControlId(defaultControlId);
        return result;
    }

    @Override
    public String getTextValue() {
        // For example, data {a, b} yields a, b, and an empty set yields an empty string.
        return StringUtils.join(getData(), ", ");
    }

    public static SListValue createEmpty() {
        SListValue value = new SListValue();
        value.setEmpty(true);
        return value;
    }

    @Override
    public void setEmpty(boolean value){}

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    public Set<DatasourceItem> getDataSourceItems() {
        return dataSourceItems;
    }

    public void setDataSourceItems(Set<DatasourceItem> dataSourceItems) {
        this.dataSourceItems = dataSourceItems;
    }

    public Set<String> getInitialData() {
        return initialData;
    }

    public void setInitialData(Set<String> initialData) {
        this.initialData = initialData;
    }
}
