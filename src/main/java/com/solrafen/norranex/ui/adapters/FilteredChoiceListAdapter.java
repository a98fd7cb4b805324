/*
 * Backs a single- or multi-choice ListView whose items can be narrowed by a text filter. Items are
 * deduplicated by key when built, and checked state is kept as a set of keys apart from the
 * filtered list, so a check survives filtering. filter rebuilds the visible list from labels, and
 * getView binds each row's label and check mark. A click toggles the row's item, first clearing
 * all checks in single-choice mode. ChoicesListener receives both whole-set changes and single
 * toggles.
 */
package com.solrafen.norranex.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.solrafen.norranex.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class FilteredChoiceListAdapter<T> extends BaseAdapter {
    /**
     * getKey gives the identity used for deduplication and for checked state, and getLabel gives
     * the text shown and matched by the filter.
     */
    public interface ChooseItemTransformer<T> {
        String getKey(T item);

        Set<String> getKeys(Set<T> items);

        String getLabel(T item);

        Set<String> getLabels(Set<T> items);
    }

    /**
     * choicesListChanged fires when the checked set is replaced or cleared. itemCheckedChanged
     * passes a position in the filtered list.
     */
    public interface ChoicesListener<T> {

        void choicesListChanged(FilteredChoiceListAdapter<T> adapter);

        void itemCheckedChanged(FilteredChoiceListAdapter<T> adapter, int item, boolean checked);

    }


    private List<T> items;
    private List<T> filteredItems;
    /**
     * A LinkedHashSet keeps keys in the order they were checked.
     */
    private Set<String> checkedKeys = new LinkedHashSet<>();
    private boolean isFiltered = false;
    private String filter;
    private ChoicesListener<T> choicesListener;
    private int resource;

    private LayoutInflater inflater;

    private final ChooseItemTransformer<T> chooseItemTransformer;

    public FilteredChoiceListAdapter(Context context, boolean isMultiChoice, Collection<T> items, Set<String> checkedKeys, ChooseItemTransformer<T> chooseItemTransformer) {
        this.chooseItemTransformer = chooseItemTransformer;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resource = isMultiChoice ? android.R.layout.select_dialog_multichoice : android.R.layout.select_dialog_singlechoice;
        this.items = new ArrayList<>(applyDistinctFilter(items, chooseItemTransformer));
        this.filteredItems = new ArrayList<>(this.items);
        // No listener is set yet at this point, so the initial setCheckedKeys notifies nobody.
        setCheckedKeys(checkedKeys);
    }

    /**
     * Keeps the first item seen for each key. For example, items keyed a, b, a give the first two
     * items only.
     */
    private static <T> ArrayList<T> applyDistinctFilter(Collection<T> items, ChooseItemTransformer<T> chooseItemTransformer) {
        ArrayList<T> results = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        for (T item : items) {
            String k = chooseItemTransformer.getKey(item);
            if (keys.add(k)) {
                results.add(item);
            }
        }
        return results;
    }

    public void filter(String filter) {
        this.filter = filter;
        rebuildItems();
    }

    public void clearFilter() {
        filter("");
    }

    private void rebuildItems() {
        filteredItems.clear();
        // A null or empty filter shows all items. Otherwise an item is kept when its lowercased
        // label, or any space-separated word in it, starts with the lowercased filter. For
        // example, the label "Red Oak Table" matches "oak" through its second word but not "ak".
        // Kept items stay in their original order.
        if (this.filter == null || this.filter.length() == 0) {
            this.isFiltered = false;
            filteredItems = new ArrayList<>(items);
        } else {
            this.isFiltered = true;
            String lowerFilter = this.filter.toLowerCase();

            ArrayList<T> allItems;
            synchronized (mLock) {
                allItems = new ArrayList<>(items);
            }

            for (T item : allItems) {
                String lowerValue = chooseItemTransformer.getLabel(item).toLowerCase();
                boolean isItemSatisfyFilter = lowerValue.startsWith(lowerFilter);
                if (!isItemSatisfyFilter) {
                    String[] words = lowerValue.split(" ");
                    int wordCount = words.length;

                    for (int k = 0; k < wordCount; k++) {
                        if (words[k].startsWith(lowerFilter)) {
                            isItemSatisfyFilter = true;
                            break;
                        }
                    }
                }
                if (isItemSatisfyFilter) {
                    filteredItems.add(item);
                }
            }
        }
        notifyDataSetInvalidated();
    }

    public void setChoicesListener(ChoicesListener choicesListener) {
        this.choicesListener = choicesListener;
    }

    /**
     * Position is an index in the currently shown (filtered) list.
     */
    public void setNonFilteredItemCheck(int position, boolean isChecked) {
        // The key is added only when StringUtils.containsTrimSpaces does not already find it,
        // while unchecking removes the exact key.
        T value = getItem(position);
        String k = chooseItemTransformer.getKey(value);

        if (isChecked) {
            if (!StringUtils.containsTrimSpaces(getCheckedKeys(), k)) {
                checkedKeys.add(k);
            }
        } else {
            checkedKeys.remove(k);
        }
        notifyDataSetChanged();
        if (choicesListener != null) {
            choicesListener.itemCheckedChanged(this, position, isChecked);
        }
    }


    /**
     * @return keys of checked unfiltered items
     */
    public Set<String> getCheckedKeys() {
        // This is the live set, not a copy, so callers that change it change the adapter's state.
        return checkedKeys;
    }

    /**
     * @return checked unfiltered items, in list order
     */
    public Set<T> getCheckedItems() {
        // This scans the unfiltered items, so items hidden by the current filter are still
        // returned if checked.
        Set<T> checked = new LinkedHashSet<>();
        for (T item : items) {
            if (isChecked(item)) {
                checked.add(item);
            }
        }
        return checked;
    }

    public void setCheckedKeys(Set<String> keys) {
        // A null argument clears the existing set in place. Any other set is copied, so later
        // changes to the caller's set have no effect.
        if (keys == null) {
            this.checkedKeys.clear();
        } else {
            checkedKeys = new LinkedHashSet<>(keys);
        }

        notifyDataSetChanged();
        if (choicesListener != null) {
            choicesListener.choicesListChanged(this);
        }
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public T getItem(int i) {
        return filteredItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position in the filtered list, so ids change whenever the filter changes.
        return i;
    }

    public boolean isChecked(T item) {
        String k = chooseItemTransformer.getKey(item);
        return StringUtils.containsTrimSpaces(getCheckedKeys(), k);
    }

    public T getNotFilteredItem(int position) {
        return items.get(position);
    }

    public long getNotFilteredItemId(int position) {
        return position;
    }

    public int getNotFilteredCount() {
        return items.size();
    }


    private final Object mLock = new Object();

    private View createViewFromResource(int position, View convertView, ViewGroup parent,
                                        int resource) {
        View view;
        TextView text;

        if (convertView == null) {
            view = inflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        // The inflated layout's root must itself be a TextView. Anything else ends in
        // IllegalStateException.
        try {
            text = (TextView) view;
        } catch (ClassCastException e) {
            Timber.e("You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    "ArrayAdapter requires the resource ID to be a TextView", e);
        }

        T item = getItem(position);

        text.setText(chooseItemTransformer.getLabel(item));
        return view;
    }

    @Override
    public View getView(final int position, final View v, final android.view.ViewGroup parent) {
        // The parent is cast to ListView, so this adapter only works inside a ListView.
        ListView listView = (ListView) parent;
        View view = createViewFromResource(position, v, parent, resource);

        final T item = getItem(position);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                boolean isChecked = FilteredChoiceListAdapter.this.isChecked(item);

                // In single-choice mode, tapping an unchecked item first clears every check and
                // then checks that item. Tapping a checked item unchecks it. For example, with A
                // checked, tapping B fires choicesListChanged, then B is added and
                // itemCheckedChanged reports true.
                if (listView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE && !isChecked) {
                    checkedKeys.clear();
                    if (choicesListener != null) {
                        choicesListener.choicesListChanged(FilteredChoiceListAdapter.this);
                    }
                }

                setNonFilteredItemCheck(position, !isChecked);
            }
        });
        // The ListView's checked state and the row's Checkable are set on every bind because
        // recycled rows carry the previous item's state.
        String k = chooseItemTransformer.getKey(item);
        boolean isChecked = checkedKeys.contains(k);
        listView.setItemChecked(position, isChecked);
        Checkable checkableView = ((Checkable) view.findViewById(android.R.id.text1));
        if (checkableView != null) {
            checkableView.setChecked(isChecked);
        }
        return view;
    }

}
