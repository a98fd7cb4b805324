/*
 * An abstract list adapter that shows the subset of a list that passes a subclass's
 * isItemSatisfyFilter test, filtering through an Android Filter. That Filter matches off the UI
 * thread and publishes on it. add and remove change the underlying list and then rerun the last
 * published filter text, so the visible list updates only after publishResults replaces
 * filteredItems.
 */
package com.solrafen.norranex.ui.adapters;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class FilteredItemsAdapterBase<T> extends BaseAdapter implements Filterable {
    protected Context context;

    private boolean isFiltered = false;
    private String filterString = "";
    private List<T> items;
    private ArrayList<T> filteredItems;
    private Filter filter;
    /**
     * Maps a position in the filtered list to the item's index in items. It is written only when a
     * non-empty filter runs.
     */
    private HashMap<Integer, Integer> filteredToRealMap;
    private final Object locker = new Object();

    /**
     * When this is false, every item is shown whatever the filter text.
     */
    private boolean canBeFiltered = true;

    public FilteredItemsAdapterBase(Context context, List<T> items) {
        this.context = context;
        // The caller's list is kept, not copied, so add and remove change it directly. An input
        // with no stored history gives null: its list starts empty.
        this.items = items != null ? items : new ArrayList<>();
        // filteredItems starts as a full copy so getCount is correct before any filter has run.
        this.filteredItems = new ArrayList<>(this.items);
        this.filteredToRealMap = new HashMap<>();
    }

    public List<T> getNonFilteredItems() {
        synchronized (locker) {
            return new ArrayList<>(items);
        }
    }

    /**
     * The change becomes visible only after the asynchronous filter publishes its results.
     */
    public void add(int i, T item) {
        items.add(i, item);
        applyFilter();
    }

    public void remove(T item) {
        items.remove(item);
        applyFilter();
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public Object getItem(int position) {
        return filteredItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Filter getFilter() {
        // A single Filter instance is created on first use and then reused.
        if (filter == null) {
            filter = new ItemsFilter();
        }
        return filter;
    }

    public void setCanBeFiltered(boolean canBeFiltered) {
        this.canBeFiltered = canBeFiltered;
    }

    /**
     * filterString holds the last published filter text, so reapplying keeps the active filter.
     */
    private void applyFilter() {
        getFilter().filter(filterString);
    }


    /**
     * The filter argument arrives already lowercased.
     */
    public abstract boolean isItemSatisfyFilter(T instance, String filter);

    private class ItemsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence filterSequence) {
            FilterResults results = new FilterResults();

            if (items == null) {
                synchronized (locker) {
                    items = new ArrayList<>(filteredItems);
                }
            }

            // A null or empty constraint, or disabled filtering, yields a copy of every item.
            if (filterSequence == null || filterSequence.length() == 0 || !canBeFiltered) {
                synchronized (locker) {
                    ArrayList<T> list = new ArrayList<>(items);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                String strFilter = filterSequence.toString();
                strFilter = strFilter.toLowerCase();

                final List<T> values = items;

                int count = values.size();
                final ArrayList<T> newValues = new ArrayList<>(count);

                for (int i = 0; i < count; i++) {
                    final T value = values.get(i);

                    if (isItemSatisfyFilter(value, strFilter)) {
                        newValues.add(value);
                        synchronized (locker) {
                            // For example, with items a, b, c where b and c match, the map becomes
                            // 0→1 and 1→2.
                            filteredToRealMap.put(newValues.size() - 1, i);
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }


            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filteredItems = (ArrayList<T>) results.values;
            // The constraint is saved so that applyFilter can rerun the same text after add or
            // remove.
            filterString = constraint != null ? constraint.toString() : "";

            // An empty result calls notifyDataSetInvalidated instead of notifyDataSetChanged.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

}
