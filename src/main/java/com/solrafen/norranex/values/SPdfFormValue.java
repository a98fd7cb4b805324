/*
 * A PDF document value that also links to a data source item. Jackson skips that item when
 * serializing, because of @JsonIgnore. clone deep-copies the inherited form fields but shares the
 * data source item reference.
 */
package com.solrafen.norranex.values;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.solrafen.norranex.database.DatasourceItem;

import java.io.Serializable;

public class SPdfFormValue extends SPdfDocumentValueBase implements Serializable {
    private static final long serialVersionUID = 6697864691378701328L;

    @JsonIgnore
    private DatasourceItem dataSourceItem = null;

    public SPdfFormValue() {
    }

    public SPdfFormValue(String controlId) {
        super(controlId);
    }

    public static SPdfFormValue createEmpty() {
        SPdfFormValue value = new SPdfFormValue();
        value.setEmpty(true);
        return value;
    }

    public DatasourceItem getDataSourceItem() {
        return dataSourceItem;
    }

    public void setDataSourceItem(DatasourceItem dataSourceItem) {
        this.dataSourceItem = dataSourceItem;
    }

    @Override
    public SPdfFormValue clone(String newControlId) {
        SPdfFormValue clone = new SPdfFormValue();
        copyTo(clone);
        clone.setControlId(newControlId);
        return clone;
    }

    /**
     * super.copyTo here resolves to the base class's final copyTo, which deep-copies the form
     * fields. The data source item itself is shared, not duplicated.
     */
    protected final void copyTo(SPdfFormValue target) {
        super.copyTo(target);
        target.dataSourceItem = this.dataSourceItem;
    }
}
