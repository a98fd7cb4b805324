/*
 * Check state for lists that allow many checked items, kept as a synchronized set of item hash
 * codes taken from getItemHashCode.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class MultipleItemsCheckManager<T> extends AbstractCheckManager<T> {

    /**
     * Items with equal hash codes count as one entry, so the checked count is the number of
     * distinct hashes.
     */
    private Set<Integer> checkedItemsHashCodes = Collections.synchronizedSet(new HashSet<Integer>());

    @Override
    public void setItemChecked(T item, boolean checked) {
        if (!checked) {
            checkedItemsHashCodes.remove(getItemHashCode(item));
        } else {
            checkedItemsHashCodes.add(getItemHashCode(item));
        }
    }

    @Override
    public void setCheckedItems(Collection<T> items) {
        uncheckAllItems();
        addCheckedItems(items);
    }

    @Override
    public void addCheckedItems(Collection<T> items) {
        for (T item : items) {
            checkedItemsHashCodes.add(getItemHashCode(item));
        }
    }

    @Override
    public void setCheckedItemsHashes(Collection<Integer> itemHashes) {
        // Adds to the current hashes without clearing them, unlike setCheckedItems, which replaces
        // the whole set.
        checkedItemsHashCodes.addAll(itemHashes);
    }

    @Override
    public boolean isItemChecked(T item) {
        // A null item is never reported as checked.
        return item != null && checkedItemsHashCodes.contains(getItemHashCode(item));
    }

    @Override
    public int getItemCheckedCount() {
        return checkedItemsHashCodes.size();
    }

    @Override
    public void uncheckAllItems() {
        checkedItemsHashCodes.clear();
    }
}
