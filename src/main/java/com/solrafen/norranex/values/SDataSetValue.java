/*
 * Base for values whose content is a list of serializable items, where an empty value means the
 * list has no items.
 */
package com.solrafen.norranex.values;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class SDataSetValue<T extends Serializable> extends SValue {
    private static final long serialVersionUID = 8520373867722337919L;

    private List<T> data = new ArrayList<>();

    /**
     * Both constructors are package-private, so only classes in this package can subclass it.
     */
    SDataSetValue() {

    }
    
    SDataSetValue(String controlId) {
        super(controlId);
    }
    
    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        // Null clears the current list instead of storing null, so the field stays non-null
        // through this setter; a non-null list is kept as is and shared with the caller.
        if (data == null) {
            this.data.clear();
        } else {
            this.data = data;
        }
    }

    public void addDataItem(T item) {
        data.add(item);
    }

    public void addDataItem(int index, T item) {
        data.add(index, item);
    }

    public void addAll(List<T> data) {
        this.data.addAll(data);
    }

    public void addAll(int index, List<T> data) {
        this.data.addAll(index, data);
    }

    public void clear() {
        data.clear();
    }

    @Override
    public boolean isEmpty() {
        return (getData()==null || getData().isEmpty());
    }

    protected final void copyTo(SDataSetValue clone) {
        super.copyTo(clone);
        // The clone gets its own list, so adding or clearing on it leaves the source as it is.
        clone.data = new ArrayList<>(this.data);
    }

}
