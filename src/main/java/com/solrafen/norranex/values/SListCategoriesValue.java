/*
 * Wraps a list of categories. clone keeps the same list object rather than copying it, so changes
 * made to the list through either value are seen by both.
 */
package com.solrafen.norranex.values;

import com.solrafen.norranex.config.controls.Category;

import java.util.List;

public class SListCategoriesValue extends SValue {
    private static final long serialVersionUID = 3537304179723559585L;

    private List<Category> data;

    protected final void copyTo(SListCategoriesValue clone) {
        super.copyTo(clone);
        clone.data = this.data;
    }

    @Override
    public SListCategoriesValue clone(String defaultControlId) {
        SListCategoriesValue result = new SListCategoriesValue();
        copyTo(result);
        result.setControlId(defaultControlId);
        return result;
    }

    public List<Category> getData() {
        return data;
    }

    public void setData(List<Category> data) {
        this.data = data;
    }
}
