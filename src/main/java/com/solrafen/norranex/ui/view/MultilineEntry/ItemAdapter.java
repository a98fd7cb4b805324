/*
 * Supplies the rows of a multiline entry and pushes change news to registered observers.
 * Subclasses give the count and the row views, and call the notify methods after changing the
 * rows. The adapter also carries the form value the rows belong to.
 */
package com.solrafen.norranex.ui.view.MultilineEntry;

import android.view.View;
import android.view.ViewGroup;

import com.solrafen.norranex.values.SFormValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the rows of a multiline entry to a sub view and tells its observers when they change.
 */
public abstract class ItemAdapter {

    private final List<DataObserver> observers = new ArrayList<>();
    /**
     * Null until set; the adapter never reads it itself.
     */
    private SFormValue parentValue;

    public abstract int getCount();

    public abstract boolean isEmpty();

    public abstract View getView(ViewGroup parent, int position);

    public void registerAdapterDataObserver(DataObserver observer) {
        // Ignores a second registration, so an observer is told once per change.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void unregisterAdapterDataObserver(DataObserver observer) {
        observers.remove(observer);
    }

    public void notifyDataSetChanged() {
        // Iterates a copy, so an observer may unregister itself while being notified.
        for (DataObserver observer : new ArrayList<>(observers)) {
            observer.onChanged();
        }
    }

    public void notifyItemRemoved(int position) {
        for (DataObserver observer : new ArrayList<>(observers)) {
            // Passes the removed row's position on unchanged.
            observer.notifyItemRemoved(position);
        }
    }

    public SFormValue getParentValue() {
        return parentValue;
    }

    public void setParentValue(SFormValue parentValue) {
        this.parentValue = parentValue;
    }

    public interface DataObserver {
        void onChanged();

        void notifyItemRemoved(int position);
    }
}
